package com.jalvinex.sf.server.services.messaging;

/**
 * Sender of an email: a display name and an address.
 */
public class EmailSource implements MessageSource {

    private static final long serialVersionUID = -7306913911716587227L;

    private String mName;

    private String mEmail;

    /**
     * @param name the display name of the sender; may be null
     * @param email the address of the sender
     */
    public EmailSource(String name, String email) {
        mName = name;
        mEmail = email;
    }

    public String getTransportMethod() {
        return "EmailTransport";
    }

    /**
     * e.g. "Jane Doe &lt;jane@example.com&gt;"
     */
    public String describeSource() {
        return mName + " <" + mEmail + ">";
    }

    /**
     * @return the display name of the sender
     */
    public String getName() {
        return mName;
    }

    /**
     * @return the address of the sender
     */
    public String getEmail() {
        return mEmail;
    }

    @Override
    public String toString() {
        return describeSource();
    }
}
