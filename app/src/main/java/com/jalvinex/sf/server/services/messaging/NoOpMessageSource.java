/*
 * Message source for a single username that reports the no-op transport as its delivery method.
 */
package com.jalvinex.sf.server.services.messaging;

public class NoOpMessageSource implements MessageSource {
    private static final long serialVersionUID = -4076606727164099487L;

    private String mUsername;

    public NoOpMessageSource(String username) {
        this.mUsername = username;
    }

    public String getTransportMethod() {
        return "NoOpMessageTransport";
    }

    public String describeSource() {
        // A null username is printed as the text null.
        return "Username: " + this.mUsername;
    }
}
