package com.jalvinex.sf.server.services.authentication;

import com.galroto.ctf.common.exceptions.UserLoginException;

/**
 * Thrown at login when the user must change the password before going on. The message is the
 * username.
 */
public class PasswordExpiredException extends UserLoginException {

    private static final long serialVersionUID = 2837033610798866885L;

    /**
     * @param message the error message
     */
    public PasswordExpiredException(String message) {
        super(message);
    }
}
