package com.jalvinex.sf.server.services.field;

import com.jalvinex.sf.server.types.NamedValue;

import java.util.List;

/**
 * A field offered as a required (or hidden) field of a workflow transition: the name is the field
 * id, the value the field name. A field of a hierarchy of fields knows its parent field, or its
 * child fields.
 */
public class FieldNamedValueExtension extends NamedValue {

    private static final long serialVersionUID = -4404204417897352923L;

    private String mParentFieldId;

    private List<String> mChildrenIds;

    /**
     * @param fieldId the id of the field
     * @param fieldName the name of the field
     */
    public FieldNamedValueExtension(String fieldId, String fieldName) {
        super(fieldId, fieldName);
    }

    /**
     * @return true if the field has a parent field
     */
    public boolean hasParent() {
        return mParentFieldId != null;
    }

    /**
     * @return the id of the parent field, or null
     */
    public String getParentFieldId() {
        return mParentFieldId;
    }

    /**
     * @param parentFieldId the id of the parent field, or null
     */
    public void setParentFieldId(String parentFieldId) {
        mParentFieldId = parentFieldId;
    }

    /**
     * @return the ids of the fields below this one in its hierarchy
     */
    public List<String> getChildrenIds() {
        return mChildrenIds;
    }

    /**
     * @param childrenIds the ids of the fields below this one in its hierarchy
     */
    public void setChildrenIds(List<String> childrenIds) {
        mChildrenIds = childrenIds;
    }
}
