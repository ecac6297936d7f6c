package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a call to the orchestrate service fails.
 */
public class OrchestrateException extends SfApplicationException {

    private static final long serialVersionUID = -914875798010891206L;

    /**
     * @param message the error message
     */
    public OrchestrateException(String message) {
        super(message);
    }

    /**
     * @param cause the exception that caused this one
     */
    public OrchestrateException(Throwable cause) {
        super(cause);
    }
}
