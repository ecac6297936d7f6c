package com.jalvinex.sf.server.services.messaging;

import com.galroto.ctf.common.server.messaging.MimeAttachment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.mail.Address;

/**
 * A plain text message: a title, a body, message properties (mail headers such as "Reply-to" or
 * "Precedence"), meta data handed to the transport, attachments and, optionally, the address shown
 * as the recipient in place of the real ones.
 */
public class TextMessage implements Message {

    private static final long serialVersionUID = -1740911357024436372L;

    /** MIME type of the body. */
    private static final String MIME_TYPE = "text/plain";

    private String mTitle;
    private String mBody;
    private Map mMetaData;
    private MimeAttachment[] mAttachments;
    private Map<String, String> mProperties = new LinkedHashMap<String, String>();
    private Address mDisplayedToAddress;

    /**
     * @param title the title (subject)
     * @param body the body
     * @param metaData meta data for the transport; may be null
     * @param attachments the attachments; may be null
     */
    public TextMessage(String title, String body, Map metaData, MimeAttachment[] attachments) {
        mTitle = title;
        mBody = body;
        mMetaData = metaData;
        mAttachments = attachments == null ? new MimeAttachment[0] : attachments.clone();
    }

    public String getTitle() {
        return mTitle;
    }

    public String getBody() {
        return mBody;
    }

    /**
     * @return the MIME type of the body
     */
    public String getMimeType() {
        return MIME_TYPE;
    }

    /**
     * @return the meta data given to the constructor, or null
     */
    public Map getMetaData() {
        return mMetaData;
    }

    /**
     * @return the attachments; empty if there are none
     */
    public MimeAttachment[] getAttachments() {
        return mAttachments.clone();
    }

    /**
     * Sets a property (mail header); a property set before under the same name is replaced.
     *
     * @param name the name, e.g. "Reply-to"
     * @param value the value
     */
    public void setProperty(String name, String value) {
        mProperties.put(name, value);
    }

    /**
     * @param name the name of a property
     * @return its value, or null if it is not set
     */
    public String getProperty(String name) {
        return mProperties.get(name);
    }

    /**
     * @return the properties, by name, in the order they were first set
     */
    public Map<String, String> getProperties() {
        return Collections.unmodifiableMap(mProperties);
    }

    /**
     * @param address the address shown as the recipient (e.g. a mailing list address)
     */
    public void setDisplayedToAddress(Address address) {
        mDisplayedToAddress = address;
    }

    /**
     * @return the address shown as the recipient, or null to show the real recipients
     */
    public Address getDisplayedToAddress() {
        return mDisplayedToAddress;
    }
}
