// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki.search;

import com.ecyrd.jspwiki.NoRequiredPropertyException;
import com.ecyrd.jspwiki.WikiEngine;
import com.ecyrd.jspwiki.WikiPage;

import java.io.IOException;
import java.util.Collection;
import java.util.Properties;

/**
 * Base of a search provider. The engine creates the class named by jspwiki.searchProvider, calls
 * initialize with the engine's properties, and tells it when a page is saved or removed. A basic
 * search keeps no index, so those two notices do nothing here.
 */
public abstract class BasicSearchProvider {

    public abstract void initialize(WikiEngine engine, Properties properties)
            throws NoRequiredPropertyException, IOException;

    public abstract String getProviderInfo();

    /**
     * @return the SearchResults for the query
     */
    public abstract Collection findPages(String query);

    /**
     * Called after a page was removed.
     */
    public void pageRemoved(WikiPage page) {
    }

    /**
     * Called after a page was saved.
     */
    public void reindexPage(WikiPage page) {
    }
}
