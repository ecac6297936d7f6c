/*
 * Implements the Index contract against a remote Elasticsearch index reached through a JAX-RS
 * WebTarget. Bulk indexing text is posted to the index's _bulk endpoint. Head commits are kept as
 * last_index documents, one per system, directory and ref, and are read back by a keyword search.
 * The create factory only builds the target and sends no request. The index, with its analyzers
 * and strict mappings, is created from getHeadCommitIds when the head-commit search answers 404.
 * Error flags are not tracked here but forwarded to a parent index set after construction.
 */
package com.galroto.codesearch.indexing.elastic;

import com.galroto.codesearch.indexing.Index;
import com.galroto.codesearch.indexing.IndexingException;
import com.galroto.codesearch.indexing.elastic.resources.BulkResource;
import com.galroto.codesearch.indexing.elastic.resources.IndexResource.PutRequestEntity;
import com.galroto.codesearch.indexing.elastic.resources.RepositoryDocument;
import com.galroto.codesearch.indexing.elastic.resources.RepositoryDocumentResource;
import com.galroto.codesearch.util.ResponseCloser;
import com.galroto.codesearch.util.RestUtil;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class ElasticRemoteIndex implements Index {
    private final static Logger logger = Logger.getLogger(ElasticRemoteIndex.class.getName());
    /**
     * Type under which head-commit documents are mapped, stored and searched; TYPE_FILE names the
     * mapping for indexed source files.
     */
    public static final String TYPE_REPOSITORY = "last_index";
    public static final String TYPE_FILE = "file";
    private final String name;
    private final WebTarget indexTarget;
    private final ExecutorService executor;
    /**
     * Target of setErrors; stays null until setParentIndex is called.
     */
    private Index parentIndex;
    /**
     * Shard and replica counts are kept only for the lazy index creation in getHeadCommitIds.
     */
    private int numShards;
    private int numReplicas;

    public ElasticRemoteIndex(String name, WebTarget indexTarget, int numShards,
                              int numReplicas, ExecutorService executor) {
        this.name = name;
        this.indexTarget = indexTarget;
        this.executor = executor;
        this.numShards = numShards;
        this.numReplicas = numReplicas;
    }

    /**
     * Text field analyzed by the "default" analyzer defined in createIndexIfNotExistingYet;
     * termVevtor is the term vector setting, "with_positions_offsets" when fast vector
     * highlighting is on, otherwise "no".
     */
    private static PutRequestEntity.Field textField(boolean isStored, String termVevtor) {
        return new PutRequestEntity.StringField(isStored, true, "default", termVevtor);
    }

    private static PutRequestEntity.Field keywordField(boolean isStored) {
        return new PutRequestEntity.Field("keyword", isStored);
    }

    /**
     * Sends one PUT carrying shard and replica settings, the analysis chain and strict mappings
     * for both document types. A 400 answer is accepted, so the call does not fail when the index
     * exists.
     */
    private static void createIndexIfNotExistingYet(WebTarget indexTarget, int numberOfShards, int numberOfReplicas, boolean enableFastVectorHighlighting)
            throws IndexCreationFailedException {
        String termVevtor = enableFastVectorHighlighting ? "with_positions_offsets" : "no";
        boolean isStored = false;
        // Negative replica counts are clamped, so -1 becomes 0; the shard count is passed through
        // unchanged.
        if (numberOfReplicas < 0) {
            numberOfReplicas = 0;
        }

        // With "strict" dynamic mapping, Elasticsearch rejects documents that carry fields not
        // listed in the type.
        PutRequestEntity.Type fileType = new PutRequestEntity.Type("strict");

        fileType.getProperties().put("repository", keywordField(isStored));
        fileType.getProperties().put("projectId", keywordField(isStored));
        fileType.getProperties().put("repositoryId", keywordField(isStored));
        fileType.getProperties().put("ref", keywordField(isStored));
        fileType.getProperties().put("path", new PutRequestEntity.PathField(isStored));
        fileType.getProperties().put("extension", keywordField(isStored));
        fileType.getProperties().put("size", new PutRequestEntity.Field("long", isStored));
        fileType.getProperties().put("sha", keywordField(isStored));
        fileType.getProperties().put("content", textField(isStored, termVevtor));

        PutRequestEntity.Type repoType = new PutRequestEntity.Type("strict");

        repoType.getProperties().put("repository", keywordField(isStored));
        repoType.getProperties().put("repositoryId", keywordField(isStored));
        repoType.getProperties().put("ref", keywordField(isStored));
        repoType.getProperties().put("sha", keywordField(isStored));

        // Keys here are the names referenced in the analyzers' filter arrays below, so renaming
        // one requires renaming its reference.
        Map<String, PutRequestEntity.Settings.Analysis.Filter> filters = new HashMap<>();
        filters.put("camel_filter", new PutRequestEntity.Settings.Analysis.CamelFilter("word_delimiter", false, true, false, false));
        filters.put("reasonable_length_filter", new PutRequestEntity.Settings.Analysis.LengthFilter(2, 255));
        filters.put("code_stop", new PutRequestEntity.Settings.Analysis.StopFilter());

        HashMap<String, PutRequestEntity.Settings.Analysis.Tokenizer> tokenizers = new HashMap<>();
        // Splits on runs of characters that are neither letters, digits nor underscore, so
        // "fooBar.baz(x)" yields fooBar, baz and x.
        tokenizers.put("nonword_pattern", new PutRequestEntity.Settings.Analysis.PatternTokenizer("([^\\p{L}\\d_]+)"));
        tokenizers.put("path_tokenizer", new PutRequestEntity.Settings.Analysis.PathTokenizer());
        tokenizers.put("reverse_path_tokenizer", new PutRequestEntity.Settings.Analysis.PathTokenizer(true));

        Map<String, PutRequestEntity.Settings.Analysis.Analyzer> analyzers = new HashMap<>();
        // Index-time analyzer: tokens from nonword_pattern pass through the filters in array
        // order, so the length filter runs before camel splitting, lowercasing, folding and stop
        // words.
        analyzers.put("default", new PutRequestEntity.Settings.Analysis.CamelAnalyzer("nonword_pattern", new String[]{"reasonable_length_filter", "camel_filter", "lowercase", "asciifolding", "code_stop"}));
        // Search-time analyzer uses the same split pattern but none of the filters above.
        analyzers.put("default_search", new PutRequestEntity.Settings.Analysis.PatternAnalyzer("([^\\p{L}\\d_]+)"));
        analyzers.put("path", new PutRequestEntity.Settings.Analysis.PathAnalyzer("path_tokenizer", new String[]{"lowercase", "asciifolding"}));
        analyzers.put("reverse_path", new PutRequestEntity.Settings.Analysis.PathAnalyzer("reverse_path_tokenizer", new String[]{"lowercase", "asciifolding"}));

        PutRequestEntity.Settings.Analysis analysis = new PutRequestEntity.Settings.Analysis(analyzers, tokenizers, filters);

        PutRequestEntity request = new PutRequestEntity(new PutRequestEntity.Settings(numberOfShards, numberOfReplicas, analysis));

        request.getMappings().put(TYPE_FILE, fileType);
        request.getMappings().put(TYPE_REPOSITORY, repoType);

        // The response is closed by the ResponseCloser in the try-with-resources; the body is read
        // inside it so the error message can include it.
        Response response = indexTarget.request(MediaType.APPLICATION_JSON).put(Entity.json(request));
        try (ResponseCloser closer = new ResponseCloser(response)) {
            // 400 is accepted: the index may already exist
            if (response.getStatus() != 200 && response.getStatus() != 400) {
                String body = response.readEntity(String.class);
                throw new IndexCreationFailedException("Failed to create index " + response.getStatus() + '\n' + body);
            }
        }
    }

    public static ElasticRemoteIndex create(String name, URI elasticBaseUrl, int numberOfShards, int numberOfReplicas, ExecutorService executor)
            throws IndexCreationFailedException {
        // Target URI is the base URL with the index name appended as a path segment; no request is
        // sent.
        WebTarget indexTarget = RestUtil.getWebTarget(elasticBaseUrl).path(name);

        return new ElasticRemoteIndex(name, indexTarget, numberOfShards, numberOfReplicas, executor);
    }

    @Override
    public BulkResource.ResponseEntity apply(String routing, String bulkActions) {
        // Posts the bulk action text as plain text to <index>/_bulk?routing=…; per-item results
        // come back in the entity, and a non-2xx status surfaces as the JAX-RS
        // WebApplicationException.
        return indexTarget.queryParam("routing", routing).path("_bulk").request(MediaType.APPLICATION_JSON).post(Entity.text(bulkActions), BulkResource.ResponseEntity.class);
    }

    @Override
    public boolean delete() throws IndexingException {
        // Maps 200 to true and 404 to false; any other status throws IndexDeletionFailedException.
        Response response = indexTarget.request().delete();
        try (ResponseCloser closer = new ResponseCloser(response)) {
            switch (response.getStatus()) {
                case 200:
                    return true;
                case 404:
                    // index does not exist
                    return false;
                default:
                    throw new IndexDeletionFailedException("Server returned " + response.getStatus());
            }
        }
    }

    private <TGetDocumentEntity> TGetDocumentEntity getDocument(String routing, String type, String id, Class<?> entityClass) throws IndexingException {
        try {
            return (TGetDocumentEntity) indexTarget.queryParam("routing", routing).path(type).path(id).request(MediaType.APPLICATION_JSON).get(entityClass);
        } catch (WebApplicationException x) {
            throw new IndexingException("Failed to retrieve document " + id, x);
        }
    }

    @Override
    public Map<String, String> getHeadCommitIds(String routing, String systemId, String repositoryDirectory) throws IndexingException {
        Map<String, String> commitIds = new HashMap<>();
        try {
            RepositoryDocumentResource.ResponseEntity result = indexTarget.queryParam("routing", routing).path(TYPE_REPOSITORY).path("_search")
                    .queryParam("q", "repository:\"" + (systemId + '_' + repositoryDirectory).replace("\\", "\\\\").replace("\"", "\\\"") + '"')
                    .queryParam("analyzer", "keyword")
                    .queryParam("size", "10000")
                    .request(MediaType.APPLICATION_JSON)
                    .get(RepositoryDocumentResource.ResponseEntity.class);
            for (RepositoryDocumentResource.ResponseEntity.Hits.Hit hit : result.getHits().getHits()) {
                RepositoryDocument rd = hit.getSource();
                commitIds.put(rd.getRef(), rd.getSha());
            }
        } catch (WebApplicationException e) {
            // Only a 404, meaning the index is absent, falls through to creation; a missing
            // response or any other status is rethrown.
            if (e.getResponse() == null || e.getResponse().getStatus() != 404) {
                throw new IndexingException("Failed to retrieve head commits", e);
            }
            // in case this is an initial create request...
            createIndexIfNotExistingYet(indexTarget, numShards, numReplicas, true);
        }
        return commitIds;
    }

    private String getRepositoryDocumentId(String systemId, String repositoryDirectory, String ref) {
        // Joins the parts with "|||", so ("s", "repo", "main") gives "s|||repo|||main"; one
        // document per system, directory and ref, so storing again replaces it.
        return systemId + "|||" + repositoryDirectory + "|||" + ref;
    }

    @Override
    public void storeHeadCommitId(String routing, String systemId, String repositoryDirectory, String repoId, String ref, String commitId) throws IndexingException {
        // The repository value matches the search term built in getHeadCommitIds.
        RepositoryDocument repositoryDocument = new RepositoryDocument(
                systemId + '_' + repositoryDirectory,
                repoId,
                ref,
                commitId);
        // Passing true encodes slashes, so a ref like refs/heads/main stays a single path segment
        // of the document id.
        WebTarget target = indexTarget.queryParam("routing", routing).path(TYPE_REPOSITORY).path("{id}").resolveTemplate("id", getRepositoryDocumentId(systemId, repositoryDirectory, ref), true);
        Response response = target.request(MediaType.APPLICATION_JSON).put(Entity.json(repositoryDocument));
        try (ResponseCloser closer = new ResponseCloser(response)) {
            // 201 means the document was created, 200 that an existing one was replaced; both
            // count as success.
            if (response.getStatus() != 200 && response.getStatus() != 201) {
                String body = response.readEntity(String.class);
                throw new IndexingException("Failed to save meta data " + response.getStatus() + '\n' + body);
            }
        }
    }

    @Override
    public void close() throws Exception {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasErrors() {
        // This index records no errors itself; setErrors forwards them to the parent.
        return false;
    }

    @Override
    public void setErrors(boolean errors) {
        // Requires setParentIndex to have been called first.
        parentIndex.setErrors(errors);
    }

    public void setParentIndex(Index parentIndex) {
        this.parentIndex = parentIndex;
    }
}
