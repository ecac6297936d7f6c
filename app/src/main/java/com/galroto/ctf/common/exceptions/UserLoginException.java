package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a user cannot log in. The message is the username.
 */
public class UserLoginException extends SfApplicationException {

    private static final long serialVersionUID = 684981201472262027L;

    /**
     * @param username the username
     */
    public UserLoginException(String username) {
        super(username);
    }

    /**
     * @param username the username
     * @param cause the exception that caused this one
     */
    public UserLoginException(String username, Throwable cause) {
        super(username, cause);
    }
}
