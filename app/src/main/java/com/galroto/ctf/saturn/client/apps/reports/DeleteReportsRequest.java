/*
 * Input for DeleteReports: the project path string and the surrogate ids of the reports to delete.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import java.util.List;

public class DeleteReportsRequest {
    private String mProjectPath;
    /**
     * Integer surrogate ids, the same kind of id CreateReport returns, passed straight to
     * ReportService.deleteReports.
     */
    private List<Integer> mReportSurrogateIds;

    public String getProjectPath() {
        return mProjectPath;
    }

    public void setProjectPath(String projectPath) {
        this.mProjectPath = projectPath;
    }

    public List<Integer> getReportSurrogateIds() {
        return mReportSurrogateIds;
    }

    public void setReportSurrogateIds(List<Integer> reportSurrogateIds) {
        this.mReportSurrogateIds = reportSurrogateIds;
    }
}
