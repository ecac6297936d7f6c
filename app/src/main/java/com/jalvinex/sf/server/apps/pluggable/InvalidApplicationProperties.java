package com.jalvinex.sf.server.apps.pluggable;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the application descriptor of an integrated application is not valid. It carries the key
 * of the message that tells the user what is wrong, and the values that fill the message.
 */
public class InvalidApplicationProperties extends SfApplicationException {

    private static final long serialVersionUID = -132545211660950786L;

    /** The values of the message, or null. */
    private final Object[] mMessageValues;

    /**
     * @param messageKey the key of the message
     */
    public InvalidApplicationProperties(String messageKey) {
        this(messageKey, null);
    }

    /**
     * @param messageKey the key of the message
     * @param messageValues the values of the message
     */
    public InvalidApplicationProperties(String messageKey, Object[] messageValues) {
        super(messageKey);
        mMessageValues = messageValues;
    }

    /**
     * @return the key of the message
     */
    public String getMessageKey() {
        return getErrorMessage();
    }

    /**
     * @return the values of the message, or null if it has none
     */
    public Object[] getMessageValues() {
        return mMessageValues;
    }
}
