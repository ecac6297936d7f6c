/*
 * Thrown when a service ID is configured and the audience claim lacks it; ERROR_CODE matches the
 * verifier's text.
 */
package com.galroto.ctf.oauth.exceptions;

public class WrongAudienceException extends AccessTokenParseException {
    public static final String ERROR_CODE = "Wrong audience";

    public WrongAudienceException(String errorCode) {
        super(errorCode);
    }

    public WrongAudienceException(String errorCode, Exception ex) {
        super(errorCode, ex);
    }

}
