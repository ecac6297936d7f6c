package com.jalvinex.sf.common.access.rbac;

import com.jalvinex.sf.server.types.ObjectType;

import java.io.Serializable;

/**
 * An operation that can be permitted on the objects of a type, e.g. "edit" in the category "edit"
 * of "Tracker.Artifact". Operations of integrated applications also carry the id of the
 * application they belong to. Operations are values: equal when type, plug id, category and name
 * are equal.
 */
public class Operation implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String SEPARATOR = ".";

    private final ObjectType mObjectType;

    private final String mCategoryName;

    private final String mName;

    private final String mDisplayName;

    private final String mDescription;

    private final String mPlugId;

    /**
     * @param objectType the type the operation is defined on
     * @param categoryName the name of the operation's category, e.g. "view"
     * @param name the name of the operation, e.g. "view"
     * @param displayName the name shown for the operation, or null
     * @param description the description of the operation, or null
     */
    public Operation(ObjectType objectType, String categoryName, String name, String displayName,
            String description) {
        this(objectType, categoryName, name, displayName, description, null);
    }

    /**
     * @param objectType the type the operation is defined on
     * @param categoryName the name of the operation's category
     * @param name the name of the operation
     * @param displayName the name shown for the operation, or null
     * @param description the description of the operation, or null
     * @param plugId the id of the integrated application the operation belongs to, or null
     */
    public Operation(ObjectType objectType, String categoryName, String name, String displayName,
            String description, String plugId) {
        mObjectType = objectType;
        mCategoryName = categoryName;
        mName = name;
        mDisplayName = displayName;
        mDescription = description;
        mPlugId = plugId;
    }

    /**
     * Converts an operation string of the newer service layer, as written by getOperationString().
     *
     * @param operationString the operation string
     * @return the operation
     * @throws IllegalArgumentException if the string is not an operation string
     */
    public static Operation fromMercury(String operationString) {
        String[] parts = operationString.split("\\.");
        if (parts.length != 4 && parts.length != 5) {
            throw new IllegalArgumentException("Invalid operation: " + operationString);
        }
        ObjectType objectType = ObjectType.findObjectType(parts[0] + SEPARATOR + parts[1]);
        if (objectType == null) {
            throw new IllegalArgumentException("Invalid operation: " + operationString);
        }
        if (parts.length == 5) {
            return new Operation(objectType, parts[3], parts[4], null, null, parts[2]);
        }
        return new Operation(objectType, parts[2], parts[3], null, null);
    }

    /**
     * @return the type the operation is defined on
     */
    public ObjectType getObjectType() {
        return mObjectType;
    }

    /**
     * @return the name of the operation's category
     */
    public String getCategoryName() {
        return mCategoryName;
    }

    /**
     * @return the name of the operation
     */
    public String getName() {
        return mName;
    }

    /**
     * @return the id of the integrated application the operation belongs to, or null
     */
    public String getPlugId() {
        return mPlugId;
    }

    /**
     * The operation as text: the type string, the plug id if any, the category and the name,
     * joined with ".", e.g. "Tracker.Artifact.edit.edit".
     *
     * @return the operation string
     */
    public String getOperationString() {
        StringBuilder operationString = new StringBuilder(mObjectType.getTypeString()).append(SEPARATOR);
        if (mPlugId != null) {
            operationString.append(mPlugId).append(SEPARATOR);
        }
        return operationString.append(mCategoryName).append(SEPARATOR).append(mName).toString();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Operation)) {
            return false;
        }
        Operation other = (Operation) obj;
        return equal(mObjectType, other.mObjectType) && equal(mPlugId, other.mPlugId)
                && equal(mCategoryName, other.mCategoryName) && equal(mName, other.mName);
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public int hashCode() {
        int hash = mObjectType == null ? 0 : mObjectType.hashCode();
        hash = 31 * hash + (mCategoryName == null ? 0 : mCategoryName.hashCode());
        return 31 * hash + (mName == null ? 0 : mName.hashCode());
    }

    public String toString() {
        return getOperationString();
    }
}
