package com.galroto.ctf.saturn.client.apps.taskboard;

/**
 * Input for RegExValidator: the tracker field's id and the text to test. A null field id skips all
 * checks.
 */
public class RegExValidatorRequest {
    private String mFieldId;
    private String mFieldValue;

    /**
     * @return the fieldId
     */
    public String getFieldId() {
        return mFieldId;
    }

    /**
     * @param fieldId
     *            the fieldId to set
     */
    public void setFieldId(String fieldId) {
        this.mFieldId = fieldId;
    }

    /**
     * @return the fieldValue
     */
    public String getFieldValue() {
        return mFieldValue;
    }

    /**
     * @param fieldValue
     *            the fieldValue to set
     */
    public void setFieldValue(String fieldValue) {
        this.mFieldValue = fieldValue;
    }
}
