package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the site mode has not been set.
 */
public class SiteModeUnsetException extends SfApplicationException {

    private static final long serialVersionUID = -462768210790456323L;

    public static final String CODE_SITE_MODE_UNSET = "The site mode has not been set";

    public SiteModeUnsetException() {
        super(CODE_SITE_MODE_UNSET);
    }

    /**
     * @param cause the exception that caused this one
     */
    public SiteModeUnsetException(Throwable cause) {
        super(cause);
    }
}
