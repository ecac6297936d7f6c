package com.jalvinex.sf.client.util;

/**
 * Thrown when a requested URL names nothing the application can serve: a missing or malformed
 * path part, an unknown object, or a redirect target carrying a line break. The exception
 * handler of the Struts modules answers it with the "not found" page.
 */
public class InvalidUrlException extends RuntimeException {

    private static final long serialVersionUID = -3473146640744262018L;

    /**
     * @param url the rejected URL or URL part, used as the message
     */
    public InvalidUrlException(String url) {
        super(url);
    }
}
