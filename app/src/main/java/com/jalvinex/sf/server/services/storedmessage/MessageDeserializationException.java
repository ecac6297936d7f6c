package com.jalvinex.sf.server.services.storedmessage;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the body of a stored message cannot be read back into an object.
 */
public class MessageDeserializationException extends SfApplicationException {

    private static final long serialVersionUID = -2283934296767349342L;

    /**
     * @param message the error message
     */
    public MessageDeserializationException(String message) {
        super(message);
    }

    /**
     * @param message the error message
     * @param cause the exception that caused this one
     */
    public MessageDeserializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
