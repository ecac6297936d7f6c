// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki;

/**
 * Unchecked error of the engine itself: a missing configuration or a broken set-up.
 */
public class InternalWikiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InternalWikiException(String message) {
        super(message);
    }

    public InternalWikiException(String message, Throwable cause) {
        super(message, cause);
    }
}
