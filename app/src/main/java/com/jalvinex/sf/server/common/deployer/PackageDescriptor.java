/*
 * Parses a package XML descriptor into a name, title, description and an ordered list of component
 * descriptors, one for each deployment element. Each element's type text is mapped to a
 * DeploymentType and its descriptor path is resolved as a class-path resource; the
 * DeploymentManager singleton then builds the matching component descriptor. Parsing a package
 * therefore parses all of its components as well. Callers read the result through the getters, and
 * can filter the component list by type.
 */
package com.jalvinex.sf.server.common.deployer;

import com.galroto.ctf.base.xml.XmlException;
import com.galroto.ctf.base.xml.XmlHelper;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PackageDescriptor
    implements DeploymentDescriptor
{
    /**
     * Element names read from the package XML; deployment-type and deployment-descriptor are read
     * as children of each deployment element.
     */
    public static class Tag {
        public static final String PACKAGE_NAME          = "package-name";
        public static final String TITLE                 = "title";
        public static final String DESCRIPTION           = "description";
        public static final String DEPLOYMENT            = "deployment";
        public static final String DEPLOYMENT_TYPE       = "deployment-type";
        public static final String DEPLOYMENT_DESCRIPTOR = "deployment-descriptor";
    }

    private URL       mXmlUrl;
    private String    mPackageName;
    private String    mTitle;
    private String    mDescription;
    /**
     * Component descriptors in document order, filled by initialize.
     */
    private ArrayList mDeploymentDescriptors;

    public void initialize(URL xmlUrl)
        throws DeploymentException
    {
        mXmlUrl = xmlUrl;
        // Replaced on every call, so initializing again does not keep descriptors from an earlier
        // file.
        mDeploymentDescriptors = new ArrayList();

        Document descriptorDoc = null;
        try {
            descriptorDoc = XmlHelper.parseXml(xmlUrl);
        }
        catch (XmlException e) {
            throw new DeploymentException(DeploymentType.PACKAGE, xmlUrl, e);
        }

        Element elPackage = descriptorDoc.getDocumentElement();

        mPackageName = XmlHelper.getChildElementText(elPackage, Tag.PACKAGE_NAME);
        mTitle = XmlHelper.getChildElementText(elPackage, Tag.TITLE);
        mDescription = XmlHelper.getChildElementText(elPackage, Tag.DESCRIPTION);

        Element elDeployment = XmlHelper.getFirstChildOfType(elPackage, Tag.DEPLOYMENT);
        // Walks the sibling deployment elements; a package with none leaves the list empty.
        while (elDeployment != null) {
            String type = XmlHelper.getChildElementText(elDeployment, Tag.DEPLOYMENT_TYPE);
            DeploymentType deploymentType = DeploymentType.lookup(type);
            // A null result from lookup fails the whole package with a PACKAGE exception.
            if (deploymentType == null) {
                throw new DeploymentException(DeploymentType.PACKAGE, xmlUrl);
            }

            String descriptor = XmlHelper.getChildElementText(elDeployment, Tag.DEPLOYMENT_DESCRIPTOR);
            if (descriptor == null) {
                throw new DeploymentException(DeploymentType.PACKAGE, xmlUrl);
            }

            // The text is resolved through Class.getResource, so a path without a leading slash is
            // looked up relative to this class's package; if it is absent, the exception carries
            // the path string instead of a URL.
            URL descriptorUrl = PackageDescriptor.class.getResource(descriptor);
            if (descriptorUrl == null) {
                throw new DeploymentException(DeploymentType.PACKAGE, descriptor);
            }

            DeploymentManager deploymentManager = DeploymentManager.getDeploymentManager();
            // Component parsing happens here, so an error in any component stops the package and
            // its exception propagates.
            DeploymentDescriptor componentDescriptor =
                deploymentManager.getDeploymentDescriptor(deploymentType, descriptorUrl);
            mDeploymentDescriptors.add(componentDescriptor);
            elDeployment = XmlHelper.getNextChildOfType(elDeployment, Tag.DEPLOYMENT);
        }
    }

    public DeploymentType getDeploymentType() {
        return DeploymentType.PACKAGE;
    }

    public String getDeploymentName() {
        return mPackageName;
    }

    public String getDeploymentVersion() {
        return new String();
    }

    public URL getXmlUrl() {
        return mXmlUrl;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public Iterator getDeploymentDescriptors() {
        return mDeploymentDescriptors.iterator();
    }

    /**
     * Compares each descriptor's type with equals and keeps document order; the iterator walks a
     * new list.
     */
    public Iterator getDeploymentDescriptors(DeploymentType deploymentType) {
        ArrayList descriptors = new ArrayList();

        Iterator allDescriptors = getDeploymentDescriptors();
        while (allDescriptors.hasNext()) {
            DeploymentDescriptor descriptor = (DeploymentDescriptor)allDescriptors.next();
            if (descriptor.getDeploymentType().equals(deploymentType)) {
                descriptors.add(descriptor);
            }
        }
        return descriptors.iterator();
    }
}
