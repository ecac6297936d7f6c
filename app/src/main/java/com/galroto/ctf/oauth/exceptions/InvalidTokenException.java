/*
 * Thrown when the token text or its claims cannot be parsed; ERROR_CODE matches the text the
 * verifier passes.
 */
package com.galroto.ctf.oauth.exceptions;

public class InvalidTokenException extends AccessTokenParseException {
    public static final String ERROR_CODE = "Invalid token";

    public InvalidTokenException(String errorCode) {
        super(errorCode);
    }

    public InvalidTokenException(String errorCode, Exception ex) {
        super(errorCode, ex);
    }

}
