/*
 * Returns the outcome type of the create task command and, on success, the id of the message
 * stored in the session.
 */
package com.galroto.ctf.saturn.client.apps.project.taskmgr;

/**
 * Response class for CreateTask command
 * 
 */
public class CreateTaskResponse {
    private CreateTaskResponseResponseType mType;
    private String mMessageId;
    /**
     * Never set by CreateTask, so it stays 0 there.
     */
    private int mDeltaDays;
    
    public CreateTaskResponseResponseType getType() {
        return mType;
    }
    
    public void setType(CreateTaskResponseResponseType mType) {
        this.mType = mType;
    }
    
    public String getMessageId() {
        return mMessageId;
    }
    
    public void setMessageId(String mMessageId) {
        this.mMessageId = mMessageId;
    }
    
    public int getDeltaDays() {
        return mDeltaDays;
    }
    
    public void setDeltaDays(int mDeltaDays) {
        this.mDeltaDays = mDeltaDays;
    }    
}
