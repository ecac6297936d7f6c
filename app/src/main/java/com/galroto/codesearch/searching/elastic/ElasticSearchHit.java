/*
 * Adapts one raw hit from the search server's response to SearchHit. Index, type and id come
 * straight from the hit. The file fields come from its stored source and fall back to null, or to
 * 0 for size, when the hit carries no source. Excerpts are read from the highlight's content once,
 * at construction, and callers can then overwrite them.
 */
package com.galroto.codesearch.searching.elastic;

import com.galroto.codesearch.searching.SearchHit;
import com.galroto.codesearch.searching.elastic.resources.SearchResource;

import java.util.Arrays;
import java.util.Collection;
import java.util.logging.Logger;

public class ElasticSearchHit implements SearchHit {

    private static final Logger logger = Logger.getLogger(ElasticSearchResult.class.getName());

    private final SearchResource.ResponseEntity.Hits.Hit hit;

    private Collection<String> contentExcerpts;

    public ElasticSearchHit(SearchResource.ResponseEntity.Hits.Hit hit) {
        this.hit = hit;
        // Arrays.asList gives a fixed-size list backed by the highlight array, so callers cannot
        // add to it; with no highlight the excerpts are null rather than empty.
        this.contentExcerpts = hit.getHighlight() != null ? Arrays.asList(hit.getHighlight().getContent()) : null;
    }

    @Override
    public String getIndex() {
        return hit.getIndex();
    }

    @Override
    public String getType() {
        return hit.getType();
    }

    @Override
    public String getId() {
        return hit.getId();
    }

    @Override
    public String getPath() {
        return hit.getSource() == null ? null : hit.getSource().getPath();
    }

    @Override
    public Collection<String> getContentExcerpts() {
        return contentExcerpts;
    }

    /**
     * Replaces only the cached excerpts; the wrapped hit's highlight stays as received.
     */
    @Override
    public void setContentExcerpts(Collection<String> contentExcerpts) {
        this.contentExcerpts = contentExcerpts;
    }

    @Override
    public String getText() {
        return hit.getSource() == null ? null : hit.getSource().getText();
    }

    @Override
    public String getExtension() {
        return hit.getSource() == null ? null : hit.getSource().getExtension();
    }

    @Override
    public long getSize() {
        return hit.getSource() == null ? 0 : hit.getSource().getSize();
    }
    
    @Override
    public String getRepositoryId() {
        return hit.getSource() == null ? null : hit.getSource().getRepositoryId();
    }
    
}
