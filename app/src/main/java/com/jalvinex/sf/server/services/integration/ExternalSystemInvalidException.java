package com.jalvinex.sf.server.services.integration;

import com.galroto.ctf.base.SfApplicationException;

import javax.ejb.ApplicationException;

/**
 * Thrown when an external system (an SCM server or another integrated system) cannot be reached,
 * verified or used with its settings. The message tells what is wrong.
 */
@ApplicationException(rollback = true)
public class ExternalSystemInvalidException extends SfApplicationException {

    private static final long serialVersionUID = 2951577734583769814L;

    /**
     * @param message the error message
     */
    public ExternalSystemInvalidException(String message) {
        super(message);
    }

    /**
     * @param message the error message
     * @param cause the exception that caused this one
     */
    public ExternalSystemInvalidException(String message, Throwable cause) {
        super(message, cause);
    }
}
