/*
 * Declares the search operations the app runs against an index. The two search methods rank
 * matches for a user query, optionally narrowed by a field filter and by file extensions, while
 * getHighlights re-runs the query over given document ids to get excerpts. Listing a repository is
 * a sequence of calls: getDocuments opens a scroll, getScrolledDocuments fetches each later page
 * by scroll id, and clearSearchContext releases the scroll ids once the caller is done.
 */
package com.galroto.codesearch.searching;

import com.galroto.codesearch.searching.elastic.resources.SearchResource;

import java.util.Collection;
import java.util.List;

public interface Searcher {

    /**
     * Document type of indexed files; ElasticSearcher uses it as the path segment when listing a
     * repository's documents.
     */
    static final String TYPE_FILE = "file";
    
    /**
     * The implementation here delegates to the overload below with both extension lists null.
     */
    SearchResult search(
            String index,
            String type,
            String userQuery,
            String queryField,
            List<String> queryValues,
            int fragmentSize,
            int fragmentsCount,
            List<String> routing) throws SearchException;

    SearchResult search(
            String index,
            String type,
            String userQuery,
            String queryField,
            List<String> queryValues,
            String[] includeExtensions,
            String[] excludeExtensions,
            int fragmentSize,
            int fragmentsCount,
            List<String> routing) throws SearchException;
    
    SearchResult getHighlights(
            String index,
            List<String> ids,
            String userQuery,
            String queryField,
            List<String> queryValues,
            String[] includeExtensions,
            String[] excludeExtensions,
            int fragmentSize,
            List<String> routing) throws SearchException;
    
    SearchResource.ScrollableResponseEntity getDocuments(String index, String repositoryId, String ref) throws SearchException;
    
    SearchResource.ScrollableResponseEntity getScrolledDocuments(String scrollId) throws SearchException;
    
    void clearSearchContext(Collection<String> scrollIds) throws SearchException;
    
}
