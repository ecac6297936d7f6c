package com.galroto.ctf.saturn.client.apps.reports.builders;

import com.galroto.ctf.saturn.client.apps.reports.common.ChartMetaConfig;
import com.jalvinex.sf.client.util.Encoder;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import nl.pvanassen.highchart.api.Axis;
import nl.pvanassen.highchart.api.ChartOptions;
import nl.pvanassen.highchart.api.Point;
import nl.pvanassen.highchart.api.Series;
import nl.pvanassen.highchart.api.format.DateTimeLabelFormats;
import nl.pvanassen.highchart.api.shared.SeriesType;
import nl.pvanassen.highchart.api.utils.JsonArray;

/**
 * Holds the options of one chart. buildChartData must run before addSeries, because addSeries
 * reads back the chart type that buildChartData sets.
 */
public class ReportHighChartBuilder implements IReportChartBuilder {

    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000. Datetime ticks are never closer
     * than a day.
     */
    private static final double TICK_INTERVAL = 1000 * 60 * 60 * 24;

    private static final String HYPHEN = "-";

    /**
     * Used both as the id of the second x and y axes and as the axis reference of every drilldown
     * series, so these must stay equal.
     */
    private static final Integer AXIS_REF_ID = 1;

    /*
     * Sets the right margin of the chart and provides room to show
     * drilldown breadcrumb.
     */
    private static final Integer CHART_MARGIN_RIGHT = 70;

    /*
     * Required to set the position of the drilldown breadcrumb.
     */
    private static final String SPACING_BOX = "spacingBox";

    /*
     * Used to generate the x values of drilldown points.
     */
    private AtomicInteger sequence = new AtomicInteger(0);

    /*
     * Container to store all chart options
     */
    private ChartOptions chartOptions = new ChartOptions();

    /*
     * Map storing date/time format for various time scales to be shown in
     * the x-Axis. The format is in the Highcharts date format.
     */
    private static final Map<String, String> TIME_UNIT_FORMAT_MAP = new HashMap<String, String>();
    static {
        // Keys must match TIME_SCALE_UNIT_MAP, because a scale missing from that map falls back to
        // "day" before this map is read.
        TIME_UNIT_FORMAT_MAP.put("day", "%m/%d/%Y");
        TIME_UNIT_FORMAT_MAP.put("week", "%e. %b");
        TIME_UNIT_FORMAT_MAP.put("month", "%b '%y");
        TIME_UNIT_FORMAT_MAP.put("3months", "%b '%y");
        TIME_UNIT_FORMAT_MAP.put("6months", "%b '%y");
        TIME_UNIT_FORMAT_MAP.put("year", "%Y");
    }

    /*
     * Map storing time scale unit used by Highcharts to display multiples
     * of years, months, week, etc in the x-Axis.
     * Ex. 3Months, 6months, etc are multiples of month. The interval is 1 and
     * the Highcharts framework derives the value to be shown based on the
     * width
     */
    private static final Map<String, DateTimeLabelFormats.TimeUnit> TIME_SCALE_UNIT_MAP;
    static
    {
        TIME_SCALE_UNIT_MAP = new HashMap<String, DateTimeLabelFormats.TimeUnit>();
        TIME_SCALE_UNIT_MAP.put("day", DateTimeLabelFormats.TimeUnit.DAY);
        TIME_SCALE_UNIT_MAP.put("week", DateTimeLabelFormats.TimeUnit.WEEK);
        TIME_SCALE_UNIT_MAP.put("month", DateTimeLabelFormats.TimeUnit.MONTH);
        TIME_SCALE_UNIT_MAP.put("3months", DateTimeLabelFormats.TimeUnit.MONTH);
        TIME_SCALE_UNIT_MAP.put("6months", DateTimeLabelFormats.TimeUnit.MONTH);
        TIME_SCALE_UNIT_MAP.put("year", DateTimeLabelFormats.TimeUnit.YEAR);
    }

    public ReportHighChartBuilder() {
        super();
    }

    /**
     * Configures the chart options.
     */
    @Override
    public void buildChartData(ChartMetaConfig chartMetaConfig, String title, String description, String displayType,
            String timeScale, Date startDate, Date endDate) {

        // If timeScale is not specified defaults to DAY
        timeScale = (timeScale != null && TIME_SCALE_UNIT_MAP.containsKey(timeScale)) ? timeScale : "day";
        // Any name other than a SeriesType constant makes valueOf throw IllegalArgumentException;
        // null gives LINE.
        SeriesType chartDisplayType = displayType != null ? SeriesType.valueOf(displayType.toUpperCase())
                : SeriesType.LINE;

        /*
         * Chart type and chart right margin. Margin is required
         * to show drilldown breadcrumb on the side
         */
        chartOptions.getChart().setDefaultSeriesType(chartDisplayType).setMarginRight(CHART_MARGIN_RIGHT);

        // title
        chartOptions.getTitle().setText(Encoder.encodeHtml(title)).setUseHTML(Boolean.TRUE);

        // x-Axis
        chartOptions.getXAxis(0).getTitle().setText(chartMetaConfig.getXAxisTitle());
        // Dates closer than a day share a tick, and the axis is hidden when it has no data.
        chartOptions.getXAxis(0).setMinTickInterval(TICK_INTERVAL).setShowEmpty(Boolean.FALSE);
        // Only the label format for the chosen unit is set, for example "%b '%y" for "3months".
        chartOptions.getXAxis(0).setType(Axis.Type.DATETIME).getDateTimeLabelFormats()
                .set(TIME_SCALE_UNIT_MAP.get(timeScale), TIME_UNIT_FORMAT_MAP.get(timeScale));
        chartOptions.getXAxis(0).getLabels().setRotation(45.0);

        // x-Axis (1) to hold category data
        chartOptions.getXAxis(1).setId(Integer.toString(AXIS_REF_ID)).setType(Axis.Type.CATEGORY).getLabels()
                .setRotation(45.0);

        // y-Axis
        chartOptions.getYAxis(0).setMin(0.0).setShowEmpty(Boolean.FALSE).getTitle().setText(
                chartMetaConfig.getYAxisTitle());

        // A trick to show x-Axis Category data but hide y-Axis(1)
        chartOptions.getYAxis(1).setId(Integer.toString(AXIS_REF_ID)).setGridLineWidth(0).getTitle().setText("");
        // Drilldown points all have y 1.0, so the scale of this axis is hidden.
        chartOptions.getYAxis(1).getLabels().setEnabled(Boolean.FALSE);

        // Chart tooltip format
        chartOptions.getTooltip().setXDateFormat(chartMetaConfig.getDateFormat());

        // Configures the bar size for the chart
        chartOptions.getPlotOptions().getColumn().setBorderWidth(0);
        // Configures the charts to plot all data
        chartOptions.getPlotOptions().getSeries().setTurboThreshold(0);
    }

    /**
     * Add data points to the series.
     */
    @Override
    public void addSeries(String seriesName, Map<Double, Double> xyValueMap, ChartMetaConfig chartMetaConfig,
            Map<Double, List<String>> drilldownMap) {

        // Series holds the data to be added to the chart
        Series newSeries = new Series().setName(seriesName);
        JsonArray<Point> seriesData = newSeries.getData();

        // Upper-cased so it can be compared with SeriesType names and passed back to
        // SeriesType.valueOf.
        String seriesType = chartOptions.getChart().getDefaultSeriesType().toUpperCase();

        for (Map.Entry<Double, Double> pointEntry : xyValueMap.entrySet()) {
            Point point = new Point();
            point.setX(pointEntry.getKey());
            point.setY(pointEntry.getValue());

            // Only column charts allow drilldown
            if (drilldownMap != null && !drilldownMap.isEmpty() && seriesType.equalsIgnoreCase(String
                    .valueOf(SeriesType.COLUMN))) {
                List<String> drillDownData = drilldownMap.get(pointEntry.getKey());
                // For series "Open" and x 3.0 the id is "Open-3.0", unique for each series and x
                // value.
                String drillDownId = seriesName + HYPHEN + Double.toString(pointEntry.getKey());
                point.setDrilldown(drillDownId);

                // Add a drill down to the series.
                addDrillDown(seriesName, seriesType, drillDownId, drillDownData);
            }

            seriesData.pushElement(point);

        }

        // Anchor position for drill-up breadcrumb
        chartOptions.getDrilldown().getDrillUpButton().setRelativeTo(SPACING_BOX).getPosition().setX(-30).setY(0);

        // add the created series to the chart
        chartOptions.getSeries().pushElement(newSeries);

        // Set series type
        newSeries.setType(SeriesType.valueOf(seriesType));
    }

    /**
     * Generates the JSON string representing the data to be added to the chart.
     */
    @Override
    public String getChartDataAsJsonString() {
        return chartOptions.toJson();
    }

    /**
     * Adds data to drilldown elements inside a chart
     */
    private void addDrillDown(String seriesName, String seriesType, String drillDownId, List<String> drillDownData) {

        Series drillDownSeries = new Series();
        drillDownSeries.setName(seriesName);
        drillDownSeries.setId(drillDownId);
        drillDownSeries.setXAxis(AXIS_REF_ID);
        drillDownSeries.setYAxis(AXIS_REF_ID);
        drillDownSeries.setType(SeriesType.valueOf(seriesType));

        JsonArray<Point> drillDownSeriesData = drillDownSeries.getData();

        // Add the drill down data
        for (String data : drillDownData) {
            // Each name is drawn as one unit of height. The x values come from a counter shared by
            // all drilldown series of this builder, so they never repeat: a first series gets 0,
            // 1, 2 and the next starts at 3.
            drillDownSeriesData.pushElement(new Point().setX(sequence.getAndIncrement()).setY(1.0).setName(data));
        }

        chartOptions.getDrilldown().getSeries().pushElement(drillDownSeries);
    }

}
