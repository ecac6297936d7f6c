/*
 * Request body with the broadcast text; empty text makes SetBroadcastMessage remove the current
 * message.
 */
package com.galroto.ctf.saturn.client.apps.main;

public class SetBroadcastMessageRequest {
    
    private String mMessage;

    public String getMessage() {
        return mMessage;
    }
    
    public void setMessage(String message) {
        mMessage = message;
    }
    
}
