package com.galroto.codesearch.indexing;

import java.util.Collection;

/**
 * An <code>IndexManager</code> provides access to the set of
 * repository indexes maintained by ElasticSearch. <code>Index</code> instances
 * can be looked up by name, and are created on demand.
 */
public interface IndexManager extends AutoCloseable {
    /**
     * Returns only indexes opened through openIndex so far.
     */
    Collection<Index> getOpenIndexes();

    /**
     * Returns per-index counters for the open indexes.
     */
    Collection<IndexStatistics> getOpenIndexStatistics();

    /**
     * Open an index by name. If no index with the given name exists, it is
     * dynamically created. This method is guaranteed to always return the
     * same <code>Index</code> object for any given name, and to be thread-safe.
     */
    Index openIndex(String name) throws IndexingException;
}
