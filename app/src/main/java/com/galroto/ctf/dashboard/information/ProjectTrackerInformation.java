/*
 * Sums tracker effort figures for one project and counts items by status class and priority. The
 * three add methods grow running totals that start at zero. addPriorityCount and getPriorityCount
 * share a two-level map, keyed first by status class and then by priority.
 */
package com.galroto.ctf.dashboard.information;

import com.jalvinex.sf.server.types.ProjectPath;

import java.util.HashMap;
import java.util.Map;

/**
 * ProjectTrackerInformation holds information of all the trackers for the
 * particular project.
 *
 */
public class ProjectTrackerInformation extends DashboardInformation {
    private long mTotalEstimatedEffort = 0;
    private long mTotalActualEffort = 0;
    private long mTotalRemainingEffort = 0;
    /**
     * Raw nested map from status class to an inner map, which maps a boxed Integer priority to a
     * Long count.
     */
    private Map mPriorityCount = new HashMap();

    public ProjectTrackerInformation(ProjectPath projectPath, String projectTitle) {
        super(projectPath, projectTitle);
    }

    public void addEstimatedEffort(long estimatedEffort) {
        mTotalEstimatedEffort += estimatedEffort;
    }

    public void addActualEffort(long actualEffort) {
        mTotalActualEffort += actualEffort;
    }

    public void addRemainingEffort(long remainingEffort) {
        mTotalRemainingEffort += remainingEffort;
    }

    /**
     * Creates the inner map the first time a status class is seen, then starts or increases the
     * count. For example, adding 3 and then 2 for ("open", 1) stores 5.
     */
    public void addPriorityCount(String statusClass, int priority, long count) {
        Map statusMap = (Map) mPriorityCount.get(statusClass);
        if (statusMap == null) {
            statusMap = new HashMap();
            mPriorityCount.put(statusClass, statusMap);
        }
        Long currentCount = (Long) statusMap.get(priority);
        if (currentCount == null) {
            currentCount = count;
            statusMap.put(priority, currentCount);
        } else {
            statusMap.put(priority, currentCount + count);
        }

    }

    public long getTotalEstimatedEffort() {
        return mTotalEstimatedEffort;
    }

    public long getTotalActualEffort() {
        return mTotalActualEffort;
    }

    public long getTotalRemainingEffort() {
        return mTotalRemainingEffort;
    }

    /**
     * Returns 0 when either the status class or the priority has no entry, so an absent count and
     * a zero count look the same.
     */
    public long getPriorityCount(String statusClass, int priority) {
        Map statusMap = (Map) mPriorityCount.get(statusClass);
        if (statusMap == null) {
            return 0;
        }
        Long count = (Long) statusMap.get(priority);
        if (count == null) {
            return 0;
        } else {
            return (long)count;
        }
    }
}
