package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the organization name of a user is not valid.
 */
public class InvalidOrganizationNameException extends SfApplicationException {

    private static final long serialVersionUID = -1116676958080291340L;

    /**
     * @param message the error message
     */
    public InvalidOrganizationNameException(String message) {
        super(message);
    }

    /**
     * @param message the error message
     * @param cause the exception that caused this one
     */
    public InvalidOrganizationNameException(String message, Throwable cause) {
        super(message, cause);
    }
}
