package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a password is wrong or does not meet the password rules.
 */
public class InvalidPasswordException extends SfApplicationException {

    private static final long serialVersionUID = -399987969571466645L;

    public static final String CODE_INVALID_PASSWORD = "The password is not valid";

    public InvalidPasswordException() {
        super(CODE_INVALID_PASSWORD);
    }
}
