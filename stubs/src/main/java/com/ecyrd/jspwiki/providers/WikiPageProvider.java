// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki.providers;

import com.ecyrd.jspwiki.NoRequiredPropertyException;
import com.ecyrd.jspwiki.QueryItem;
import com.ecyrd.jspwiki.WikiEngine;
import com.ecyrd.jspwiki.WikiPage;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Store of wiki pages. The engine creates the class named by jspwiki.pageProvider and calls
 * initialize with the engine's properties before any other method.
 */
public interface WikiPageProvider {

    /** Version number meaning "the latest version". */
    int LATEST_VERSION = -1;

    void initialize(WikiEngine engine, Properties properties) throws NoRequiredPropertyException, IOException;

    String getProviderInfo();

    void putPageText(WikiPage page, String text) throws ProviderException;

    boolean pageExists(String page);

    Collection findPages(QueryItem[] query);

    /**
     * @return the page, or null if there is no such page or version
     */
    WikiPage getPageInfo(String page, int version) throws ProviderException;

    Collection getAllPages() throws ProviderException;

    Collection getAllChangedSince(Date date);

    int getPageCount() throws ProviderException;

    List getVersionHistory(String page) throws ProviderException;

    /**
     * @return the page's markup, or null if there is none
     */
    String getPageText(String page, int version) throws ProviderException;

    void deleteVersion(String pageName, int version) throws ProviderException;

    void deletePage(String pageName) throws ProviderException;

    void movePage(String from, String to) throws ProviderException;
}
