// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki.auth;

import com.ecyrd.jspwiki.WikiException;

/**
 * Thrown when a user cannot be logged in to the wiki session.
 */
public class WikiSecurityException extends WikiException {

    private static final long serialVersionUID = 1L;

    public WikiSecurityException(String message) {
        super(message);
    }
}
