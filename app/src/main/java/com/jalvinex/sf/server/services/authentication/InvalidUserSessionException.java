package com.jalvinex.sf.server.services.authentication;

import com.galroto.ctf.base.SfSystemException;

/**
 * Thrown in the web tier when the user session of a request is no longer valid.
 */
public class InvalidUserSessionException extends SfSystemException {

    private static final long serialVersionUID = 445508377025307274L;

    public InvalidUserSessionException() {
        super();
    }
}
