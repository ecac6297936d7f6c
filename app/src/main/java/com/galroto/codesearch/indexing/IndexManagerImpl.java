/*
 * Keeps one statistics-tracking wrapper per index name, creating the underlying remote index on
 * first request and returning the cached wrapper afterwards. Creation and lookup run under a
 * private lock object, and each new wrapper is stored in both the index map and the statistics
 * map. Once close has run, the closed flag makes getOpenIndexes and openIndex throw
 * IllegalStateException.
 */
package com.galroto.codesearch.indexing;

import com.galroto.codesearch.indexing.elastic.ElasticRemoteIndex;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

/**
 * <code>IndexManagerImpl</code> opens indexes on demand and caches them by
 * name.
 */
public class IndexManagerImpl implements IndexManager {
    private final URI elasticBaseUri;
    private final int numShards;
    private final int numReplicas;
    /**
     * Private class whose single instance serves only as the monitor guarding the maps.
     */
    private static class IndexManagerLock {}
    private final IndexManagerLock indexLock = new IndexManagerLock();
    private final HashMap<String, Index> openIndexes = new HashMap<>();
    private final HashMap<String, IndexStatistics> openIndexStatistics = new HashMap<>();
    private final ExecutorService executor;
    private boolean closed = false;

    public IndexManagerImpl(String apiUri, int numShards, int numReplicas, ExecutorService executor) throws URISyntaxException {
        this.elasticBaseUri = new URI(apiUri);
        this.numShards = numShards;
        this.numReplicas = numReplicas;
        this.executor = executor;
    }

    @Override
    public Collection<Index> getOpenIndexes() {
        if (closed) {
            throw new IllegalStateException();
        }
        // Returns a copy taken under the lock, so later opens do not appear in it.
        synchronized (indexLock) {
            return new ArrayList<>(openIndexes.values());
        }
    }

    @Override
    public Index openIndex(String name) throws IndexingException {
        if (closed) {
            throw new IllegalStateException();
        }
        synchronized (indexLock) {
            Index index = openIndexes.get(name);
            if (index == null) {
                // The shard count, replica count and executor given to the constructor are passed
                // to every index created here.
                ElasticRemoteIndex elasticRemoteIndex = ElasticRemoteIndex.create(name, elasticBaseUri, numShards, numReplicas, executor);
                index = new StatisticsTrackingIndex(elasticRemoteIndex);
                // The remote index receives its wrapper as parent, so the two refer to each other.
                elasticRemoteIndex.setParentIndex(index);
                openIndexes.put(name, index);
                // The cast holds because index was just built as a StatisticsTrackingIndex, which
                // implements IndexStatistics.
                openIndexStatistics.put(name, (StatisticsTrackingIndex) index);
            }
            return index;
        }
    }

    @Override
    public Collection<IndexStatistics> getOpenIndexStatistics() {
        return openIndexStatistics.values();
    }

    @Override
    public void close() throws Exception {
        closed = true;
        // Closes each cached index; the maps keep their entries.
        for (Index index : openIndexes.values()) {
            index.close();
        }
    }
}
