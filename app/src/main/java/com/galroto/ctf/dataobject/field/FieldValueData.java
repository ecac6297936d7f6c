package com.galroto.ctf.dataobject.field;

import java.io.Serializable;

/**
 * One value of a drop-down or multi-select field, as read by the field value queries.
 */
public class FieldValueData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String fieldId;
    private String value;
    private String valueClass;
    private boolean defaultValue;
    private int displayOrder;

    /**
     * A value with its default flag and display order.
     */
    public FieldValueData(String id, String fieldId, String value, String valueClass, boolean defaultValue, int displayOrder) {
        this.id = id;
        this.fieldId = fieldId;
        this.value = value;
        this.valueClass = valueClass;
        this.defaultValue = defaultValue;
        this.displayOrder = displayOrder;
    }

    /**
     * A value of a status field.
     */
    public FieldValueData(String id, String fieldId, String value, String valueClass) {
        this.id = id;
        this.fieldId = fieldId;
        this.value = value;
        this.valueClass = valueClass;
    }

    /**
     * A value selected in a multi-select field of an object (artifact or document). Here the id is
     * the object id and the field id is the field name, which is how the multi-select post
     * processors look the values up.
     */
    public FieldValueData(String objectId, String fieldName, String value) {
        this.id = objectId;
        this.fieldId = fieldName;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getValue() {
        return value;
    }

    public String getValueClass() {
        return valueClass;
    }

    public boolean isDefaultValue() {
        return defaultValue;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }
}
