package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a message cannot be sent or processed.
 */
public class MessagingException extends SfApplicationException {

    private static final long serialVersionUID = -770738429854539637L;

    /**
     * @param message the error message
     */
    public MessagingException(String message) {
        super(message);
    }

    /**
     * @param message the error message
     * @param cause the exception that caused this one
     */
    public MessagingException(String message, Throwable cause) {
        super(message, cause);
    }
}
