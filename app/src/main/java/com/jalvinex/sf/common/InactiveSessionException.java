package com.jalvinex.sf.common;

import com.galroto.ctf.base.SfSystemException;

/**
 * Thrown when a request relies on data kept in the HTTP session and the session no longer holds
 * it, because it timed out or was invalidated.
 */
public class InactiveSessionException extends SfSystemException {

    private static final long serialVersionUID = 1L;

    public InactiveSessionException() {
        super("The session is no longer active");
    }
}
