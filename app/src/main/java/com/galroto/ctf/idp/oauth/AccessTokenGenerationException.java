package com.galroto.ctf.idp.oauth;

import com.galroto.ctf.base.SfSystemException;

/**
 * Signals an error in generating the access token
 */
public class AccessTokenGenerationException extends SfSystemException {

    /**
     * Fixed, non-internationalized message; the cause is kept for the detail.
     */
    private static final String CODE_TOKEN_GENERATION_EXCEPTION =
		"Exception in generating access token : ";
    private static final long serialVersionUID = 0L;

    /**
     * Constructs a new access token generation exception with the non-internationalized message
     * and the underlying exception.
     * @param ex The underlying exception
     */
    public AccessTokenGenerationException(Throwable ex) {
        super(CODE_TOKEN_GENERATION_EXCEPTION, ex);
    }
}
