/*
 * Result of GetReportTypeMetaData: form and chart configuration, type and category titles, and a
 * status.
 */
package com.galroto.ctf.saturn.client.apps.reports;

public class GetReportTypeMetaDataResponse {

    /**
     * The configuration strings are copied unchanged from ReportTypeMetaData. They and the titles
     * are set only when the status is Success.
     */
    private String mFormConfig;

    private String mChartConfig;

    /**
     * Taken from the metadata's report type and its category.
     */
    private String mTypeTitle;

    private String mCategoryTitle;

    private ReportsResponseType mResponseType;

    public String getFormConfig() {
        return mFormConfig;
    }

    public void setFormConfig(String formConfig) {
        this.mFormConfig = formConfig;
    }

    public String getChartConfig() {
        return mChartConfig;
    }

    public void setChartConfig(String chartConfig) {
        this.mChartConfig = chartConfig;
    }

    public String getTypeTitle() {
        return mTypeTitle;
    }

    public void setTypeTitle(String typeTitle) {
        this.mTypeTitle = typeTitle;
    }

    public String getCategoryTitle() {
        return mCategoryTitle;
    }

    public void setCategoryTitle(String categoryTitle) {
        this.mCategoryTitle = categoryTitle;
    }

    public ReportsResponseType getResponseType() {
        return mResponseType;
    }

    public void setResponseType(ReportsResponseType responseType) {
        mResponseType = responseType;
    }
}
