/*
 * Checks the cases ElasticSearcher settles itself: blank queries or empty filter values give zero
 * hits, and an empty index name raises SearchException.
 */
package com.galroto.codesearch.searching.elastic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.galroto.codesearch.searching.SearchException;

import java.net.URI;
import java.util.Collections;

import org.junit.Test;

/** Runs without a search server: the cases below are decided before any request is sent. */
public class ElasticSearcherTest {

    private final ElasticSearcher searcher = new ElasticSearcher(URI.create("http://localhost:1"));

    @Test
    public void aBlankQueryOrAFilterWithoutValuesFindsNothingWithoutAsking() throws SearchException {
        assertEquals(0, searcher.search(null, "file", "  ", null, null, -1, 10, null).getTotalCount());
        // The query is non-blank here; only the empty value list for repositoryId makes the result
        // empty.
        assertEquals(0, searcher.search("codesearch", "file", "widget", "repositoryId", Collections.<String>emptyList(),
                -1, 10, null).getTotalCount());
    }

    @Test
    public void aQueryNeedsAnIndex() {
        try {
            // An empty index name with a real query must throw; the null index above passed only
            // alongside a blank query.
            searcher.search("", "file", "widget", null, null, -1, 10, null);
            fail();
        } catch (SearchException e) {
            assertEquals("Index is required", e.getMessage());
        }
    }
}
