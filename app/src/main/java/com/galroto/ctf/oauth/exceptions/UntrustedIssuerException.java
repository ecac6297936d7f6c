/*
 * Thrown when the issuer claim differs from the configured trusted issuer; ERROR_CODE matches the
 * text the verifier passes.
 */
package com.galroto.ctf.oauth.exceptions;

public class UntrustedIssuerException extends AccessTokenParseException {
    public static final String ERROR_CODE = "Untrusted issuer";

    public UntrustedIssuerException(String errorCode) {
        super(errorCode);
    }

    public UntrustedIssuerException(String errorCode, Exception ex) {
        super(errorCode, ex);
    }

}
