/*
 * Holds one role operation row as five strings: the operation's name and category, the object type
 * id, and a resource name with its value. The constructor sets all five, and afterwards they can
 * only be read. Nothing is checked, so any of them may be null.
 */
package com.galroto.ctf.dataobject.rbac;

import java.io.Serializable;

/**
 * One operation a role grants, as read by the role operation queries.
 */
public class RoleOperationData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String operationName;
    private String operationCategory;
    private String objectTypeId;
    private String resourceName;
    private String resourceValue;

    /**
     * The argument order matches the field order. All five parameters are Strings, so passing two
     * of them in swapped order still compiles.
     */
    public RoleOperationData(String operationName, String operationCategory, String objectTypeId, String resourceName, String resourceValue) {
        this.operationName = operationName;
        this.operationCategory = operationCategory;
        this.objectTypeId = objectTypeId;
        this.resourceName = resourceName;
        this.resourceValue = resourceValue;
    }

    public String getOperationName() {
        return operationName;
    }

    public String getOperationCategory() {
        return operationCategory;
    }

    public String getObjectTypeId() {
        return objectTypeId;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getResourceValue() {
        return resourceValue;
    }
}
