package com.jalvinex.sf.server.services.pluggable;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when an integrated application that an operation needs is disabled. The message names
 * the application.
 */
public class IntegratedAppDisabledException extends SfApplicationException {

    private static final long serialVersionUID = 2644119597934401671L;

    /**
     * @param message the error message
     */
    public IntegratedAppDisabledException(String message) {
        super(message);
    }
}
