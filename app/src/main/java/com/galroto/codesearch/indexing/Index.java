package com.galroto.codesearch.indexing;

import com.galroto.codesearch.indexing.elastic.resources.BulkResource;

import java.util.Map;

/**
 * An <code>Index</code> represents a target onto which changes can be
 * applied.
 */
public interface Index extends AutoCloseable {
    String getName();

    /**
     * Atomically apply changes represented in a string in
     * ElasticSearch bulk request format
     *
     * @return an object representing the product returned from the server.
     */
    BulkResource.ResponseEntity apply(String routing, String changes);

    /**
     * Removes the whole index from the server.
     */
    boolean delete() throws IndexingException;

    /**
     * routing must match the value used by storeHeadCommitId, or the lookup is sent to a different
     * shard.
     */
    Map<String, String> getHeadCommitIds(String routing, String systemId, String repositoryDirectory) throws IndexingException;

    void storeHeadCommitId(String routing, String systemId, String repositoryDirectory, String repoId, String ref, String commitId) throws IndexingException;

    /**
     * hasErrors and setErrors need not share state. A wrapper may forward only the setter.
     */
    boolean hasErrors();

    void setErrors(boolean value);
}
