/*
 * Response body returning the checked field id, whether the value matched, and the result type.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

public class RegExValidatorResponse {
    private String mFieldId;
    /**
     * Stays false on every path that does not reach the pattern test.
     */
    private boolean mFieldValueMatches;
    private RegExValidatorResponseType mResponseType;

    public String getFieldId() {
        return mFieldId;
    }

    public void setFieldId(String fieldId) {
        this.mFieldId = fieldId;
    }

    public boolean getFieldValueMatches() {
        return mFieldValueMatches;
    }

    public void setFieldValueMatches(boolean fieldValueMatches) {
        this.mFieldValueMatches = fieldValueMatches;
    }

    public RegExValidatorResponseType getResponseType() {
        return mResponseType;
    }

    public void setResponseType(RegExValidatorResponseType responseType) {
        this.mResponseType = responseType;
    }
}
