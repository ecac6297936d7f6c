package com.jalvinex.sf.server.apps.scm;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the state or result of a replica command execution cannot be changed as asked (the
 * transition is not allowed).
 */
public class IllegalCommandExecutionChangeException extends SfApplicationException {

    private static final long serialVersionUID = 478503979080876486L;

    /**
     * @param message the error message
     */
    public IllegalCommandExecutionChangeException(String message) {
        super(message);
    }

    /**
     * @param message the error message
     * @param cause the exception that caused this one
     */
    public IllegalCommandExecutionChangeException(String message, Throwable cause) {
        super(message, cause);
    }
}
