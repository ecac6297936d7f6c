package com.jalvinex.sf.server.services.messaging;

import com.galroto.ctf.common.exceptions.MessagingException;

/**
 * Thrown when a message is to be sent through a transport that is not deployed. The message is the
 * given text followed by the transport name.
 */
public class InvalidMessageTransportException extends MessagingException {

    private static final long serialVersionUID = 3817155599390137098L;

    /**
     * @param message the error message
     * @param transportName the name of the transport asked for
     */
    public InvalidMessageTransportException(String message, String transportName) {
        super(message + " (transport: " + transportName + ")");
    }
}
