/*
 * Carries the unsaved settings of a report to preview: title and description, the type and
 * category that pick the metadata and handler, the project path for permission checks, and
 * free-form parameters.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import java.util.Map;

public class PreviewReportRequest {
    private String mTitle;
    private String mDescription;
    private String mReportType;
    private String mReportCategory;
    private String mProjectPath;
    /**
     * A raw Map with no key or value types; the handler receives the whole request, so which keys
     * matter depends on the report type.
     */
    private Map mReportParameters;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getReportType() {
        return mReportType;
    }

    public void setReportType(String reportType) {
        mReportType = reportType;
    }

    public String getReportCategory() {
        return mReportCategory;
    }

    public void setReportCategory(String reportCategory) {
        mReportCategory = reportCategory;
    }

    public String getProjectPath() {
        return mProjectPath;
    }

    public void setProjectPath(String projectPath) {
        mProjectPath = projectPath;
    }

    public Map getReportParameters() {
        return mReportParameters;
    }

    public void setReportParameters(Map reportParameters) {
        mReportParameters = reportParameters;
    }
}
