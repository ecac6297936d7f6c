package com.jalvinex.sf.server.services.messaging;

import com.galroto.ctf.common.exceptions.MessagingException;

/**
 * Thrown when a message source cannot be used with the transport a message is sent through.
 */
public class InvalidMessageSourceException extends MessagingException {

    private static final long serialVersionUID = 2076871218810503859L;

    /**
     * @param message the error message
     */
    public InvalidMessageSourceException(String message) {
        super(message);
    }
}
