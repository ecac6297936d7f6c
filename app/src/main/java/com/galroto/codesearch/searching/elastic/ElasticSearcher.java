/*
 * Runs searches over HTTP against an Elasticsearch server through a JAX-RS target built once and
 * shared by every call. Each method derives a new target by appending the index, an optional type
 * and an endpoint path. It then posts a JSON request entity and maps the reply into
 * ElasticSearchResult, or returns the raw scrollable response. Blank queries are answered locally
 * with an empty result. getDocuments opens a five-minute scroll over a repository,
 * getScrolledDocuments pages through it, and clearSearchContext deletes it.
 * WebApplicationException failures are rethrown as SearchException.
 */
package com.galroto.codesearch.searching.elastic;

import com.galroto.codesearch.searching.SearchException;
import com.galroto.codesearch.searching.SearchResult;
import com.galroto.codesearch.searching.Searcher;
import com.galroto.codesearch.searching.elastic.resources.SearchResource;
import com.galroto.codesearch.util.ResponseCloser;
import com.galroto.codesearch.util.RestUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;

public class ElasticSearcher implements Searcher {

	private static final Logger logger = Logger.getLogger(ElasticSearcher.class.getName());

	/**
	 * WebTarget.path returns a new target, so appending segments per call never changes this
	 * shared base.
	 */
	private final WebTarget searchTarget;

	public ElasticSearcher(URI elasticBaseUri) {
		this.searchTarget = RestUtil.getWebTarget(elasticBaseUri);
	}

	/**
	 * True when no request should be sent: the query is null or only whitespace, or a non-null
	 * queryField comes with null or empty values. For example, userQuery "  " trims to length 0; a
	 * null queryField with null values does not count.
	 */
	private boolean isEmptyResult(String userQuery, String queryField, List<String> queryValues) {
		return userQuery == null ||
				userQuery.trim().length() == 0 ||
				queryField != null && (queryValues == null || queryValues.isEmpty());
	}

	@Override
	public SearchResult search(String index,
							   String type,
							   String userQuery,
							   String queryField,
							   List<String> queryValues,
							   int fragmentSize,
							   int fragmentsCount,
							   List<String> routing) throws SearchException {
		return search(index, type, userQuery, queryField, queryValues, null, null,
				fragmentSize, fragmentsCount, routing);
	}

	@Override
	public SearchResult search(String index,
							   String type,
							   String userQuery,
							   String queryField,
							   List<String> queryValues,
							   String[] includeExtensions,
							   String[] excludeExtensions,
							   int fragmentSize,
							   int fragmentsCount,
							   List<String> routing) throws SearchException {

		// This runs before checkIndex, so a blank query returns an empty result even when index is
		// null.
		if (isEmptyResult(userQuery, queryField, queryValues)) {
			return new ElasticSearchResult();
		}

		WebTarget target = searchTarget;
		// Builds base/index[/type]/_search; checkIndex throws SearchException for a null or empty
		// index.
		target = target.path(checkIndex(index));

		if (type != null) {
			target = target.path(type);
		}

		target = target.path("_search");

		try {
			final List<String> queryFields = new ArrayList<>();
			// The ranked query and the highlight query both match the user text against content
			// and reverse_path.
			queryFields.add("content");
			queryFields.add("reverse_path");

			Map<String, String> sort = new HashMap<>();
			sort.put("_score", "desc");

			final int pageNum = 0;
			// fragmentsCount sets how many hits are requested, not excerpts per hit: 25 asks for
			// 25 hits, while 0 or a negative value asks for up to 10000.
			final int pageSize = fragmentsCount > 0 ? fragmentsCount : 10000;

			SearchResource.Highlight hl = null;

			// A negative fragmentSize leaves hl null and so turns highlighting off; the highlight
			// query carries no field filter, so excerpts follow the user text alone.
			if (fragmentSize >= 0) {
				Map<String, SearchResource.HighlightSettings> highlightFields = new HashMap<>();
				highlightFields.put("content", new SearchResource.HighlightSettings(
						SearchResource.RequestEntity.Query.create(userQuery, queryFields, null, null, null),
						"\n",
						1000,
						300,
						fragmentSize));
				hl = new SearchResource.Highlight(highlightFields, false, "html");
			}

			// Only the main query applies the field filter and the extension lists; results are
			// sorted by score, highest first.
			final SearchResource.RequestEntity request = new SearchResource.InitialRequestEntity(
					pageNum, pageSize,
					SearchResource.RequestEntity.Query.create(userQuery, queryFields, queryField, queryValues, null, includeExtensions, excludeExtensions),
					sort, hl);

			// Routing limits the search to the shards that those routing values map to.
			target = addRouting(target, routing);

			// Asking for a typed entity makes the client throw WebApplicationException on an error
			// status, and the catch below turns it into SearchException.
			return new ElasticSearchResult(target.request("application/json")
				.post(Entity.json(request), SearchResource.ResponseEntity.class).getHits());
		} catch (WebApplicationException x) {
			throw new SearchException("Search failed", x);
		}
	}

	/**
	 * Null or empty routing adds nothing; ["a","b"] becomes routing=a,b.
	 */
	private WebTarget addRouting(WebTarget target, List<String> routing) {
		if (routing != null && routing.size() > 0) {
			target = target.queryParam("routing", String.join(",", routing));
		}
		return target;
	}

	private static String checkIndex(String index) throws SearchException {
		if (index == null || index.length() == 0) {
			throw new SearchException("Index is required");
		}

		return index;
	}

	@Override
	public SearchResult getHighlights(String index,
			List<String> ids,
			String userQuery,
			String queryField,
			List<String> queryValues,
			String[] includeExtensions,
			String[] excludeExtensions,
			int fragmentSize,
			List<String> routing) throws SearchException {

		if (isEmptyResult(userQuery, queryField, queryValues)) {
			return new ElasticSearchResult();
		}

		WebTarget target = searchTarget;
		// No type segment here, unlike search, so the request is not narrowed by type.
		target = target.path(checkIndex(index));
		target = target.path("_search");

		try {
			final List<String> queryFields = new ArrayList<>();
			queryFields.add("content");

			final int pageNum = 0;
			final int pageSize = 10000;

			Map<String, SearchResource.HighlightSettings> highlightFields = new HashMap<>();
			// fragmentSize is not checked here, so unlike in search a negative value does not turn
			// highlighting off.
			highlightFields.put("content", new SearchResource.HighlightSettings(
					SearchResource.RequestEntity.Query.create(userQuery, queryFields, null, null, null),
					"\n",
					1000,
					300,
					fragmentSize));

			// The document query has no user text: it selects the given ids under the field and
			// extension filters. The user query appears only in the highlight, so it shapes the
			// excerpts but not which documents return.
			final SearchResource.RequestEntity request = new SearchResource.DocsRequestEntity(
					pageNum, pageSize,
					SearchResource.RequestEntity.Query.create(null, null, queryField, queryValues, ids, includeExtensions, excludeExtensions),
					new SearchResource.Highlight(highlightFields, true, "html"));

			target = addRouting(target, routing);

			return new ElasticSearchResult(target.request("application/json")
					.post(Entity.json(request), SearchResource.ResponseEntity.class).getHits());
		} catch (WebApplicationException x) {
			throw new SearchException("Search failed", x);
		}
	}
	
	@Override
	public SearchResource.ScrollableResponseEntity getDocuments(String index, String repositoryId, String ref) throws SearchException {
	    // Null, or any id not starting with reps, throws IllegalArgumentException before any
	    // request, even ahead of the index check.
	    if (repositoryId != null && repositoryId.startsWith("reps")) {
	        try {
    	        WebTarget target = searchTarget;
    	        // Routing by the repository id sends the search only to the shard it routes to;
    	        // scroll=5m keeps the server-side cursor alive between page fetches.
    	        target = target.path(checkIndex(index))
    	                .path(TYPE_FILE)
    	                .path("_search")
    	                .queryParam("routing", repositoryId)
    	                .queryParam("scroll", "5m");
    	        
    	        Map<String, String> sort = new HashMap<>();
    	        // Sorting on _doc skips scoring, the usual order for scrolling through every
    	        // match.
    	        sort.put("_doc", "asc");
    	        
                final int pageNum = 0;
                final int pageSize = 10000;

                // Matches the given repositoryId; a non-null ref is appended to the same bool
                // filter list, so a document must match both.
                SearchResource.RequestEntity.Query query = SearchResource.RequestEntity.Query.create(null, null, "repositoryId", Arrays.asList(repositoryId), null);
                
                if (ref != null) {
                    Map<String, List<String>> f = new HashMap<>();
                    f.put("ref", Arrays.asList(ref));
                    SearchResource.RequestEntity.Query.Bool.Filter refFilter = new SearchResource.RequestEntity.Query.Bool.TermFilter(f);
                    query.getBool().getFilter().add(refFilter);
                }
                
                // Returns the raw first page of up to 10000 documents; later pages come from
                // getScrolledDocuments.
                final SearchResource.RequestEntity request = new SearchResource.DeleteDocsRequestEntity(pageNum, pageSize, query, sort);
                
                SearchResource.ScrollableResponseEntity response = 
                        target.request("application/json")
                             .post(Entity.json(request), SearchResource.ScrollableResponseEntity.class);
                
                return response;
	        } catch (WebApplicationException x) {
	            throw new SearchException("Search failed", x);
	        }
	    } else {
	        throw new IllegalArgumentException("repoId is required: " + repositoryId);
	    }
	}
	
	@Override
	public SearchResource.ScrollableResponseEntity getScrolledDocuments(String scrollId) throws SearchException {
	    // A null id throws IllegalArgumentException, not SearchException.
	    if (scrollId == null) {
	        throw new IllegalArgumentException("scrollId is required");
	    }
	    
	    try {
            // The scroll endpoint sits at the server root, not under an index; sending scroll=5m
            // again renews the context's keep-alive.
            WebTarget target = searchTarget
                    .path("_search")
                    .path("scroll")
                    .queryParam("scroll_id", scrollId)
                    .queryParam("scroll", "5m");
            
            return target.request("application/json")
                         .get(SearchResource.ScrollableResponseEntity.class);
	    } catch (WebApplicationException x) {
	        throw new SearchException("Search failed", x);
	    }
	}
	
	@Override
	public void clearSearchContext(Collection<String> scrollIds) throws SearchException {
	    // Null or empty input sends nothing; several ids are cleared by one DELETE as a
	    // comma-joined list.
	    if (scrollIds != null && scrollIds.size() > 0) {
    	    try {
        	    WebTarget target = searchTarget
        	            .path("_search").path("scroll")
        	            .queryParam("scroll_id", String.join(",", scrollIds));

        	    // only closes the response of the delete request
        	    try (ResponseCloser closer = new ResponseCloser(target.request("application/json").delete())) {
        	    }
    	    } catch (WebApplicationException x) {
    	        throw new SearchException("Search failed", x);
    	    }
	    }
	}

}
