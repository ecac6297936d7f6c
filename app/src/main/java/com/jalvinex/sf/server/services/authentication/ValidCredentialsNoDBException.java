package com.jalvinex.sf.server.services.authentication;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown at login when the credentials were accepted but no user of that name is in the
 * database. The message is the username.
 */
public class ValidCredentialsNoDBException extends SfApplicationException {

    private static final long serialVersionUID = -175697699915446312L;

    /**
     * @param message the error message
     */
    public ValidCredentialsNoDBException(String message) {
        super(message);
    }
}
