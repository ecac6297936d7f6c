package com.jalvinex.sf.server.services.pluggable;

import com.jalvinex.sf.server.services.application.ApplicationTemplatingException;

/**
 * Thrown when an integrated application prefix is already used by another application. The
 * message is the prefix.
 */
public class IntegratedAppPrefixAlreadyExistsException extends ApplicationTemplatingException {

    private static final long serialVersionUID = 1184129568205275224L;

    /**
     * @param message the error message
     */
    public IntegratedAppPrefixAlreadyExistsException(String message) {
        super(message);
    }
}
