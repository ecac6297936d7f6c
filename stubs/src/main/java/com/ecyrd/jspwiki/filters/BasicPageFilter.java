// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki.filters;

import com.ecyrd.jspwiki.WikiContext;
import com.ecyrd.jspwiki.WikiEngine;

import java.util.Properties;

/**
 * Base of a page filter: the engine passes a page's markup through preTranslate before turning it
 * into HTML, and the HTML through postTranslate afterwards. Both leave the text unchanged here.
 */
public class BasicPageFilter {

    /** The engine the filter works for, set by initialize. */
    protected WikiEngine mEngine;

    /**
     * @param properties the filter's parameters from filters.xml
     */
    public void initialize(WikiEngine engine, Properties properties) throws FilterException {
        mEngine = engine;
    }

    public String preTranslate(WikiContext wikiContext, String content) throws FilterException {
        return content;
    }

    public String postTranslate(WikiContext wikiContext, String htmlContent) throws FilterException {
        return htmlContent;
    }
}
