/*
 * Deletes one repository's data, optionally limited to one branch, from an Elasticsearch index
 * over REST. deleteDocuments pages through the repository's file documents with the searcher,
 * first the initial result page and then scroll pages, and removes each page with one bulk request
 * routed by the repository ID. It then clears the scroll contexts it opened and finally deletes
 * the matching head commit records one by one. The searcher and the web target are both built from
 * the single API URI given to the constructor.
 */
package com.galroto.codesearch;

import com.galroto.codesearch.indexing.elastic.resources.BulkResource;
import com.galroto.codesearch.indexing.elastic.resources.RepositoryDocumentResource;
import com.galroto.codesearch.searching.SearchException;
import com.galroto.codesearch.searching.Searcher;
import com.galroto.codesearch.searching.elastic.ElasticSearcher;
import com.galroto.codesearch.searching.elastic.resources.SearchResource;
import com.galroto.codesearch.util.ResponseCloser;
import com.galroto.codesearch.util.RestUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

public class IndexMaintenance {

    /**
     * Document type holding per-repository head commit records, searched and deleted in
     * deleteHeadCommitIds.
     */
    private static final String TYPE_REPOSITORY = "last_index";

    /**
     * Document type of indexed file documents, the target of the bulk deletes.
     */
    private static final String TYPE_FILE = "file";

    private static final String ACTION_DELETE = "delete";

    private Searcher searcher;

    private WebTarget elasticTarget;

    /**
     * code search index API URI
     */
    public IndexMaintenance(String apiUri) throws SearchException {
        // A null or malformed URI fails construction with SearchException, so a built instance
        // always has both a searcher and a target.
        if (apiUri != null) {
            try {
                URI uri = new URI(apiUri);
                this.searcher = new ElasticSearcher(uri);
                this.elasticTarget = RestUtil.getWebTarget(uri);
            } catch (URISyntaxException e) {
                throw new SearchException("Code search index API URI not configured correctly: " + apiUri);
            }
        } else {
            throw new SearchException("Codesearch index API URI is not configured.");
        }
    }

    /**
     * Removes the latest commit IDs for a repository (all of them, or only those of the given branch) from the
     * Elastic Search index.
     */
    private void deleteHeadCommitIds(String index, String repoId, String branch) throws SearchException {
        // Rejects a null ID, or one that does not start with "reps", before any request is sent.
        if (repoId == null || !repoId.startsWith("reps")) {
            throw new IllegalArgumentException("repoId is required: " + repoId);
        }
        try {
            // Every request passes the repository ID as routing, so it goes to the shard holding
            // that repository's documents.
            WebTarget target = elasticTarget.queryParam("routing", repoId)
                    .path(checkIndex(index)).path(TYPE_REPOSITORY);
            // The keyword analyzer keeps the repository ID as one term in the query string search,
            // and at most 10000 records come back from this single request.
            RepositoryDocumentResource.ResponseEntity result = target.path("_search")
                    .queryParam("q", "repositoryId:" + repoId)
                    .queryParam("analyzer", "keyword")
                    .queryParam("size", "10000")
                    .request(MediaType.APPLICATION_JSON)
                    .get(RepositoryDocumentResource.ResponseEntity.class);
            for (RepositoryDocumentResource.ResponseEntity.Hits.Hit hit : result.getHits().getHits()) {
                // A null branch deletes every record found; otherwise only records whose source
                // ref equals the branch exactly are deleted.
                if (branch == null || branch.equals(hit.getSource().getRef())) {
                    target = elasticTarget.queryParam("routing", repoId)
                            .path(index).path(TYPE_REPOSITORY).path(hit.getId());
                    // The empty try block exists only so the delete response is closed.
                    try (ResponseCloser closer = new ResponseCloser(target.request(MediaType.APPLICATION_JSON).delete())) {
                    }
                }
            }
        } catch (WebApplicationException x) {
            throw new SearchException("Search failed", x);
        }
    }

    public void deleteDocuments(String index, String repoId, String branch) throws SearchException {
        // The first page also opens a scroll context, and its ID is collected so the context can
        // be cleared at the end.
        SearchResource.ScrollableResponseEntity response = searcher.getDocuments(index, repoId, branch);
        SearchResource.ResponseEntity.Hits.Hit[] hits = response.getHits().getHits();
        if (hits.length > 0) {
            bulkDeleteHits(checkIndex(index), repoId, hits);
        }
        String scrollId = response.getScrollId();
        if (scrollId != null) {
            Set<String> scrollIds = new HashSet<>();
            scrollIds.add(scrollId);
            // Stops on the first empty page or when no scroll ID is returned; scrollId is
            // refreshed only from non-empty pages, and duplicate IDs collapse in the set.
            while (scrollId != null && hits.length > 0) {
                response = searcher.getScrolledDocuments(scrollId);
                hits = response.getHits().getHits();
                if (hits.length > 0) {
                    bulkDeleteHits(index, repoId, hits);
                    scrollId = response.getScrollId();
                }
                if (scrollId != null) {
                    scrollIds.add(scrollId);
                }
            }
            searcher.clearSearchContext(scrollIds);
        }
        // Head commit records are removed last, after all file documents of the repository or
        // branch.
        deleteHeadCommitIds(index, repoId, branch);
    }

    private void bulkDeleteHits(String index, String repoId, SearchResource.ResponseEntity.Hits.Hit[] hits) {
        List<String> ids = new ArrayList<>();
        for (SearchResource.ResponseEntity.Hits.Hit hit : hits) {
            ids.add(hit.getId());
        }
        // Index and type come from the URL path, so each action line needs only the document ID;
        // the parsed bulk response is not inspected.
        elasticTarget.queryParam("routing", repoId)
                .path(index).path(TYPE_FILE).path("_bulk")
                .request(MediaType.APPLICATION_JSON)
                .post(Entity.text(bulkDeleteEntity(ids)), BulkResource.ResponseEntity.class);

    }

    /**
     * Builds newline-delimited bulk actions, one per id: for ids a and b the body is {"delete":
     * {"_id": "a"}} and then {"delete": {"_id": "b"}}, each line ending in a newline, which the
     * bulk API needs after the last line too. An empty list yields an empty string.
     */
    private String bulkDeleteEntity(List<String> ids) {
        StringBuilder sb = new StringBuilder(4096);
        for (String id : ids) {
            sb.append("{\"");
            sb.append(ACTION_DELETE);
            sb.append("\": {\"_id\": \"");
            sb.append(id);
            sb.append("\"}}\n");
        }
        return sb.toString();
    }

    /**
     * A null or empty index name fails with SearchException; otherwise the name is returned
     * unchanged, so the check can be used inline when building a path.
     */
    private static String checkIndex(String index) throws SearchException {
        if (index == null || index.length() == 0) {
            throw new SearchException("Index is required");
        }
        return index;
    }
}
