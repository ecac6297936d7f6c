package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when an object has no pending changes to act on.
 */
public class NoPendingChangesException extends SfApplicationException {

    private static final long serialVersionUID = 1097900372600471049L;

    /**
     * @param message the error message
     */
    public NoPendingChangesException(String message) {
        super(message);
    }

    /**
     * @param message the error message
     * @param cause the exception that caused this one
     */
    public NoPendingChangesException(String message, Throwable cause) {
        super(message, cause);
    }
}
