/*
 * Messaging exception for an unusable messaging configuration; it carries a message text and,
 * through the second constructor, also the exception that caused it.
 */
package com.jalvinex.sf.server.services.messaging;

import com.galroto.ctf.common.exceptions.MessagingException;

public class InvalidMessagingConfigurationException extends MessagingException {
    /**
     * The serialVersionUID
     */
    private static final long serialVersionUID = -2021168596984635699L;

    public InvalidMessagingConfigurationException(String message) {
        super(message);
    }

    public InvalidMessagingConfigurationException(String message, Exception cause) {
        super(message, cause);
    }
}
