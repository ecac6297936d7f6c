package com.galroto.ctf.dataobject.field;

import java.io.Serializable;

/**
 * One workflow transition of a status field: from one value to another, with the fields it
 * requires or hides and the roles allowed to perform it. The from and to values are field value
 * ids.
 */
public class TransitionData implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String fromValue;
    private String toValue;
    private String fieldId;
    private String toValueName;
    /**
     * Null if the transition has no display order.
     */
    private Integer displayOrder;
    private String[] requiredFields;
    private String[] hiddenFields;
    /**
     * The allowed roles, each with the role id as name and the role title as value.
     */
    private NamedValue[] roles;

    /**
     * An empty transition, filled through the setters.
     */
    public TransitionData() {
    }

    /**
     * A transition as read by the native transition query.
     */
    public TransitionData(String id, String fromValue, String toValue, String fieldId, String toValueName, Integer displayOrder) {
        this.id = id;
        this.fromValue = fromValue;
        this.toValue = toValue;
        this.fieldId = fieldId;
        this.toValueName = toValueName;
        this.displayOrder = displayOrder;
    }

    public String getId() {
        return id;
    }

    public String getFromValue() {
        return fromValue;
    }

    public String getToValue() {
        return toValue;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getToValueName() {
        return toValueName;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public String[] getRequiredFields() {
        return requiredFields;
    }

    public String[] getHiddenFields() {
        return hiddenFields;
    }

    public NamedValue[] getRoles() {
        return roles;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setFromValue(String fromValue) {
        this.fromValue = fromValue;
    }

    public void setToValue(String toValue) {
        this.toValue = toValue;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public void setToValueName(String toValueName) {
        this.toValueName = toValueName;
    }

    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    public void setRequiredFields(String[] requiredFields) {
        this.requiredFields = requiredFields;
    }

    public void setHiddenFields(String[] hiddenFields) {
        this.hiddenFields = hiddenFields;
    }

    public void setRoles(NamedValue[] roles) {
        this.roles = roles;
    }

    /**
     * A shallow copy: the arrays of required and hidden fields and of roles are shared with this
     * transition.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
