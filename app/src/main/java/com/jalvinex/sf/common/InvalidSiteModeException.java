package com.jalvinex.sf.common;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a site mode value is not one of the known modes.
 */
public class InvalidSiteModeException extends SfApplicationException {

    private static final long serialVersionUID = 1L;

    public InvalidSiteModeException(String siteMode) {
        super("Invalid site mode: " + siteMode);
    }
}
