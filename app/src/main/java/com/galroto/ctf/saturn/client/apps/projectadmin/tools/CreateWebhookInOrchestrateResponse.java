package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import org.json.simple.JSONObject;

/**
 * This class defines the structure of the response for creating webhook in
 * orchestrate
 */
public class CreateWebhookInOrchestrateResponse {
    /**
     * Null until the command sets it.
     */
    private CreateWebhookInOrchestrateResponseType mResponseType;
    /**
     * Set only on success, to the object orchestrate returned.
     */
    private JSONObject                             mWebhookObject;
    /**
     * Set only when an invalid-input message parses as a JSON object.
     */
    private JSONObject                             mErrors;

    /**
     * returns response type
     *
     * @return the mResponseType
     */
    public CreateWebhookInOrchestrateResponseType getResponseType() {
        return mResponseType;
    }

    /**
     * sets response type
     *
     * @param responseType
     *            the response type
     */
    public void setResponseType(CreateWebhookInOrchestrateResponseType responseType) {
        this.mResponseType = responseType;
    }

    /**
     * returns the created webhook object
     *
     * @return webhook object
     */
    public JSONObject getWebhookObject() {
        return mWebhookObject;
    }

    /**
     * sets webhook object
     *
     * @param webhookObject
     *            the webhook object
     */
    public void setWebhookObject(JSONObject webhookObject) {
        this.mWebhookObject = webhookObject;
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
