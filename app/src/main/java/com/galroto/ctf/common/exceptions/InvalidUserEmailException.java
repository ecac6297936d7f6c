package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when an e-mail address of a user is not valid or not allowed.
 */
public class InvalidUserEmailException extends SfApplicationException {

    private static final long serialVersionUID = -227769701211297976L;

    /**
     * @param message the error message
     */
    public InvalidUserEmailException(String message) {
        super(message);
    }
}
