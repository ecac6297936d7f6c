/*
 * Holds one resource that an operation applies to: its name, type, path and description.
 * OperationDef fills it from a "resource" element through the no-argument constructor and
 * readFromDescriptor, then keys it by name, so a later resource with the same name replaces an
 * earlier one. ObjectTypeDef builds one with the four-argument constructor for a database
 * permission, passing null for type and description.
 */
package com.jalvinex.sf.server.apps.sfmain.application;

import com.galroto.ctf.base.xml.XmlHelper;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * A resource an operation of an object type applies to, read from the descriptor: its name, its
 * type, its path and a description.
 */
public class ResourceDef implements Serializable {

    private static final long serialVersionUID = 3355617264389271591L;

    private String mResourceName;

    private String mResourceType;

    private String mResourcePath;

    private String mDescription;

    public class Tag {
        public static final String RESOURCE_NAME = "resource-name";
        public static final String RESOURCE_TYPE = "resource-type";
        public static final String RESOURCE_PATH = "resource-path";
        public static final String DESCRIPTION = "description";
    }

    ResourceDef() {
    }

    ResourceDef(String resourceName, String resourceType, String resourcePath, String description) {
        mResourceName = resourceName;
        mResourceType = resourceType;
        mResourcePath = resourcePath;
        mDescription = description;
    }

    /**
     * Overwrites all four fields, each with the text of its like-named child element.
     */
    void readFromDescriptor(Element elResource) {
        mResourceName = XmlHelper.getChildElementText(elResource, Tag.RESOURCE_NAME);
        mResourceType = XmlHelper.getChildElementText(elResource, Tag.RESOURCE_TYPE);
        mResourcePath = XmlHelper.getChildElementText(elResource, Tag.RESOURCE_PATH);
        mDescription = XmlHelper.getChildElementText(elResource, Tag.DESCRIPTION);
    }

    public String getResourceName() {
        return mResourceName;
    }

    /**
     * Null for resources that ObjectTypeDef builds from database permissions.
     */
    public String getResourceTYpe() {
        return mResourceType;
    }

    public String getResourcePath() {
        return mResourcePath;
    }

    public String getDescription() {
        return mDescription;
    }
}
