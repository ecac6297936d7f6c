/*
 * Result of GetChildFieldValues: a status, plus the map built by getFieldValues, which is set only
 * on success and stays null otherwise.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

import java.util.Map;

public class GetChildFieldValuesResponse {

    private Map<String, Object> mFieldValues;
    private GetChildFieldValuesResponseType mResponseType;
    
    public Map<String, Object> getFieldValues() {
        return mFieldValues;
    }
    
    public void setFieldValues(Map<String, Object> fieldValues) {
        mFieldValues = fieldValues;
    }
    
    public GetChildFieldValuesResponseType getResponseType() {
        return mResponseType;
    }
    
    public void setResponseType(GetChildFieldValuesResponseType responseType) {
        mResponseType = responseType;
    }
    
}
