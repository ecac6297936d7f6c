package com.jalvinex.sf.client.apps.pluggable;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.jalvinex.sf.client.common.HTMLTransformation;
import com.jalvinex.sf.client.util.Encoder;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.services.authentication.InvalidUserSessionException;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentDO;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class gets the associated plug-in component information and constructs a request
 * based on the page component defined for that component. This request is sent to the
 * external app and obtains the response in the form of soap API for further processing
 * of the response data.
 *
 */
public class PCEIntegratedAppData {


  /** The xsl file name used for transformation. */
  public static final String XSLPATH = "/plugcompsearch.xsl";

  /** The row count. */
  private String mRowCount;


  /** The query link. */
  private String mQueryLink;



  /**
* Gets the query link.
*
* @return the query link
*/
  public String getQueryLink() {
    return mQueryLink;
  }

  /**
   * Sets the query link.
   *
   * @param queryLink the new query link
   */
    public void setQueryLink(String queryLink) {
      mQueryLink = queryLink;
    }

  /**
   * Gets the row count.
   *
   * @return the row count
   */
  public String getRowCount() {
    return mRowCount;
  }

  /**
   * Sets the row count.
   *
   * @param rowCount the new row count
   */
  public void setRowCount(String rowCount) {
    this.mRowCount = rowCount;
  }

  public static final String INTEGRATEDAPPLINK_COLUMNNAME = "IntegratedAppLink";

  /** The logger. */
  private static final Logger smLogger = Logger.getLogger(PCEIntegratedAppData.class);
	PluggableService mPlugCompObj = ServiceUtil.getPluggableService();


	/**
	 * This is the main method which retrieves the page component content of the
	 * integrated application and formats it based on the response format
	 *
	 *
	 * @param sessionKey the user session key
	 * @param projectLinkId the link plugable comp folder key id
	 * @param inputParam the search string
	 * @param projectId the project id
	 * @param itemsPerPage the items per page
	 * @param projectPath the project path
	 * @param projectLocked the project locked
	 * @return the string
	 * @throws RemoteException the remote exception
	 * @throws NoSuchObjectException the no such object exception
	 */
	public String handleIntegratedAppRemoteService(UserSessionKey sessionKey,String projectLinkId, String inputParam, String projectId,int itemsPerPage, String projectPath, boolean projectLocked) throws RemoteException, NoSuchObjectException {
		String resp = null;
		String plugId = null;

		PluggableService plugComp = ServiceUtil.getPluggableService();

		try {
			plugId = mPlugCompObj.findIntegratedAppIdByLinkId(projectLinkId, new UserSessionKey[] {sessionKey});
			PluggableComponentKey key = new PluggableComponentKey(plugId);
			PluggableComponentDO compDO = mPlugCompObj.getPluggableAppData(key, new UserSessionKey[] {sessionKey});
			try {
				resp = plugComp.getPageComponentContent(key, projectLinkId, inputParam, projectId, itemsPerPage, Locale.getDefault().toString(), new UserSessionKey[] {sessionKey});
			} catch (SfSystemException e) {
				smLogger.info("Error retriving the page component content for " + inputParam + " in project: " + projectId, e);
			}
			if (resp == null) {
				return resp;
			}
			if (compDO.getPceResultFormat().equals("list")) { // if response type is soap API, call the method to process the response
				HTMLTransformation trans = new HTMLTransformation();
				resp = validateAndComposeAbsoluteUrl(resp, compDO.getPrefix(),SfConfiguration.getConfiguration().getRootUrl());
				trans.setXML(resp);
			    trans.setXSLTemplate(this.getClass().getResourceAsStream(XSLPATH));
			    constructIntegratedAppUrl(projectLinkId,compDO.getBaseurl(),sessionKey,projectPath);
				return trans.buildHtml();
			} else if (compDO.getPceResultFormat().equals("html")) { // if response type is html, then display the content to the user
				return resp;
			}
			return resp;
		} catch (NoSuchObjectException e) {
			smLogger.info("IntegratedApp Component ProjectLinkId " + projectLinkId + " not found", e);
		} catch (RemoteException e) {
			smLogger.info("Remote Soap Call failed for integratedAppComp ProjectLinkId " + projectLinkId, e);
		} catch (IOException e) {
			smLogger.info("IOException", e);
		} catch (TransformerConfigurationException e) {
			smLogger.info("TransformerConfigurationException", e);
		} catch (TransformerException e) {
			smLogger.info("TransformerException", e);
		} catch (ParserConfigurationException e) {
			smLogger.info("ParserConfigurationException", e);
		} catch (SAXException e) {
			smLogger.info("SAXException", e);
		}
		return null;
	}

	/**
	 * Parses the soap API response, stores its row count and query link, and turns
	 * relative integrated application links into absolute links.
	 *
	 * @param xml the xml response sent by the external application in SOAP XML format
	 * @param prefix the prefix defined for the external application associated with the plug-in component
	 * @param rootUrl the root URL of TeamForge
	 * @return the transformed xml
	 * @throws ParserConfigurationException the parser configuration exception
	 * @throws SAXException the SAX exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws TransformerException the transformer exception
	 */
	private String validateAndComposeAbsoluteUrl(String xml, String prefix, String rootUrl)
			throws ParserConfigurationException, SAXException, IOException, TransformerException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		// the response comes from an external application, so no external entities are resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = factory.newDocumentBuilder();
		Document pluggableSoap = docBuilder.parse(new InputSource(new StringReader(xml)));
		String rowCount = null;
		String query = null;

		Element pluggableAppElement = pluggableSoap.getDocumentElement();
		NamedNodeMap countValue = pluggableAppElement.getAttributes();
		rowCount = countValue.getNamedItem("count").getNodeValue();
		setRowCount(rowCount);
		Node rowSet = pluggableAppElement.getLastChild();
		String title = rowSet.getAttributes().getNamedItem("type").getNodeValue();
		query = rowSet.getAttributes().getNamedItem("url").getNodeValue();
		setQueryLink(query);
		Node rowColumn = pluggableAppElement.getFirstChild().getNextSibling();
		NodeList columnList = rowColumn.getChildNodes();
		for (int i = 0; i < columnList.getLength(); i++) {
			Node columnRecord = columnList.item(i);
			NamedNodeMap nodeMap = columnRecord.getAttributes();
			String columnName = null;
			if (nodeMap != null) {
				columnName = nodeMap.getNamedItem("name").getNodeValue();
				if (columnName!=null && !columnName.equals("") && columnName.equals(INTEGRATEDAPPLINK_COLUMNNAME))
				{
					nodeMap.getNamedItem("name").setNodeValue(title);
				}
			}
		}
		NodeList list = rowSet.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node rowRecord = list.item(i);
			NodeList childNodeList=rowRecord.getChildNodes();
			Node attributeNode= null;
			Node integratedText = null;
			for (int j=0; j<childNodeList.getLength(); j++)
			{
				Node rowChildRecord=childNodeList.item(j);
				if (rowChildRecord.getNodeName().equals(INTEGRATEDAPPLINK_COLUMNNAME))
				{
					Node integratedLinkNode=rowChildRecord;
					integratedText=integratedLinkNode.getFirstChild();
					NamedNodeMap nodeMap = integratedLinkNode.getAttributes();
					attributeNode = nodeMap.getNamedItem("absoluteUrl");
				}
			}
			if (integratedText != null && attributeNode!=null && attributeNode.getNodeValue().equals("false") && prefix != null) {
				String linkText = Encoder.encodeHtml(integratedText.getNodeValue());
				integratedText.setNodeValue("<a href=\"" + rootUrl
						+ "/go/" + prefix
						+ "_" + linkText + "\" target=\"_self\">" + linkText + "</a>");
			}
		}
	    DOMSource domSource = new DOMSource(pluggableSoap);
	    StringWriter writer = new StringWriter();
	    StreamResult result = new StreamResult(writer);
	    TransformerFactory tf = TransformerFactory.newInstance();
	    Transformer transformer = tf.newTransformer();
	    transformer.transform(domSource, result);
	    return writer.toString();
	}


/**
 * This method used for constructing query link url.
 *
 * @param projectLinkId the project link id
 * @param baseUrl the base url
 * @param sessionKey the session key
 * @param projectPath the project path
 */
	private void constructIntegratedAppUrl(String projectLinkId,String baseUrl, UserSessionKey sessionKey, String projectPath){
		try {
			setQueryLink(baseUrl.trim()+getQueryLink().replace("$",projectLinkId)+"&sfLoginToken="+ServiceUtil.getAuthenticationService().getOneTimeToken(new UserSessionKey[] {sessionKey})+"&sfProj="+projectPath.substring(projectPath.indexOf('.')+1));
		} catch (InvalidSessionKeyException e) {
			throw new InvalidUserSessionException();
		}
	}

}
