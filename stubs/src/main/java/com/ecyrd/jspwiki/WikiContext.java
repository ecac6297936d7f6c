// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * What the engine is doing for whom: the page, the kind of request (view, edit), the HTTP request
 * if there is one, and variables shared while the page is rendered.
 */
public class WikiContext {

    /** Request context of viewing a page. */
    public static final String VIEW = "view";

    /** Request context of editing or creating a page. */
    public static final String EDIT = "edit";

    private final WikiEngine mEngine;
    private final WikiPage mPage;
    private final HttpServletRequest mRequest;
    private final String mRequestContext;
    private final Map<String, Object> mVariables = new HashMap<String, Object>();

    /**
     * A view context for the page, outside any HTTP request.
     */
    public WikiContext(WikiEngine engine, WikiPage page) {
        this(engine, null, page, VIEW);
    }

    WikiContext(WikiEngine engine, HttpServletRequest request, WikiPage page, String requestContext) {
        mEngine = engine;
        mRequest = request;
        mPage = page;
        mRequestContext = requestContext;
    }

    public WikiEngine getEngine() {
        return mEngine;
    }

    public WikiPage getPage() {
        return mPage;
    }

    /**
     * @return VIEW or EDIT
     */
    public String getRequestContext() {
        return mRequestContext;
    }

    /**
     * @return the HTTP request, or null when the page is rendered outside a request
     */
    public HttpServletRequest getHttpRequest() {
        return mRequest;
    }

    public Object getVariable(String name) {
        return mVariables.get(name);
    }

    public void setVariable(String name, Object value) {
        mVariables.put(name, value);
    }
}
