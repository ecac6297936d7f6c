/*
 * Holds what a report view returns: identifying fields copied from the stored report, a response
 * type telling which gate passed or failed, and rendered content filled by a handler or from
 * cached data. Read the response type first, because early failures return with only some fields
 * set and the content fields still null.
 */
package com.galroto.ctf.saturn.client.apps.reports;

public class GetViewReportResponse {
    private int mReportSurrogateId;
    private String mReportId;
    private String mReportTitle;
    private String mReportType;
    /**
     * Null until the command sets an outcome; every return path of GetViewReport sets one.
     */
    private ReportsResponseType mResponseType;
    /**
     * Typed as Object, unlike the list of GridConfig in the preview response, so its shape depends
     * on whichever handler or cache data fills it.
     */
    private Object mGridConfig;
    private String mChartConfig;
    private String mChartHtml;
    private String mReportSubTitle;
    private String mReportCategory;
    /**
     * Kept as a preformatted String rather than a date type.
     */
    private String mReportUpdatedDate;


    public int getReportSurrogateId() {
        return mReportSurrogateId;
    }

    public void setReportSurrogateId(int reportSurrogateId) {
        mReportSurrogateId = reportSurrogateId;
    }

    public String getReportId() {
        return mReportId;
    }

    public void setReportId(String reportId) {
        mReportId = reportId;
    }

    public String getReportTitle() {
        return mReportTitle;
    }

    public void setReportTitle(String reportTitle) {
        mReportTitle = reportTitle;
    }

    public String getReportType() {
        return mReportType;
    }

    public void setReportType(String reportType) {
        mReportType = reportType;
    }

    public ReportsResponseType getResponseType() {
        return mResponseType;
    }

    public void setResponseType(ReportsResponseType responseType) {
        mResponseType = responseType;
    }

    public Object getGridConfig() {
        return mGridConfig;
    }

    public void setGridConfig(Object gridConfig) {
        mGridConfig = gridConfig;
    }

    public String getChartConfig() {
        return mChartConfig;
    }

    public void setChartConfig(String chartConfig) {
        mChartConfig = chartConfig;
    }

    public String getChartHtml() {
        return mChartHtml;
    }

    public void setChartHtml(String chartHtml) {
        mChartHtml = chartHtml;
    }

    public String getReportSubTitle() {
        return mReportSubTitle;
    }

    public void setReportSubTitle(String reportSubTitle) {
        mReportSubTitle = reportSubTitle;
    }

    public String getReportCategory() {
        return mReportCategory;
    }

    public void setReportCategory(String reportCategory) {
        mReportCategory = reportCategory;
    }

    public String getReportUpdatedDate() {
        return mReportUpdatedDate;
    }

    public void setReportUpdatedDate(String reportUpdatedDate) {
        mReportUpdatedDate = reportUpdatedDate;
    }
}
