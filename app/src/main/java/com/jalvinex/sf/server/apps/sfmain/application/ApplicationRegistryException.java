package com.jalvinex.sf.server.apps.sfmain.application;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the application registry cannot set up an application (for example its manager
 * class cannot be built).
 */
public class ApplicationRegistryException extends SfApplicationException {

    private static final long serialVersionUID = 379672794464160916L;

    /**
     * @param message the error message
     * @param cause the exception that caused this one
     */
    public ApplicationRegistryException(String message, Throwable cause) {
        super(message, cause);
    }
}
