package com.jalvinex.sf.server.services.authentication;

import com.galroto.ctf.common.exceptions.UserLoginException;

/**
 * Thrown at login when the account is disabled. The message is the username.
 */
public class UserDisabledLoginException extends UserLoginException {

    private static final long serialVersionUID = 6019446870712375117L;

    /**
     * @param username the username, as typed at login
     */
    public UserDisabledLoginException(char[] username) {
        super(String.valueOf(username));
    }
}
