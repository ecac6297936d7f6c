package com.jalvinex.sf.common;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a parameter passed to a service call is not acceptable, for example a parent
 * project outside the allowed branch.
 */
public class BadParameterException extends SfApplicationException {

    private static final long serialVersionUID = 1L;

    public BadParameterException(String message) {
        super(message);
    }
}
