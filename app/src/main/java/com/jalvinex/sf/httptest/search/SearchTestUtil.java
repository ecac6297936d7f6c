package com.jalvinex.sf.httptest.search;

import com.jalvinex.sf.httptest.HttpTestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.UserSessionKey;

import junit.framework.Assert;

/**
 * Helpers of the HTTP tests for the search.
 */
public final class SearchTestUtil {

    private SearchTestUtil() {
    }

    /**
     * Waits until the search has indexed every change made so far: the search event queue and the
     * index server's queue are empty and the searcher sees the new index. Fails the test if they
     * do not empty.
     */
    public static void waitForEmptySearchQueue() {
        UserSessionKey[] sessionKey = new UserSessionKey[] { HttpTestUtil.getSessionKey() };
        Assert.assertTrue("The search queues did not empty",
                ServiceUtil.getSearchService().waitForEmptySearchQueue(sessionKey));
        ServiceUtil.getSearchService().waitForRefreshedSearcher(sessionKey);
    }
}
