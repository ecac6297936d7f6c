/*
 * Describes one search match: its index, type and id, the stored file fields, and excerpts of
 * matched content, which callers may replace through the setter.
 */
package com.galroto.codesearch.searching;

import java.util.Collection;

public interface SearchHit {

    String getIndex();

    String getType();
    
    String getId();
    
    Collection<String> getContentExcerpts();
    
    void setContentExcerpts(Collection<String> contentExcerpts);
    
    String getText();
    
    String getPath();

    String getExtension();
    
    long getSize();
    
    String getRepositoryId();

}
