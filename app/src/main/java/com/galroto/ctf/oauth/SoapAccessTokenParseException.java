package com.galroto.ctf.oauth;

import com.galroto.ctf.base.SfSystemException;

/**
 * Special exception class for SOAP reporting Access Token parse exception.
 */
public class SoapAccessTokenParseException extends SfSystemException {

    private static final String CODE_INVALID_ACCESS_TOKEN = "Invalid access token : ";
    private static final long serialVersionUID = 0L;

    /**
     * Constructor, calls super class with the error message.
     *
     * @param ex - the root exception which caused the access token parsing exception to happen.
     */

    public SoapAccessTokenParseException(Throwable ex) {
        // The fixed prefix is the message; the details come only from the wrapped cause.
        super(CODE_INVALID_ACCESS_TOKEN, ex);
    }
}
