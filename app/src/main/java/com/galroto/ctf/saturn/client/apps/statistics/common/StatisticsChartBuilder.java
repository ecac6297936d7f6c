/*
 * Turns a ChartData description and an SfCategoryDataset into Highcharts options JSON through the
 * highchart API. The shared instance holds no per-call state, and every setting comes from the
 * static constants or the two arguments. The dataset's frequency selects both the x-axis time unit
 * and its label format from two parallel maps. Data values are grouped into one series per
 * localized series name before the options are serialised.
 */
package com.galroto.ctf.saturn.client.apps.statistics.common;

import com.galroto.ctf.saturn.client.apps.reports.common.ReportHelper;
import com.jalvinex.sf.client.apps.global.SfCategoryDataset;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import nl.pvanassen.highchart.api.Axis;
import nl.pvanassen.highchart.api.ChartOptions;
import nl.pvanassen.highchart.api.Point;
import nl.pvanassen.highchart.api.Series;
import nl.pvanassen.highchart.api.format.DateTimeLabelFormats;
import nl.pvanassen.highchart.api.utils.JsonArray;

/**
 * IStatisticsChartBuilder implementation
 *
 */
public class StatisticsChartBuilder implements IStatisticsChartBuilder {

	private static StatisticsChartBuilder sInstance;
	/**
	 * Minimum spacing between x-axis ticks, in the milliseconds that a datetime axis uses.
	 */
	private static final int TICK_INTERVAL = 86400000;
	/**
	 * Keeps at most two fraction digits, with a dot separator and no grouping, so Double.valueOf
	 * can parse the formatted text back.
	 */
	private static final DecimalFormat decimalFormat = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
	private static final String TOOLTIP_DATE_FORMAT = "%A, %b %e, %Y";
	/**
	 * Keyed by dataset frequency, in step with TIME_SCALE_UNIT_MAP. Keys 0 to 4 are filled, so a
	 * new frequency needs an entry in both maps.
	 */
	private static final Map<Integer, String> TIME_UNIT_FORMAT_MAP = new HashMap<Integer, String>();
	private static final Map<Integer, DateTimeLabelFormats.TimeUnit> TIME_SCALE_UNIT_MAP;
	static{
		TIME_UNIT_FORMAT_MAP.put(0, "%m/%d");
		TIME_UNIT_FORMAT_MAP.put(1, "%m/%d");
		TIME_UNIT_FORMAT_MAP.put(2, "%e. %b");
		TIME_UNIT_FORMAT_MAP.put(3, "%b \'%y");
		TIME_UNIT_FORMAT_MAP.put(4, "%Y");
		
		TIME_SCALE_UNIT_MAP = new HashMap<Integer, DateTimeLabelFormats.TimeUnit>();
		TIME_SCALE_UNIT_MAP.put(0, DateTimeLabelFormats.TimeUnit.DAY);
		TIME_SCALE_UNIT_MAP.put(1, DateTimeLabelFormats.TimeUnit.DAY);
		TIME_SCALE_UNIT_MAP.put(2, DateTimeLabelFormats.TimeUnit.WEEK);
		TIME_SCALE_UNIT_MAP.put(3, DateTimeLabelFormats.TimeUnit.MONTH);
		TIME_SCALE_UNIT_MAP.put(4, DateTimeLabelFormats.TimeUnit.YEAR);
	}
	public static StatisticsChartBuilder getInstance(){
		if(sInstance == null){
			sInstance = new StatisticsChartBuilder();
		}
		return sInstance;
	}
	
	private StatisticsChartBuilder(){
		
	}

	@Override
	public String buildChart(ChartData chartData,
			SfCategoryDataset categoryDataSet) {
		ChartOptions chartOptions = new ChartOptions();
		chartOptions.getChart().setDefaultSeriesType(chartData.getSeriesType());
		chartOptions.getTitle().setText(chartData.getChartTitle());
		chartOptions.getXAxis(0).getTitle().setText(chartData.getXAxisLabel());
		chartOptions.getXAxis(0).setMinTickInterval(TICK_INTERVAL);
		// For example, frequency 3 gives the MONTH unit the label format "%b '%y".
		chartOptions.getXAxis(0).setType(Axis.Type.DATETIME).
		getDateTimeLabelFormats().set(TIME_SCALE_UNIT_MAP.get(categoryDataSet.getFrequency()),
				TIME_UNIT_FORMAT_MAP.get(categoryDataSet.getFrequency()));
		chartOptions.getXAxis(0).getLabels().setRotation(45.0);
		chartOptions.getYAxis(0).setMin(0.0).getTitle().setText(chartData.getYAxisLabel());
		chartOptions.getPlotOptions().getColumn().setBorderWidth(0);
		chartOptions.getTooltip().setXDateFormat(TOOLTIP_DATE_FORMAT);
		chartOptions.getGlobal().setTimezoneOffset(-ReportHelper.getCurrentTimezoneOffset());
		// Group the data points by series name, keeping the order of first appearance
		Map<String, Series> seriesMap = new LinkedHashMap<String, Series>();
		for (SfCategoryDataset.DataValue dataValue : categoryDataSet.getDataValues()) {
			String name = dataValue.getSeries(chartData.getUserLocale());
			Series newSeries = seriesMap.get(name);
			// The first data value seen for a name fixes that series' colour and type; later
			// values with the same name only add points.
			if (newSeries == null) {
				newSeries = new Series().setName(name);
				newSeries.setType(chartData.getSeriesType());
				newSeries.setColor(dataValue.getColor());
			}
			JsonArray<Point> dataArray = newSeries.getData();
			Date xValue = dataValue.getDateValue();
	        // The shared format is cloned for each value because DecimalFormat instances are not
	        // safe for concurrent use. For example, 12.3456 becomes "12.35" and then the y value
	        // 12.35, while 1234.5 stays 1234.5.
	        String yValue = ((DecimalFormat) decimalFormat.clone()).format(dataValue.getValue().doubleValue());
			dataArray.pushElement(new Point().setX(xValue.getTime()).setY(Double.valueOf(yValue)));
			seriesMap.put(name, newSeries);
		}

		for (Series series : seriesMap.values()) {
			chartOptions.getSeries().pushElement(series);
		}
		return chartOptions.toJson();
	}

}
