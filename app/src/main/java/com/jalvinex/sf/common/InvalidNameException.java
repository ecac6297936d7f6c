package com.jalvinex.sf.common;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a name or title given for a new or renamed object does not meet the naming rules
 * or clashes with an existing one.
 */
public class InvalidNameException extends SfApplicationException {

    private static final long serialVersionUID = 1L;

    public InvalidNameException(String message) {
        super(message);
    }
}
