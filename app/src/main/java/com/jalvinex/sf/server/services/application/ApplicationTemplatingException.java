package com.jalvinex.sf.server.services.application;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the settings of an application cannot be copied from a template or source project
 * to another project.
 */
public class ApplicationTemplatingException extends SfApplicationException {

    private static final long serialVersionUID = -4010597642021670701L;

    /**
     * @param message the error message
     */
    public ApplicationTemplatingException(String message) {
        super(message);
    }

    /**
     * @param cause the exception that caused this one; its description is the error message
     */
    public ApplicationTemplatingException(Throwable cause) {
        super(cause);
    }
}
