package com.jalvinex.sf.server.apps.pluggable;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the deployment descriptor of an integrated application is not valid. It carries the key
 * of the message that tells the user what is wrong, and the values that fill the message.
 */
public class InvalidDeploymentProperties extends SfApplicationException {

    private static final long serialVersionUID = -1208970347938093707L;

    /** The values of the message, or null. */
    private final Object[] mMessageValues;

    /**
     * @param messageKey the key of the message
     */
    public InvalidDeploymentProperties(String messageKey) {
        this(messageKey, null);
    }

    /**
     * @param messageKey the key of the message
     * @param messageValues the values of the message
     */
    public InvalidDeploymentProperties(String messageKey, Object[] messageValues) {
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
