package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the full name of a user is not valid.
 */
public class InvalidUserFullNameException extends SfApplicationException {

    private static final long serialVersionUID = -656159279062170425L;

    /**
     * @param message the error message
     */
    public InvalidUserFullNameException(String message) {
        super(message);
    }

    /**
     * @param message the error message
     * @param cause the exception that caused this one
     */
    public InvalidUserFullNameException(String message, Throwable cause) {
        super(message, cause);
    }
}
