package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a change cannot go through the change approval system.
 */
public class ChangeApprovalException extends SfApplicationException {

    private static final long serialVersionUID = -264217352146443274L;

    /**
     * @param message the error message
     */
    public ChangeApprovalException(String message) {
        super(message);
    }

    /**
     * @param cause the exception that caused this one
     */
    public ChangeApprovalException(Throwable cause) {
        super(cause);
    }

    /**
     * @param message the error message, followed by the value
     * @param value the value it is about
     */
    public ChangeApprovalException(String message, String value) {
        super(message + value);
    }
}
