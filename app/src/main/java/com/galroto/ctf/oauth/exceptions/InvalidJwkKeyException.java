/*
 * Thrown when a token header has no key ID or one absent from the key set; ERROR_CODE matches the
 * text the verifier passes.
 */
package com.galroto.ctf.oauth.exceptions;

public class InvalidJwkKeyException extends AccessTokenParseException {
    public static final String ERROR_CODE = "Invalid JWK key id";

    public InvalidJwkKeyException(String errorCode) {
        super(errorCode);
    }

    public InvalidJwkKeyException(String errorCode, Exception ex) {
        super(errorCode, ex);
    }

}
