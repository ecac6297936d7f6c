/*
 * Wraps an index and forwards name, commit ID, apply and delete calls to it, while counting the
 * bulk changes it applies as pending, completed and failed. The totals only grow. A daemon timer
 * resets the recent counters whenever the index has been idle, meaning no change is pending and
 * none was enqueued within the idle interval. delete and close stop that timer.
 */
package com.galroto.codesearch.indexing;

import com.galroto.codesearch.indexing.elastic.resources.BulkResource;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class StatisticsTrackingIndex implements Index, IndexStatistics {
    /**
     * Minimum interval (in milliseconds) that must elapse without a new
     * task being enqueued before the index is considered (recently) idle.
     */
    public static final int DEFAULT_IDLE_INTERVAL = 60000;

    /**
     * The timer period is fixed at construction from this value, so a later setIdleInterval call
     * changes only the threshold used by hasRecentlyBeenIdle.
     */
    private int idleInterval = DEFAULT_IDLE_INTERVAL;

    private final Index index;
    private Index parentIndex;

    /**
     * Wall-clock milliseconds of the latest apply call, zero until the first one, so a new index
     * counts as idle once nothing is pending.
     */
    private long lastChangeEnqueTime = 0;
    private final AtomicInteger recentChangesCompleted = new AtomicInteger(0);
    private final AtomicInteger recentChangesFailed = new AtomicInteger(0);
    private final AtomicInteger totalChangesCompleted = new AtomicInteger(0);
    private final AtomicInteger totalChangesFailed = new AtomicInteger(0);
    private final AtomicInteger totalChangesPending = new AtomicInteger(0);
    private final Timer resetRecentCountersTimer;

    public StatisticsTrackingIndex(Index index) {
        this.index = index;
        // The daemon timer thread does not keep the JVM alive; its first run and its period both
        // equal the idle interval, 60000 ms by default.
        resetRecentCountersTimer = new Timer(true);
        resetRecentCountersTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Recent counters are zeroed only on a tick that finds the index idle, so they
                // keep counting while changes keep arriving.
                if (StatisticsTrackingIndex.this.hasRecentlyBeenIdle()) {
                    recentChangesCompleted.set(0);
                    recentChangesFailed.set(0);
                }
            }
        }, idleInterval, idleInterval);
    }

    public int getIdleInterval() {
        return idleInterval;
    }

    public void setIdleInterval(int idleInterval) {
        this.idleInterval = idleInterval;
    }

    @Override
    public boolean hasRecentlyBeenIdle() {
        // Example: with an interval of 60000 and the last enqueue at 1,000,000 ms, at 1,070,000
        // the cutoff is 1,010,000, which is later, so the index is idle if nothing is pending; at
        // 1,050,000 it is not.
        return totalChangesPending.get() == 0 && lastChangeEnqueTime < System.currentTimeMillis() - idleInterval;
    }

    @Override
    public int getRecentChangesApplied() {
        return recentChangesCompleted.get();
    }

    @Override
    public int getRecentChangesFailed() {
        return recentChangesFailed.get();
    }

    @Override
    public int getTotalChangesPending() {
        return totalChangesPending.get();
    }

    @Override
    public int getTotalChangesApplied() {
        return totalChangesCompleted.get();
    }

    @Override
    public int getTotalChangesFailed() {
        return totalChangesFailed.get();
    }

    @Override
    public Map<String, String> getHeadCommitIds(String routing, String systemId, String repositoryDirectory) throws IndexingException {
        return index.getHeadCommitIds(routing, systemId, repositoryDirectory);
    }

    @Override
    public void storeHeadCommitId(String routing, String systemId, String repositoryDirectory, String repoId, String ref, String commitId) throws IndexingException {
        index.storeHeadCommitId(routing, systemId, repositoryDirectory, repoId, ref, commitId);
    }

    @Override
    public BulkResource.ResponseEntity apply(String routing, String changes) {
        // Pending is raised before the call and lowered in finally, so it returns to its prior
        // value whether the call returns or throws.
        totalChangesPending.incrementAndGet();
        lastChangeEnqueTime = System.currentTimeMillis();
        try {
            BulkResource.ResponseEntity result = index.apply(routing, changes);
            // A bulk response that reports errors counts as one failed change, not as completed.
            if (result.hasErrors()) {
                recentChangesFailed.incrementAndGet();
                totalChangesFailed.incrementAndGet();
            } else {
                recentChangesCompleted.incrementAndGet();
                totalChangesCompleted.incrementAndGet();
            }
            return result;
        } catch (RuntimeException e) {
            recentChangesFailed.incrementAndGet();
            totalChangesFailed.incrementAndGet();
            throw e;
        } finally {
            totalChangesPending.decrementAndGet();
        }
    }

    @Override
    public boolean delete() throws IndexingException {
        // Stops the reset timer before deleting the wrapped index, even if the delete then fails.
        resetRecentCountersTimer.cancel();
        return index.delete();
    }

    @Override
    public void close() {
        // Only the timer is stopped; the wrapped index is not closed here.
        resetRecentCountersTimer.cancel();
    }

    @Override
    public String getName() {
        return index.getName();
    }

    @Override
    public boolean hasErrors() {
        return false;
    }

    @Override
    public void setErrors(boolean value) {
        // Forwarded only when setParentIndex has given a parent: the manager's wrapper has none.
        if (parentIndex != null) {
            parentIndex.setErrors(value);
        }
    }

    public void setParentIndex(Index parentIndex) {
        this.parentIndex = parentIndex;
    }
}
