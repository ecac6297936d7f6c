package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the last site administrator would lose the right.
 */
public class LastSuperUserException extends SfApplicationException {

    private static final long serialVersionUID = -398570656461250019L;

    /**
     * @param message the error message
     */
    public LastSuperUserException(String message) {
        super(message);
    }

    /**
     * @param message the error message
     * @param cause the exception that caused this one
     */
    public LastSuperUserException(String message, Throwable cause) {
        super(message, cause);
    }
}
