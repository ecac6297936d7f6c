package com.jalvinex.sf.server.services.authentication;

import com.galroto.ctf.common.exceptions.UserLoginException;

/**
 * Thrown at login when the site requires the user to accept the end user licence agreement
 * first. The message is the username.
 */
public class UserEulaLoginException extends UserLoginException {

    private static final long serialVersionUID = -225443636103569763L;

    /**
     * @param message the error message
     */
    public UserEulaLoginException(String message) {
        super(message);
    }
}
