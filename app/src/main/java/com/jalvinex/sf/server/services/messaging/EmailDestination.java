package com.jalvinex.sf.server.services.messaging;

/**
 * Recipient of an email: a display name and an address. The string value is the address.
 */
public class EmailDestination implements MessageDestination {

    private static final long serialVersionUID = 3377066826123931436L;

    private String mName;

    private String mEmail;

    /**
     * @param name the display name of the recipient; may be null or empty
     * @param email the address of the recipient
     */
    public EmailDestination(String name, String email) {
        mName = name;
        mEmail = email;
    }

    public String getTransportMethod() {
        return "EmailTransport";
    }

    /**
     * @return the address
     */
    public String stringValue() {
        return mEmail;
    }

    /**
     * @return the display name of the recipient
     */
    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return mName + " <" + mEmail + ">";
    }
}
