/*
 * Abstract base for every access-token rejection, so callers can catch a single type; it passes
 * its errorCode string, and optionally a cause, up to SfApplicationException.
 */
package com.galroto.ctf.oauth.exceptions;

import com.galroto.ctf.base.SfApplicationException;

public abstract class AccessTokenParseException extends SfApplicationException {

    private static final long serialVersionUID = -6597709881343284511L;

    public AccessTokenParseException(String errorCode) {
        super(errorCode);
    }

    public AccessTokenParseException(String errorCode, Exception ex) {
        super(errorCode, ex);
    }
}
