/*
 * Holds the editable definition of one report as a plain mutable bean: title, description, type,
 * category, access level, parameters, form and chart configuration, project and version. Each
 * setter stores its argument unchanged and each getter returns it, so no field is validated or
 * defaulted beyond Java's own defaults.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import java.util.Map;

public class SimpleReport {

    private String mTitle;
    private String mDescription;
    private String mReportType;
    private String mReportCategory;
    private String mAccessLevel;
    /**
     * Raw map with no declared key or value types; the setter keeps the caller's map itself, so
     * later changes to that map show through this object.
     */
    private Map mReportParameters;
    /**
     * Form and chart configuration are kept as opaque strings; nothing here parses them.
     */
    private String mFormConfig;
    private String mChartConfig;
    private String mProjectId;
    /**
     * Stays 0 until setVersion is called, since it is a primitive int.
     */
    private int mVersion;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(final String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(final String description) {
        mDescription = description;
    }

    public String getReportType() {
        return mReportType;
    }

    public void setReportType(final String reportType) {
        mReportType = reportType;
    }

    public String getReportCategory() {
        return mReportCategory;
    }

    public void setReportCategory(final String reportCategory) {
        mReportCategory = reportCategory;
    }

    public String getAccessLevel() {
        return mAccessLevel;
    }

    public void setAccessLevel(final String accessLevel) {
        mAccessLevel = accessLevel;
    }

    public Map getReportParameters() {
        return mReportParameters;
    }

    public void setReportParameters(final Map reportParameters) {
        mReportParameters = reportParameters;
    }

    public String getFormConfig() {
        return mFormConfig;
    }

    public void setFormConfig(final String formConfig) {
        mFormConfig = formConfig;
    }

    public String getChartConfig() {
        return mChartConfig;
    }

    public void setChartConfig(final String chartConfig) {
        mChartConfig = chartConfig;
    }

    public String getProjectId() {
        return mProjectId;
    }

    public void setProjectId(final String projectId) {
        mProjectId = projectId;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(final int version) {
        mVersion = version;
    }

}
