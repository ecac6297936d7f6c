package com.jalvinex.sf.server.services.field;

import com.galroto.ctf.base.SfApplicationException;

import javax.ejb.ApplicationException;

/**
 * Thrown when a value is not valid for a field. Flags tell apart the special cases the user
 * interface reports on their own: an assignee without permission (or disabled), a value outside
 * the field value hierarchy. A refused value rolls the change back.
 */
@ApplicationException(rollback = true)
public class InvalidFieldValueException extends SfApplicationException {

    private static final long serialVersionUID = -8426570087171090459L;

    private static final String CODE_INVALID_FIELD_VALUE = "Invalid value for field ";

    private final String mFieldName;

    private final String mFieldValue;

    private boolean mIsPermissionAssigneeType;

    private boolean mIsAssignedUserDisabledType;

    private boolean mIsFieldHierarchyType;

    /**
     * @param fieldName the name of the field
     * @param fieldValue the value that is not valid, may be null
     */
    public InvalidFieldValueException(String fieldName, String fieldValue) {
        super(CODE_INVALID_FIELD_VALUE + fieldName + ": " + fieldValue);
        mFieldName = fieldName;
        mFieldValue = fieldValue;
    }

    /**
     * @param fieldName the name of the field
     * @param fieldValue the value that is not valid, may be null
     * @param message why the value is not valid
     */
    public InvalidFieldValueException(String fieldName, String fieldValue, String message) {
        super(message);
        mFieldName = fieldName;
        mFieldValue = fieldValue;
    }

    /**
     * @return the name of the field
     */
    public String getFieldName() {
        return mFieldName;
    }

    /**
     * @return the value that is not valid
     */
    public String getFieldValue() {
        return mFieldValue;
    }

    /**
     * @param isPermissionAssigneeType true if the value is an assignee without permission on the
     *        object
     */
    public void setIsPermissionAssigneeType(boolean isPermissionAssigneeType) {
        mIsPermissionAssigneeType = isPermissionAssigneeType;
    }

    /**
     * @return true if the value is an assignee without permission on the object
     */
    public boolean isPermissionAssignedToType() {
        return mIsPermissionAssigneeType;
    }

    /**
     * @param isAssignedUserDisabledType true if the value is a disabled assignee
     */
    public void setIsAssignedUserDisabledType(boolean isAssignedUserDisabledType) {
        mIsAssignedUserDisabledType = isAssignedUserDisabledType;
    }

    /**
     * @return true if the value is a disabled assignee
     */
    public boolean isAssignedUserDisabledType() {
        return mIsAssignedUserDisabledType;
    }

    /**
     * @param isFieldHierarchyType true if the value does not fit the value of the parent field
     */
    public void setIsFieldHierarchyType(boolean isFieldHierarchyType) {
        mIsFieldHierarchyType = isFieldHierarchyType;
    }

    /**
     * @return true if the value does not fit the value of the parent field
     */
    public boolean isIsFieldHierarchyType() {
        return mIsFieldHierarchyType;
    }
}
