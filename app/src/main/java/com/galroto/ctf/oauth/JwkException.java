/*
 * Checked exception raised while loading or parsing a JSON Web Key set; it offers each of
 * Exception's standard constructor forms, so callers can attach a message, a cause, or both.
 */
package com.galroto.ctf.oauth;

public class JwkException extends Exception {
    private static final long serialVersionUID = 1L;

    public JwkException(String message) {
        super(message);
    }

    public JwkException(Throwable cause) {
        super(cause);

    }

    public JwkException(String message, Throwable cause) {
        super(message, cause);
    }

    public JwkException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
