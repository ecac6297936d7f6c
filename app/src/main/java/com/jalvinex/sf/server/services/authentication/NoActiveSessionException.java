package com.jalvinex.sf.server.services.authentication;

import com.galroto.ctf.base.SfSystemException;

/**
 * Thrown when the current thread has no user session (no authentication context was set).
 */
public class NoActiveSessionException extends SfSystemException {

    private static final long serialVersionUID = -1509359296791882068L;

    public NoActiveSessionException() {
        super();
    }
}
