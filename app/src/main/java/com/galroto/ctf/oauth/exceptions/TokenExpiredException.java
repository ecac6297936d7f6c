/*
 * Thrown when the expiration time is before the current time; ERROR_CODE matches the text the
 * verifier passes.
 */
package com.galroto.ctf.oauth.exceptions;

public class TokenExpiredException extends AccessTokenParseException {
    public static final String ERROR_CODE = "Token expired";

    public TokenExpiredException(String errorCode) {
        super(errorCode);
    }

    public TokenExpiredException(String errorCode, Exception ex) {
        super(errorCode, ex);
    }

}
