package com.jalvinex.sf.server.services.storedmessage;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the body of a stored message cannot be serialized.
 */
public class MessageSerializationException extends SfApplicationException {

    private static final long serialVersionUID = 3381721348778880263L;

    /**
     * @param message the error message
     */
    public MessageSerializationException(String message) {
        super(message);
    }

    /**
     * @param message the error message
     * @param cause the exception that caused this one
     */
    public MessageSerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
