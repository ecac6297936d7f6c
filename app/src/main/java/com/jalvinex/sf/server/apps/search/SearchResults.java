package com.jalvinex.sf.server.apps.search;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The result of a search on the search server: the found objects with the values of the key
 * field asked for, and the number of hits found.
 */
public class SearchResults implements Serializable {

    private static final long serialVersionUID = -2911650409339364521L;

    private final HashMap mResults;

    private final int mHitCount;

    /**
     * @param results the found objects with their values
     * @param hitCount the number of hits found
     */
    public SearchResults(HashMap results, int hitCount) {
        mResults = results;
        mHitCount = hitCount;
    }

    /**
     * @return the found objects with their values
     */
    public Map getResults() {
        return mResults;
    }

    /**
     * @return the number of hits found
     */
    public int getHitCount() {
        return mHitCount;
    }
}
