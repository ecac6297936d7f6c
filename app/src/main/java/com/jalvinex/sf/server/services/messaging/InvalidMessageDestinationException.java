package com.jalvinex.sf.server.services.messaging;

import com.galroto.ctf.common.exceptions.MessagingException;

/**
 * Thrown when a message destination cannot be used: its transport is unknown, or it does not suit
 * the transport. The message is the given text followed by the transport name.
 */
public class InvalidMessageDestinationException extends MessagingException {

    private static final long serialVersionUID = 979616480487579230L;

    /**
     * @param message the error message
     * @param transportMethod the transport the destination names
     */
    public InvalidMessageDestinationException(String message, String transportMethod) {
        super(message + " (transport: " + transportMethod + ")");
    }
}
