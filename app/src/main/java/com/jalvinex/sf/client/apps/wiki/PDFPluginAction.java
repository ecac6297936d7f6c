package com.jalvinex.sf.client.apps.wiki;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.ecyrd.jspwiki.WikiEngine;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.wiki.jspwiki.GalroToWikiContext;
import com.jalvinex.sf.common.wiki.jspwiki.GalroToWikiHelper;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;
import com.jalvinex.sf.server.types.ItemPath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

/**
*
* This action converts the HTML for the supplied wiki page into PDF.
* Conversion is perfomed by an XSL, the default is "viewpdf.xsl", but
* a different one can be supplied using the "xsl" parameter.
*
*/
public class PDFPluginAction extends WikiAction {
	
	/**
	 * Logger instance.
	 */
	private static final Logger smLogger = Logger.getLogger(PDFPluginAction.class);
	
	private static TransformerFactory smTransformerFactory = TransformerFactory.newInstance();
	private static FopFactory smFopFactory = FopFactory.newInstance();
	private static final String XSL_FILE = "viewpdf.xsl";
	private static final String FOP_USER_FONT_CONFIG_FILE = "fonts-config.xml";
	private static final String CHINESE_FONT_DIRECTORY = "/usr/share/fonts/chinese/TrueType";
	private static final String KOREAN_FONT_DIRECTORY = "/usr/share/fonts/korean/TrueType";
	private static final String JAPANESE_FONT_DIRECTORY = "/usr/share/fonts/japanese/TrueType";
	
    /**
     * {@inheritDoc}
     *
     * @see WikiAction#protectedExecuteWikiAction
     */
	@Override
	protected ActionForward protectedExecuteWikiAction(ActionMapping p_mapping,
													   ActionForm p_form,
													   HttpServletRequest p_request,
												       HttpServletResponse p_response,
												       ItemPath p_contextItemPath)
															throws NoSuchObjectException{

        int wikiPageVersion = populateWikiPageVersions(p_request);

        WikiEngine mwikiEngine = WikiEngine.getInstance (getServlet().getServletConfig());
        
        WikiPageDO wikiPage = getWikiPage (p_request, getItemPath(), wikiPageVersion);

        // Store the wiki page on the request.
        p_request.setAttribute ("wikiPage", wikiPage);
       
        // Get the referrer page.
        String referrerPageName = wikiPage.getName();
        
        // JSPWiki: Set the referrer to context so that we can later use 
        // it to resolve the proper context
        GalroToWikiContext.setReferrerPageName(referrerPageName);
		
		p_response.setHeader("Cache-control","private");
		p_response.setHeader("Pragma","private");
		String page = GalroToWikiHelper.getWikiPageName(p_request);
		if (page == null || "".equals(page.toString())) {
			throw new NoSuchObjectException("You must supply a valid value " +
					"for parameter \"page\".");
		} else {
			//get the XSL file which should be used or default to the default version
			String xsl = p_request.getParameter("xsl");
			if (xsl == null || "".equals(xsl.trim())) {
				xsl = XSL_FILE;
			} //if
			String encoding = p_request.getParameter("encoding");
			if (encoding == null || "".equals(encoding.trim())) {
			    encoding = p_response.getCharacterEncoding();
			} //if
			encoding = encoding.trim();
			smLogger.debug("PDF is being generated for = \"" + page + "\" using xsl = \"" + xsl + "\".");

			//get the html of the page
			String message = mwikiEngine.getHTML (page);
			smLogger.debug("Got Html for requested page");
			try {
				convertHtmlToPDF(page, message, xsl, getRootURL(p_request),
								 p_response, encoding, p_request);
			} catch (Throwable e) {
				smLogger.error("Throwable caught while trying to generate PDF.", e);
				throw new SfSystemException("Error during PDF conversion", e);
			}
			smLogger.debug("PDF generation completed.");
		} //if
		return null;
	}

	/**
	 * Convert the supplied pages to PDF and output it to the
	 * HttpServletRepsonse.
	 *
	 * @param pageName Page name being convereted
	 * @param htmlContent The html used as input.
	 * @param xslFile The xls file used.
	 * @param rootURL The base url for the jspwiki site.
	 * @param response The response object to write the converted page to.
	 * @param encoding The encoding to use
	 * @param request a request object
	 * @exception Exception Thrown for any error.
	  */
	private void convertHtmlToPDF(String pageName, String htmlContent, String xslFile, String rootURL,
								  HttpServletResponse response, String encoding, HttpServletRequest request ) throws Exception{
	    // Prepend a title to the html and turn it into a UTF-8 stream, the encoding Tidy is set to read.
	    InputStream in = new ByteArrayInputStream(("<title>" + pageName + "</title>" + htmlContent).getBytes("UTF-8"));
	    
		Tidy tidy = new Tidy(); // obtain a new Tidy instance
		tidy.setCharEncoding(3);
		tidy.setXmlOut(true);
		
		Document xmlDoc = tidy.parseDOM(in, null);
        appendBaseUrlToLinks(xmlDoc, rootURL, request);
        // Set up the input xml
	    Source src = new DOMSource(xmlDoc);
	    ClassLoader cl = this.getClass().getClassLoader();

		//check three lang fonts if exist
		boolean isChineseFontExists = new File(CHINESE_FONT_DIRECTORY).exists();
		boolean isKoreanFontExists = new File(KOREAN_FONT_DIRECTORY).exists();
		boolean isJapaneseFontExists = new File(JAPANESE_FONT_DIRECTORY).exists();
	    
		if(isChineseFontExists& isKoreanFontExists&isJapaneseFontExists){
	        smFopFactory.setUserConfig(cl.getResource(FOP_USER_FONT_CONFIG_FILE).toURI().toString());
	    }
		
	    //Set up the xsl to tranform the xml to XSL-FO
	    InputStream is = cl.getResourceAsStream(xslFile);
	    Source xsltSrc = new StreamSource(is);
        Transformer transformer;
        try {
            transformer = smTransformerFactory.newTransformer(xsltSrc);
        } finally {
            if (is != null) {
                is.close();
            }
        }
	    transformer.setParameter("baseJSPWikiURL",rootURL);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Fop fop = smFopFactory.newFop(org.apache.fop.apps.MimeConstants.MIME_PDF, out);
        Result res = new SAXResult(fop.getDefaultHandler());
        
        transformer.transform(src, res);

        // Output
        response.setContentType("application/pdf");
		String method = "attachment";
	    response.setHeader("Content-disposition", method);
        response.setContentLength(out.size());
        response.getOutputStream().write(out.toByteArray());
        response.getOutputStream().flush();
		}//convertHtmlToPDF

	/**
	 * Get the base jspwiki url from the configuration.
	 *
	 * @param request The current request (not used).
	 * @return String The root url string.
	 */
	private static String getRootURL( HttpServletRequest request ) {
		return SfConfiguration.getConfiguration().getRootUrl();
	} // getRootURL


	/**
	 * Add the base url to all links in the XML.
	 *
	 * @param xmlDoc Node to start parsing.
	 * @param baseURL The base url for the links to prepend.
	 * @param request The current request.
	 */
	private void appendBaseUrlToLinks(Node xmlDoc, String baseURL, HttpServletRequest request) {

		if ("a".equals(xmlDoc.getNodeName())) {
			NamedNodeMap map = xmlDoc.getAttributes();
			Node tempNode = map.getNamedItem("href");
			if (tempNode != null) {
				String nodeValue = tempNode.getNodeValue().trim();
				if (nodeValue.startsWith("javascript:") &&
					nodeValue.contains("/statistics/")) {
					nodeValue = nodeValue.substring(nodeValue.indexOf(request.getContextPath()), nodeValue.indexOf("\","));
				} //if
				if ((nodeValue.indexOf("://") >= 8)||(nodeValue.indexOf("://") < 0)) {
					nodeValue = rebaseLink(nodeValue, request.getContextPath(), baseURL);
				} //if
				tempNode.setNodeValue(nodeValue);
				map.setNamedItem(tempNode);
			}//if
		} else if("img".equals(xmlDoc.getNodeName())) {
			NamedNodeMap map = xmlDoc.getAttributes();
			Node tempNode = map.getNamedItem("src");
			if (tempNode != null) {
				String nodeValue = tempNode.getNodeValue();
				if ((nodeValue.indexOf("://") >= 8)||(nodeValue.indexOf("://") < 0)) {
					nodeValue = rebaseLink(nodeValue, request.getContextPath(), baseURL);
				} //if
				if (nodeValue.startsWith(baseURL + "/")) {
					nodeValue += ";jsessionid=" + request.getSession().getId();
				} //if
				tempNode.setNodeValue(nodeValue);
				map.setNamedItem(tempNode);
			}//if
		} //if
		if (xmlDoc.hasChildNodes()) {
			NodeList nl = xmlDoc.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				appendBaseUrlToLinks(nl.item(i), baseURL, request);
			}
		}
	}//appendBaseUrlToLinks

	private static String rebaseLink(String value, String contextPath, String baseURL) {
		if (contextPath.length() == 0) {
			return value.startsWith("/") ? baseURL + value : value;
		}
		return value.replaceAll(contextPath + "/", baseURL + "/");
	}//rebaseLink
}
