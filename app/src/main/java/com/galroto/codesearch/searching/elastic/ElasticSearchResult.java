/*
 * Collects a page of hits from the server's response, wrapping each raw hit in ElasticSearchHit in
 * response order, and keeps the server's total count. Both a missing hits section and the
 * no-argument constructor yield no hits and a total of 0, the form ElasticSearcher returns when it
 * skips a query.
 */
package com.galroto.codesearch.searching.elastic;

import com.galroto.codesearch.searching.SearchHit;
import com.galroto.codesearch.searching.SearchResult;
import com.galroto.codesearch.searching.elastic.resources.SearchResource;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class ElasticSearchResult implements SearchResult {

    private static final Logger logger = Logger.getLogger(ElasticSearchResult.class.getName());

    private final Collection<SearchHit> hits;

    private final long totalCount;

    public ElasticSearchResult() {
        this.hits = Collections.emptyList();
        this.totalCount = 0;
    }

    /**
     * Hits are wrapped eagerly here, so each ElasticSearchHit is built once however often getHits
     * is called.
     */
    public ElasticSearchResult(SearchResource.ResponseEntity.Hits responseHits) {
        if (responseHits != null) {
            this.hits = Arrays.stream(responseHits.getHits())
                .map(hit -> new ElasticSearchHit(hit)).collect(Collectors.toList());
            this.totalCount = responseHits.getTotal();
        } else {
            this.hits = Collections.emptyList();
            this.totalCount = 0;
        }
    }

    @Override
    public long getTotalCount() {
        // The number of matches the server counted, which may be more than the page of hits held
        // here.
        return totalCount;
    }

    @Override
    public Collection<SearchHit> getHits() {
        return hits;
    }

}
