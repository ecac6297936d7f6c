package com.jalvinex.sf.server.services.messaging;

import com.galroto.ctf.common.exceptions.MessagingException;

/**
 * Thrown when a transport fails to deliver a message.
 */
public class CouldNotSendMessageException extends MessagingException {

    private static final long serialVersionUID = -195899149277761699L;

    /**
     * @param message the error message
     * @param cause the exception that caused this one
     */
    public CouldNotSendMessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
