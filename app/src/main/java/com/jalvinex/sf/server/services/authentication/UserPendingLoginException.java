package com.jalvinex.sf.server.services.authentication;

import com.galroto.ctf.common.exceptions.UserLoginException;

/**
 * Thrown at login when the account is still pending approval. The message is the username.
 */
public class UserPendingLoginException extends UserLoginException {

    private static final long serialVersionUID = 1384877013987684774L;

    /**
     * @param message the error message
     */
    public UserPendingLoginException(String message) {
        super(message);
    }
}
