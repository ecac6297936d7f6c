/*
 * Mutable carrier for the fields of a create-report call, filled through setters and read by
 * CreateReport.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import java.util.Map;

public class CreateReportRequest {
    private String mTitle;
    private String mDescription;
    private String mReportType;
    private String mReportCategory;
    /**
     * Holds the string form of the project path. CreateReport uses it directly for the permission
     * checks and converts it with ProjectPath.fromMercury to get the project key.
     */
    private String mProjectPath;
    /**
     * Passed unchanged to ReportService.create. CreateReport does not check it.
     */
    private String mAccessLevel;
    /**
     * A raw Map with no type parameters. It is forwarded as is to ReportService.create as the
     * report's parameters.
     */
    private Map mReportParameters;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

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

    public String getAccessLevel() {
        return mAccessLevel;
    }

    public void setAccessLevel(String accessLevel) {
        this.mAccessLevel = accessLevel;
    }

    public Map getReportParameters() {
        return mReportParameters;
    }

    public void setReportParameters(Map reportParameters) {
        this.mReportParameters = reportParameters;
    }
}
