// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki.parser;

import com.ecyrd.jspwiki.WikiContext;

import java.io.IOException;

/**
 * Turns one page's wiki markup into HTML. The rendering manager creates the class named by
 * jspwiki.renderingManager.markupParser through its (WikiContext, String) constructor.
 */
public abstract class MarkupParser {

    /** The context of the page being parsed. */
    protected final WikiContext mContext;

    /** The markup to parse. */
    protected final String mText;

    protected MarkupParser(WikiContext context, String text) {
        mContext = context;
        mText = text;
    }

    /**
     * Parses the markup and marks the context's page as parsed.
     *
     * @return the HTML
     */
    public String parse() throws IOException {
        String html = translate(mText);
        if (mContext.getPage() != null) {
            mContext.getPage().setHasMetadata();
        }
        return html;
    }

    /**
     * @return the HTML for the markup
     */
    protected abstract String translate(String markup) throws IOException;
}
