/*
 * One page of search matches together with the server's total match count.
 */
package com.galroto.codesearch.searching;

import java.util.Collection;

public interface SearchResult {

    long getTotalCount();
    
    Collection<SearchHit> getHits();
    
}
