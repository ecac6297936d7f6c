package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

/**
 * Result of creating or updating a linked application: the outcome, and on success the id (on
 * create) and the title of the tool.
 */
public class LinkedApplicationResponse {

    private LinkedApplicationResponseType mResponseType;

    private String mToolID;

    private String mToolName;

    public LinkedApplicationResponseType getResponseType() {
        return mResponseType;
    }

    public void setResponseType(LinkedApplicationResponseType responseType) {
        mResponseType = responseType;
    }

    public String getToolID() {
        return mToolID;
    }

    public void setToolID(String toolID) {
        mToolID = toolID;
    }

    public String getToolName() {
        return mToolName;
    }

    public void setToolName(String toolName) {
        mToolName = toolName;
    }
}
