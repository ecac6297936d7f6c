package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a licence is not valid.
 */
public class InvalidLicenseException extends SfApplicationException {

    private static final long serialVersionUID = -682137422039971987L;

    /**
     * @param message the error message
     */
    public InvalidLicenseException(String message) {
        super(message);
    }

    /**
     * @param message the error message
     * @param cause the exception that caused this one
     */
    public InvalidLicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
