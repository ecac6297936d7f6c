package com.galroto.ctf.saturn.client.apps.reports.builders;

import com.galroto.ctf.saturn.client.apps.reports.common.ChartMetaConfig;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * This interface defines all required methods that would be required by funcreports to display data in a chart.
 */
public interface IReportChartBuilder {

    /**
     * Builds the data of a chart. The following steps are taken: 1. Assigns a title for the chart. 2. Constructs x-Axis
     * and assigns it a description 3. Constructs y-Axis and assigns it a description
     * 
     * @param chartMetaConfig holds the axis titles and the date format of the chart
     * @param title Title for the chart
     * @param description description of the chart
     * @param displayType defines how data should be displayed within a chart. The types can be "line", "area",
     *            "column", etc.
     * @param timeScale This applies only to x-Axis points that have DATETIME points. It defines how often to display
     *            the date on the axis. Values are "day", "week", "month", etc.
     * @param startDate First date in x-axis. Applies only to DATETIME points.
     * @param endDate Last date in time scale. Applies only to DATETIME points.
     */
    void buildChartData(ChartMetaConfig chartMetaConfig, String title, String description, String displayType,
            String timeScale, Date startDate, Date endDate);

    /**
     * Add data series to a chart.
     * 
     * @param seriesName name of the data series
     * @param xyValue A list of (x,y) values to be displayed. X can be of the types: DATE, Alphanumeric string or
     *            numeric. There are certain implicit expectations for a date while displaying daily, weekly, monthly,
     *            etc.
     * @param chartMetaConfig holds the axis titles and the date format of the chart
     * @param drilldownMap Map containing data to be drilled down
     */
    void addSeries(String seriesName, Map<Double, Double> xyValue, ChartMetaConfig chartMetaConfig,
            Map<Double, List<String>> drilldownMap);

    /**
     * Get the data of a chart in JSON format.
     * 
     * @return chart data in JSON string format
     */
    String getChartDataAsJsonString();

}
