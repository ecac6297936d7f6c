/*
 * Thrown when not-before, less the clock-skew tolerance, is still in the future; ERROR_CODE
 * matches the verifier's text.
 */
package com.galroto.ctf.oauth.exceptions;

public class TokenNotValidYetException extends AccessTokenParseException {
    public static final String ERROR_CODE = "Token not valid yet";

    public TokenNotValidYetException(String errorCode) {
        super(errorCode);
    }

    public TokenNotValidYetException(String errorCode, Exception ex) {
        super(errorCode, ex);
    }

}
