/*
 * Holds the result of creating an activity source: a response type, the created source as returned
 * by the API on success, and a JSON errors object that is filled only when an invalid-input
 * message parses as JSON.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import org.json.simple.JSONObject;

public class CreateActivitySourceResponse {

    private CreateActivitySourceResponseType mResponseType;

    private JSONObject mSourceObject;

    private JSONObject mErrors;

    public CreateActivitySourceResponseType getResponseType() {

        return mResponseType;
    }

    public void setResponseType(CreateActivitySourceResponseType responseType) {

        this.mResponseType = responseType;
    }

    public JSONObject getSourceObject() {

        return mSourceObject;
    }

    public void setSourceObject(JSONObject sourceObject) {

        this.mSourceObject = sourceObject;
    }

    public JSONObject getErrors() {

        return mErrors;
    }

    public void setErrors(JSONObject errors) {

        this.mErrors = errors;
    }
}
