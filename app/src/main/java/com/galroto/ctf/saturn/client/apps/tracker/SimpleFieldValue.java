/*
 * A bean that pairs one field value's id with its text and is used in a SimpleField's value list.
 */
package com.galroto.ctf.saturn.client.apps.tracker;

public class SimpleFieldValue {
    private String fieldValueId;
    private String value;
    public String getFieldValueId() {
        return fieldValueId;
    }
    public void setFieldValueId(String fieldValueGuid) {
        this.fieldValueId = fieldValueGuid;
    }
    public String getValue() {
        return value;
    }
    public void setValue(String fieldName) {
        this.value = fieldName;
    }
}
