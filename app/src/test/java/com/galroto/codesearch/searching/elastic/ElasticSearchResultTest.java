/*
 * Checks that ElasticSearchResult, built from the hits of a deserialized search response, reports
 * the server's total match count apart from the hits on the page.
 */
package com.galroto.codesearch.searching.elastic;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galroto.codesearch.searching.elastic.resources.SearchResource;

import org.junit.Test;

public class ElasticSearchResultTest {

    /** A page of one hit out of the 7 the server matched counts 7. */
    @Test
    public void theCountIsTheServersTotalNotThePageSize() throws Exception {
        SearchResource.ResponseEntity response = new ObjectMapper().readValue("{\"took\":1,\"timed_out\":false,"
                + "\"hits\":{\"total\":7,\"max_score\":1.0,\"hits\":[{\"_index\":\"codesearch\",\"_type\":\"file\",\"_id\":\"a\","
                + "\"_score\":1.0,\"_source\":{\"path\":\"src/A.java\",\"repositoryId\":\"reps1001\"}}]}}",
                SearchResource.ResponseEntity.class);
        // The response holds hits.total 7 but a single entry in hits.hits, so a count taken from
        // the list would give 1 instead of 7.
        ElasticSearchResult result = new ElasticSearchResult(response.getHits());
        assertEquals(1, result.getHits().size());
        assertEquals(7, result.getTotalCount());
    }
}
