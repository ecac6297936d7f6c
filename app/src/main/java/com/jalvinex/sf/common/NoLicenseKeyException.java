package com.jalvinex.sf.common;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when no license key has been entered for the site.
 */
public class NoLicenseKeyException extends SfApplicationException {

    private static final long serialVersionUID = 1L;

    public NoLicenseKeyException() {
        super("No license key has been entered");
    }
}
