package com.galroto.ctf.common.exceptions;

/**
 * Thrown when the site mode has not been set. It is a {@link UserLoginException} because a login
 * of the admin user reports an unset site mode this way.
 */
public class SiteModeUnsetException extends UserLoginException {

    private static final long serialVersionUID = -462768210790456323L;

    public static final String CODE_SITE_MODE_UNSET = "The site mode has not been set";

    public SiteModeUnsetException() {
        super(CODE_SITE_MODE_UNSET);
    }

    /**
     * @param cause the exception that caused this one
     */
    public SiteModeUnsetException(Throwable cause) {
        super(CODE_SITE_MODE_UNSET, cause);
    }
}
