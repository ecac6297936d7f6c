package com.jalvinex.sf.server.services.authentication;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown at login when the credentials were accepted but the user is unknown to the site (for
 * example removed). The message is the username.
 */
public class ValidCredentialsUnknownUserException extends SfApplicationException {

    private static final long serialVersionUID = 271116826481420407L;

    /**
     * @param message the error message
     */
    public ValidCredentialsUnknownUserException(String message) {
        super(message);
    }
}
