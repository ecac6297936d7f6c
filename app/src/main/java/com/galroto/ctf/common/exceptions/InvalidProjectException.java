package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a project cannot be used for what was asked.
 */
public class InvalidProjectException extends SfApplicationException {

    private static final long serialVersionUID = 98348254000873419L;

    public static final String CODE_INVALID_PROJECT = "The project is not valid";

    public InvalidProjectException() {
        super(CODE_INVALID_PROJECT);
    }
}
