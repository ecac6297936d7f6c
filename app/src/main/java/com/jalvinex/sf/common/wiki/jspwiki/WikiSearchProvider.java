/*
 * A JSPWiki search provider that sends page searches to the platform search service. findPages
 * calls searchWiki, which uses the session key and project path from GalroToWikiContext. It then
 * wraps each returned row as a SearchResultImpl, and a SearchResultComparator keeps the results
 * ordered. initialize must run before any search, because SearchResultImpl builds its WikiPage
 * from the engine stored there. The hooks for page removal and reindexing do nothing.
 */
package com.jalvinex.sf.common.wiki.jspwiki;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.search.service.SearchService;
import com.galroto.ctf.wiki.service.WikiService;
import com.ecyrd.jspwiki.NoRequiredPropertyException;
import com.ecyrd.jspwiki.SearchResult;
import com.ecyrd.jspwiki.SearchResultComparator;
import com.ecyrd.jspwiki.WikiEngine;
import com.ecyrd.jspwiki.WikiPage;
import com.ecyrd.jspwiki.search.BasicSearchProvider;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.SearchFilter;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.search.SearchException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.search.UnsearchableObjectTypeException;
import com.jalvinex.sf.server.services.wiki.WikiPageList;
import com.jalvinex.sf.server.services.wiki.WikiPageListFilter;
import com.jalvinex.sf.server.services.wiki.WikiPageRow;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiPageType;

import java.io.IOException;
import java.util.Collection;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Provides GalroTo CTF search service backend for JSPWiki.
 */
public class WikiSearchProvider extends BasicSearchProvider {

    /**
     * One static logger shared by all instances; it records failed searches and nothing else.
     */
    private static Logger smLogger = Logger.getLogger(WikiSearchProvider.class);

    /**
     * Set by initialize and read by each SearchResultImpl constructor; it stays null until
     * initialize runs.
     */
    private WikiEngine mWikiEngine = null;
    private Properties mProperties = null;
    private WikiService mCTFwiki = null;

    /**
     * searchWiki returns null when it catches a search exception, so a failed search and a search
     * with no matches both return null here, never an empty collection.
     */
    public Collection findPages(String query) {
        SearchService search = ServiceUtil.getSearchService();
        WikiPageList<WikiPageRow> resultList = searchWiki(query, search);
        // Because this is a TreeSet, two results that the comparator ranks as equal are kept only
        // once.
        TreeSet<SearchResult> res = new TreeSet<SearchResult>(new SearchResultComparator());

        if (resultList != null && !resultList.isEmpty())
        {
            for (WikiPageRow row : resultList) {
                // The fractional score is scaled and truncated, so a search score of 0.759 becomes
                // 75.
                SearchResult pageResult = new SearchResultImpl(row.getName(), (int) (row.getSearchScore() * 100.0F));
                res.add(pageResult);
            }
            return res;
        }
        else
        {
            return null;
        }
    }

    /**
     * Searches the Wiki using GalroTo's search service.
     *
     * @param query   search query
     * @param search  search service
     */
    private WikiPageList<WikiPageRow> searchWiki(String query, SearchService search) {
        // The session key and project path are taken from GalroToWikiContext, so the search covers
        // only the current project as seen by the current user.
        UserSessionKey sessionKey = GalroToWikiContext.getSessionKey();
        ProjectPath projectPath = GalroToWikiContext.getProjectPath();
        FilterAndCombiner filters = new FilterAndCombiner();
        FilterOrCombiner wordFilters = new FilterOrCombiner();
        // filter words
        String searchQuery = query.toString();
        wordFilters.add(SearchFilter.newSearchFilter(WikiPageListFilter.NAME, searchQuery, true, false, false));
        wordFilters.add(SearchFilter.newSearchFilter(WikiPageListFilter.TITLE, searchQuery, true, false, false));
        wordFilters.add(SearchFilter.newSearchFilter(WikiPageListFilter.WIKI_PAGE_CONTENT, searchQuery, true, false, false));
        filters.add(wordFilters);

        WikiPageList returnList = null;
        ObjectType objectType = WikiPageType.getType();
        try {
            // The result is cast to WikiPageList through Object; a result of any other type throws
            // ClassCastException, which none of the handlers below catches.
            returnList = (WikiPageList) (Object) search.findSomething(query, objectType, new ProjectPath[]{projectPath}, true, false, false, true, new UserSessionKey[]{sessionKey});
        } catch (SearchQuerySyntaxException e) {
            // Each of the three search failures is logged and swallowed, which leaves returnList
            // null.
            smLogger.warn("Exception while searching Wiki", e);
        } catch (SearchException e) {
            smLogger.warn("Exception while searching Wiki", e);
        } catch (UnsearchableObjectTypeException e) {
            smLogger.warn("Exception while searching Wiki", e);
        }
        return returnList;
    }

    /**
     * This provider keeps no index of its own, so there is nothing to remove.
     */
    public void pageRemoved(WikiPage page) {
    }

    public void reindexPage(WikiPage page) {
    }

    public String getProviderInfo() {
        return "GalroTo Wiki Search Provider";
    }

    /**
     * The engine stored here must be set before findPages runs, since every result page is built
     * from it.
     */
    public void initialize(WikiEngine engine, Properties properties) throws NoRequiredPropertyException, IOException {
        mWikiEngine = engine;
        mProperties = properties;
        mCTFwiki = ServiceUtil.getWikiService();
    }

    /**
     * A non-static inner class, so each instance reads mWikiEngine from the enclosing provider.
     */
    public class SearchResultImpl implements SearchResult {
        private int mScore;
        private WikiPage mPage;

        public SearchResultImpl(String name, int score) {
            mPage = new WikiPage(mWikiEngine, name);
            mScore = score;
        }

        public WikiPage getPage() {
            return mPage;
        }

        public int getScore() {
            return mScore;
        }

        /**
         * No context snippets are produced; callers get an empty array, never null.
         */
        public String[] getContexts() {
            return new String[0];
        }
    }
}
