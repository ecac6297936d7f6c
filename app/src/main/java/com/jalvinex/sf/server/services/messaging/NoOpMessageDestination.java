package com.jalvinex.sf.server.services.messaging;

/**
 * Recipient on the transport that sends nothing: a username or an address, kept for the logs.
 */
public class NoOpMessageDestination implements MessageDestination {

    private static final long serialVersionUID = 6157293009263618472L;

    private String mValue;

    /**
     * @param value the username or address
     */
    public NoOpMessageDestination(String value) {
        mValue = value;
    }

    public String getTransportMethod() {
        return "NoOpMessageTransport";
    }

    public String stringValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
