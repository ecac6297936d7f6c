package com.jalvinex.sf.client.util;

import java.io.Serializable;
import java.util.Map;

/**
 * A page to return to later: its URL and the request parameters it was called with (parameter
 * name to String[] of values). Entries are kept in the session's smart return map under a key
 * that links carry, so that the page can be shown again with the same parameters.
 */
public class SmartReturnManager implements Serializable {

    private static final long serialVersionUID = -2246394530380815764L;

    private String mUrl;

    private Map mParameters;

    /**
     * @param url the URL of the page, without its query
     * @param parameters the request parameters of the page, by name; may be null
     */
    public SmartReturnManager(final String url, final Map parameters) {
        mUrl = url;
        mParameters = parameters;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Replaces the URL to return to; the parameters stay.
     */
    public void setUrl(final String url) {
        mUrl = url;
    }

    /**
     * @return the request parameters of the page, by name, or null
     */
    public Map getParameters() {
        return mParameters;
    }
}
