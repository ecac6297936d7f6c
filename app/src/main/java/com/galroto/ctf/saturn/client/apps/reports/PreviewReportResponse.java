/*
 * Holds a preview outcome and, on success, the rendered content a handler sets: a list of grid
 * configurations plus chart configuration and chart HTML as strings.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import com.galroto.ctf.common.report.GridConfig;

import java.util.List;

public class PreviewReportResponse {
    /**
     * Read this first; the content fields are only meaningful when it is PreviewReportOK.
     */
    private PreviewReportResponseType mResponseType;
    private List<GridConfig> mGridConfig;
    private String mChartConfig;
    private String mChartHtml;

    public List<GridConfig> getGridConfig() {
        return mGridConfig;
    }

    public void setGridConfig(List<GridConfig> gridConfig) {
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

    public PreviewReportResponseType getResponseType() {
        return mResponseType;
    }

    public void setResponseType(PreviewReportResponseType responseType) {
        mResponseType = responseType;
    }

}
