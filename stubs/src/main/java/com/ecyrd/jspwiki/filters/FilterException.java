// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki.filters;

import com.ecyrd.jspwiki.WikiException;

/**
 * Thrown by a page filter that cannot filter the page.
 */
public class FilterException extends WikiException {

    private static final long serialVersionUID = 1L;

    public FilterException(String message) {
        super(message);
    }
}
