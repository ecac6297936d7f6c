package com.galroto.ctf.orchestrate;

import com.galroto.ctf.common.exceptions.MessagingException;

/**
 * Exception class to be thrown if orchestrate messaging configuration is missing or wrong.
 */
public class InvalidMessagingConfigurationException extends MessagingException {
    private static final long serialVersionUID = 6330871767180400635L;

    public InvalidMessagingConfigurationException(String s) {
        super(s);
    }

    /**
     * Keeps the underlying exception as the cause, so the original failure stays visible in stack
     * traces.
     */
    public InvalidMessagingConfigurationException(String s, Exception e) {
        super(s, e);
    }
}
