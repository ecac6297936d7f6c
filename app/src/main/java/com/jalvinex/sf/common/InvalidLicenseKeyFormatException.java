package com.jalvinex.sf.common;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a license key cannot be parsed: it is not made of the expected parts or a value in
 * it is missing or malformed. The error message tells which part is wrong.
 */
public class InvalidLicenseKeyFormatException extends SfApplicationException {

    private static final long serialVersionUID = 1L;

    public InvalidLicenseKeyFormatException(String errorMessage) {
        super(errorMessage);
    }

    public InvalidLicenseKeyFormatException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
    }
}
