package com.jalvinex.sf.common;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the project chosen as a parent cannot be one, for example because it is a child
 * of the project.
 */
public class InvalidParentProjectException extends SfApplicationException {

    private static final long serialVersionUID = 1L;

    public InvalidParentProjectException(String message) {
        super(message);
    }
}
