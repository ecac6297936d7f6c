/*
 * A bean for one tracker field: its id, name, description, and the list of values it can take,
 * each held as a SimpleFieldValue.
 */
package com.galroto.ctf.saturn.client.apps.tracker;

import java.util.List;

public class SimpleField {
    private String fieldId;
    private String name;
    private String description;
    /**
     * Null until setFieldValues is called; the list is stored and returned as the same object.
     */
    private List<SimpleFieldValue> fieldValues;

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldGuid) {
        this.fieldId = fieldGuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String fieldName) {
        this.name = fieldName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String fieldDescription) {
        this.description = fieldDescription;
    }

    public List<SimpleFieldValue> getFieldValues() {
        return fieldValues;
    }

    public void setFieldValues(List<SimpleFieldValue> lstFieldValues) {
        this.fieldValues = lstFieldValues;
    }
}
