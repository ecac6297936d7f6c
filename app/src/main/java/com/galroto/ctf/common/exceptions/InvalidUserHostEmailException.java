package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when an e-mail address of a user is on this site's own host, which is not allowed.
 */
public class InvalidUserHostEmailException extends SfApplicationException {

    private static final long serialVersionUID = 1057927250867894949L;

    /**
     * @param message the error message
     */
    public InvalidUserHostEmailException(String message) {
        super(message);
    }

    /**
     * @param message the error message
     * @param cause the exception that caused this one
     */
    public InvalidUserHostEmailException(String message, Throwable cause) {
        super(message, cause);
    }
}
