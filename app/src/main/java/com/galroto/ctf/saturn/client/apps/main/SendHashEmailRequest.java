/*
 * Request body carrying the username for SendHashEmail.
 */
package com.galroto.ctf.saturn.client.apps.main;

public class SendHashEmailRequest {
    private String mUsername;

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }
}
