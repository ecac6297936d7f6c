// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki;

/**
 * Base of the checked exceptions the wiki engine throws.
 */
public class WikiException extends Exception {

    private static final long serialVersionUID = 1L;

    public WikiException(String message) {
        super(message);
    }

    public WikiException(String message, Throwable cause) {
        super(message, cause);
    }
}
