/*
 * Thrown when the RSA signature does not verify or verification itself fails; ERROR_CODE matches
 * the verifier's text.
 */
package com.galroto.ctf.oauth.exceptions;

public class InvalidTokenSignatureException extends AccessTokenParseException {
    public static final String ERROR_CODE = "Invalid token signature";

    public InvalidTokenSignatureException(String errorCode) {
        super(errorCode);
    }

    public InvalidTokenSignatureException(String errorCode, Exception ex) {
        super(errorCode, ex);
    }

}
