// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki.providers;

import com.ecyrd.jspwiki.WikiException;

/**
 * Thrown by a page or attachment provider when its store fails.
 */
public class ProviderException extends WikiException {

    private static final long serialVersionUID = 1L;

    public ProviderException(String message) {
        super(message);
    }
}
