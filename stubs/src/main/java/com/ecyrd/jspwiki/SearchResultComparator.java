// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki;

import java.util.Comparator;

/**
 * Orders search results best score first; results with the same score by page name.
 */
public class SearchResultComparator implements Comparator<SearchResult> {

    public int compare(SearchResult a, SearchResult b) {
        int result = Integer.compare(b.getScore(), a.getScore());
        return result != 0 ? result : a.getPage().getName().compareTo(b.getPage().getName());
    }
}
