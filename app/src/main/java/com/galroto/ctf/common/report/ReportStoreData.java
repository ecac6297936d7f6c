package com.galroto.ctf.common.report;

import java.io.Serializable;

/**
 * The chart and grid of a report as kept in the report cache.
 */
public class ReportStoreData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String chartConfig;
    private String chartHtml;
    /**
     * The grid data, e.g. a list of GridConfig; it must be serializable.
     */
    private Object gridConfig;

    public ReportStoreData() {
    }

    public String getChartConfig() {
        return chartConfig;
    }

    public String getChartHtml() {
        return chartHtml;
    }

    public Object getGridConfig() {
        return gridConfig;
    }

    public void setChartConfig(String chartConfig) {
        this.chartConfig = chartConfig;
    }

    public void setChartHtml(String chartHtml) {
        this.chartHtml = chartHtml;
    }

    public void setGridConfig(Object gridConfig) {
        this.gridConfig = gridConfig;
    }
}
