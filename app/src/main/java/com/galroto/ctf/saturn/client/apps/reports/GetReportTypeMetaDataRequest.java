/*
 * Names the report type and category whose metadata GetReportTypeMetaData looks up, plus the
 * project path used for its permission check.
 */
package com.galroto.ctf.saturn.client.apps.reports;

public class GetReportTypeMetaDataRequest {

    /**
     * Passed to ReportService as given, with no normalisation.
     */
    private String mReportType;

    private String mReportCategory;

    private String mProjectPath;

    public String getReportType() {
        return mReportType;
    }

    public void setReportType(String reportType) {
        this.mReportType = reportType;
    }

    public String getReportCategory() {
        return mReportCategory;
    }

    public void setReportCategory(String reportCategory) {
        this.mReportCategory = reportCategory;
    }

    public String getProjectPath() {
        return mProjectPath;
    }

    public void setProjectPath(String projectPath) {
        this.mProjectPath = projectPath;
    }
}
