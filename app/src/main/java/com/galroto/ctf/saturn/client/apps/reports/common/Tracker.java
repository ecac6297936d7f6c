/*
 * Holds the summary for one tracker: title, icon, count, summary statistics text and a list of
 * grid configurations, with plain accessors. It implements Serializable, so instances can be
 * written in serialized form.
 */
package com.galroto.ctf.saturn.client.apps.reports.common;

import com.galroto.ctf.common.report.GridConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Tracker implements Serializable {
    private static final long serialVersionUID = -5556902313669816093L;
    private String mTitle;
    private String mIcon;
    private int mCount;
    private String mSummaryStatistics;
    /**
     * The list is created once and never replaced, and getGridConfigs returns this same list, so
     * changes made through it change the tracker.
     */
    private final List<GridConfig> mGridConfigs = new ArrayList<GridConfig>();

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getIcon() {
        return mIcon;
    }

    public void setIcon(String icon) {
        mIcon = icon;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount += count;
    }

    public String getSummaryStatistics() {
        return mSummaryStatistics;
    }

    public void setSummaryStatistics(String summaryStatistics) {
        mSummaryStatistics = summaryStatistics;
    }

    public List<GridConfig> getGridConfigs() {
        return mGridConfigs;
    }

    public void addGridConfig(GridConfig gridConfig) {
        this.mGridConfigs.add(gridConfig);
    }
}
