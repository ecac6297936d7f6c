package com.galroto.ctf.saturn.client.apps.reports.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One group of a tracker report: the group's title, the trackers with artifacts in it, and the
 * summary statistic summed over them.
 */
public class TrackerReportView implements Serializable {
    private static final long serialVersionUID = 3188702460929017563L;
    private String mTitle;
    private int mCount;
    private String mSummaryStatistics;
    private final List<Tracker> mTrackers = new ArrayList<Tracker>();

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getCount() {
        return mCount;
    }

    /**
     * Adds to the running count rather than replacing it, as the count sums the statistic of
     * each tracker of the group. For example, calls with 3 and then 4 leave getCount() at 7.
     */
    public void setCount(int count) {
        mCount += count;
    }

    public String getSummaryStatistics() {
        return mSummaryStatistics;
    }

    public void setSummaryStatistics(String summaryStatistics) {
        mSummaryStatistics = summaryStatistics;
    }

    /**
     * Returns the live list, in the order the trackers were added.
     */
    public List<Tracker> getTrackers() {
        return mTrackers;
    }

    public void addTracker(Tracker tracker) {
        mTrackers.add(tracker);
    }
}
