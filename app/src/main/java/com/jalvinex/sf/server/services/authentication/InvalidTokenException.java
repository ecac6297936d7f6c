package com.jalvinex.sf.server.services.authentication;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a one-time token is unknown, used up or does not carry what is asked of it.
 */
public class InvalidTokenException extends SfApplicationException {

    private static final long serialVersionUID = 2657482875035333025L;

    /**
     * @param message the error message
     */
    public InvalidTokenException(String message) {
        super(message);
    }
}
