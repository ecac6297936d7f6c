package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import org.json.simple.JSONObject;

/**
 * This class defines the structure of the response for creating tool in
 * orchestrate
 *
 */
public class CreateToolinOrchestrateResponse {
    /**
     * Null until the command sets it.
     */
    private CreateToolinOrchestrateResponseType mResponseType;
    /**
     * Set only on success, to the object orchestrate returned.
     */
    private JSONObject                          mToolObject;
    /**
     * Set only when an invalid-input message parses as a JSON object.
     */
    private JSONObject                          mErrors;

    /**
     * returns response type
     * 
     * @return the mResponseType
     */
    public CreateToolinOrchestrateResponseType getResponseType() {
        return mResponseType;
    }

    /**
     * sets response type
     * 
     * @param responseType
     *            the response type
     */
    public void setResponseType(CreateToolinOrchestrateResponseType responseType) {
        this.mResponseType = responseType;
    }

    /**
     * returns the created tool object
     * 
     * @return tool object
     */
    public JSONObject getToolObject() {
        return mToolObject;
    }

    /**
     * sets tool object
     * 
     * @param toolObject
     *            the tool object
     */
    public void setToolObject(JSONObject toolObject) {
        mToolObject = toolObject;
    }

    /**
     * returns error message object
     * 
     * @return the mErrors
     */
    public JSONObject getErrors() {
        return mErrors;
    }

    /**
     * sets Error message object
     * 
     * @param errors
     *            the error message object
     */
    public void setErrors(JSONObject errors) {
        this.mErrors = errors;
    }

}
