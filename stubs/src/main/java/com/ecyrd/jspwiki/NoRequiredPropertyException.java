// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki;

/**
 * Thrown when a property the engine or a provider needs is missing from jspwiki.properties.
 */
public class NoRequiredPropertyException extends WikiException {

    private static final long serialVersionUID = 1L;

    public NoRequiredPropertyException(String message, String key) {
        super(message + ": " + key);
    }
}
