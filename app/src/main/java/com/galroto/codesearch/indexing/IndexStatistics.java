/*
 * Read-only counters and an idle flag that an index exposes about the changes applied to it.
 */
package com.galroto.codesearch.indexing;

/**
 * Statistics for a particular index.
 */
public interface IndexStatistics {
    boolean hasRecentlyBeenIdle();
    int getRecentChangesApplied();
    int getRecentChangesFailed();
    int getTotalChangesPending();
    int getTotalChangesApplied();
    int getTotalChangesFailed();
}
