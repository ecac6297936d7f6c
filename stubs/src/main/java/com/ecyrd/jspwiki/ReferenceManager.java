// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki;

import com.ecyrd.jspwiki.search.BasicSearchProvider;

/**
 * Keeps the engine's bookkeeping of pages in step when a provider removes a page: the search
 * provider is told to forget it.
 */
public class ReferenceManager {

    private final BasicSearchProvider mSearchProvider;

    /**
     * @param searchProvider the engine's search provider, or null when there is none
     */
    ReferenceManager(BasicSearchProvider searchProvider) {
        mSearchProvider = searchProvider;
    }

    /**
     * Called by the page provider after it removed the page.
     */
    public void pageRemoved(WikiPage page) {
        if (mSearchProvider != null) {
            mSearchProvider.pageRemoved(page);
        }
    }
}
