package com.jalvinex.sf.common;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a license key is well formed but cannot be verified: its signature does not match
 * its content, or no key to verify it against is available.
 */
public class InvalidLicenseKeyException extends SfApplicationException {

    private static final long serialVersionUID = 1L;

    public InvalidLicenseKeyException(String errorMessage) {
        super(errorMessage);
    }

    public InvalidLicenseKeyException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
    }
}
