// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki;

/**
 * One page found by a search, with its score.
 */
public interface SearchResult {

    WikiPage getPage();

    int getScore();

    /**
     * @return text snippets around the hits
     */
    String[] getContexts();
}
