/*
 * Reads a service XML file into four texts: the service's name, version, description and
 * implementation class. The deployment getters and the service getters both return these texts.
 * initialize must be called first, because it stores the URL, parses the document and reads the
 * four texts from the root element. Until then every getter except getDeploymentType returns null.
 */
package com.jalvinex.sf.server.common.deployer;

import com.galroto.ctf.base.xml.XmlException;
import com.galroto.ctf.base.xml.XmlHelper;

import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Describes one service: its name, version, description and implementation class, read from a
 * service XML file.
 */
public class ServiceDescriptor
    implements DeploymentDescriptor
{
    /**
     * Element names read from the service XML.
     */
    public static class Tag {
        public static final String SERVICE_NAME         = "service-name";
        public static final String SERVICE_VERSION      = "service-version";
        public static final String DESCRIPTION          = "description";
        public static final String IMPLEMENTATION_CLASS = "implementation-class";
    }

    private URL    mXmlUrl;
    private String mServiceName;
    private String mServiceVersion;
    private String mDescription;
    private String mImplementationClass;

    public void initialize(URL xmlUrl)
        throws DeploymentException
    {
        // The URL is stored before parsing, so getXmlUrl still names the file even when parsing
        // fails.
        mXmlUrl = xmlUrl;

        Document descriptorDoc = null;
        try {
            descriptorDoc = XmlHelper.parseXml(xmlUrl);
        }
        catch (XmlException e) {
            // A parse failure becomes a DeploymentException with the message "Deployment failed:
            // SERVICE <url>" and the XmlException as its cause.
            throw new DeploymentException(DeploymentType.SERVICE, xmlUrl, e);
        }

        Element elService = descriptorDoc.getDocumentElement();
        // Each value is the text of a child of the root element, found by its Tag name; the root
        // element's own name is not checked.
        mServiceName = XmlHelper.getChildElementText(elService, Tag.SERVICE_NAME);
        mServiceVersion = XmlHelper.getChildElementText(elService, Tag.SERVICE_VERSION);
        mDescription = XmlHelper.getChildElementText(elService, Tag.DESCRIPTION);
        mImplementationClass = XmlHelper.getChildElementText(elService, Tag.IMPLEMENTATION_CLASS);
    }

    public DeploymentType getDeploymentType() {
        return DeploymentType.SERVICE;
    }

    public String getDeploymentName() {
        return mServiceName;
    }

    public String getDeploymentVersion() {
        return mServiceVersion;
    }

    public URL getXmlUrl() {
        return mXmlUrl;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public String getServiceVersion() {
        return mServiceVersion;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getImplementationClass() {
        return mImplementationClass;
    }
}
