package com.jalvinex.sf.server.services.messaging;

/**
 * Recipient of a digest entry: the username (or, for a guest, the address) whose digest the
 * message is queued into.
 */
public class MessageDigestDestination implements MessageDestination {

    private static final long serialVersionUID = -2938614410250838171L;

    private String mValue;

    /**
     * @param value the username or address
     */
    public MessageDigestDestination(String value) {
        mValue = value;
    }

    public String getTransportMethod() {
        return "MessageDigestTransport";
    }

    public String stringValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
