// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki.providers;

/**
 * Thrown by a provider when a page was changed, added or removed behind its back. The caller may
 * simply ask again: the provider has already brought its state up to date.
 */
public class RepositoryModifiedException extends ProviderException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what happened
     * @param pageName the page that was modified; the callers put it in the message too
     */
    public RepositoryModifiedException(String message, String pageName) {
        super(message);
    }
}
