/*
 * Carries the input of a report view: which report by surrogate id, the project path used for
 * permission checks and project lookup, and a flag that forces regeneration instead of reading the
 * cache.
 */
package com.galroto.ctf.saturn.client.apps.reports;

public class GetViewReportRequest {
    private int mReportSurrogateId;
    private String mProjectPath;
    private boolean mRefreshCache;

    public int getReportSurrogateId() {
        return mReportSurrogateId;
    }

    public void setReportSurrogateId(int reportSurrogateId) {
        mReportSurrogateId = reportSurrogateId;
    }

    public String getProjectPath() {
        return mProjectPath;
    }

    public void setProjectPath(String projectPath) {
        mProjectPath = projectPath;
    }

    public boolean isRefreshCache() {
        return mRefreshCache;
    }

    public void setRefreshCache(boolean refreshCache) {
        mRefreshCache = refreshCache;
    }
}
