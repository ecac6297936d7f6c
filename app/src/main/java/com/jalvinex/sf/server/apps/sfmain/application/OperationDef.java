package com.jalvinex.sf.server.apps.sfmain.application;

import com.galroto.ctf.base.xml.XmlHelper;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * An operation of an operation category of an object type, read from the descriptor, with the
 * resources it applies to.
 */
public class OperationDef implements Serializable {

    private static final long serialVersionUID = -4520981622883658613L;

    private String mOperationName;

    /** The resources by name, in descriptor order. */
    private final Map<String, ResourceDef> mResourceDefs = new LinkedHashMap<String, ResourceDef>();

    public class Tag {
        public static final String OPERATION_NAME = "operation-name";
        public static final String RESOURCES = "resources";
        public static final String RESOURCE = "resource";
    }

    OperationDef() {
    }

    OperationDef(String operationName) {
        mOperationName = operationName;
    }

    void readFromDescriptor(Element elOperation) {
        mOperationName = XmlHelper.getChildElementText(elOperation, Tag.OPERATION_NAME);
        Element elResources = XmlHelper.getFirstChildOfType(elOperation, Tag.RESOURCES);
        if (elResources != null) {
            for (Element elResource = XmlHelper.getFirstChildOfType(elResources, Tag.RESOURCE); elResource != null; elResource = XmlHelper.getNextChildOfType(elResource, Tag.RESOURCE)) {
                ResourceDef resourceDef = new ResourceDef();
                resourceDef.readFromDescriptor(elResource);
                addResourceDef(resourceDef);
            }
        }
    }

    String getOperationName() {
        return mOperationName;
    }

    void addResourceDef(ResourceDef resourceDef) {
        mResourceDefs.put(resourceDef.getResourceName(), resourceDef);
    }

    /**
     * @return the names of the resources the operation applies to
     */
    public String[] getResourceNames() {
        return mResourceDefs.keySet().toArray(new String[mResourceDefs.size()]);
    }

    /**
     * @param resourceName the name of a resource
     * @return the resource, or null if the operation has no such resource
     */
    public ResourceDef getResourceDef(String resourceName) {
        return mResourceDefs.get(resourceName);
    }
}
