// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki.providers;

/**
 * A page provider that keeps older versions of its pages.
 */
public interface VersioningProvider {

    /**
     * @return true if the given version of the page exists
     */
    boolean pageExists(String page, int version);
}
