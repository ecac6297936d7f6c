package com.jalvinex.sf.common;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a project is given itself as its parent.
 */
public class SelfParentException extends SfApplicationException {

    private static final long serialVersionUID = 1L;

    public SelfParentException(String message) {
        super(message);
    }
}
