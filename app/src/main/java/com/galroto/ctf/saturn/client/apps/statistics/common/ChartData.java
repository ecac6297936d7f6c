package com.galroto.ctf.saturn.client.apps.statistics.common;

import java.util.Locale;

import nl.pvanassen.highchart.api.shared.SeriesType;

/**
 * Chart Data Object
 *
 */
public class ChartData {
    /**
     * The title and axis labels are copied verbatim into the chart options.
     */
    private String mChartTitle;
    /**
     * Used both as the chart's default series type and as the type of every series built.
     */
    private SeriesType mSeriesType;
    private String mXAxisLabel;
    private String mYAxisLabel;
    /**
     * Passed to each data value to resolve its series name.
     */
    private Locale mUserLocale;
    
    
	/**
	 * @return the chartTitle
	 */
	public String getChartTitle() {
		return mChartTitle;
	}


	/**
	 * @param chartTitle the chartTitle to set
	 */
	public void setChartTitle(String chartTitle) {
		this.mChartTitle = chartTitle;
	}


	/**
	 * @return the seriesType
	 */
	public SeriesType getSeriesType() {
		return mSeriesType;
	}


	/**
	 * @param seriesType the seriesType to set
	 */
	public void setSeriesType(SeriesType seriesType) {
		this.mSeriesType = seriesType;
	}


	/**
	 * @return the xAxisLabel
	 */
	public String getXAxisLabel() {
		return mXAxisLabel;
	}


	/**
	 * @param xAxisLabel the xAxisLabel to set
	 */
	public void setXAxisLabel(String xAxisLabel) {
		this.mXAxisLabel = xAxisLabel;
	}


	/**
	 * @return the yAxisLabel
	 */
	public String getYAxisLabel() {
		return mYAxisLabel;
	}


	/**
	 * @param yAxisLabel the yAxisLabel to set
	 */
	public void setYAxisLabel(String yAxisLabel) {
		this.mYAxisLabel = yAxisLabel;
	}


	/**
	 * @return the userLocale
	 */
	public Locale getUserLocale() {
		return mUserLocale;
	}


	/**
	 * @param userLocale the userLocale to set
	 */
	public void setUserLocale(Locale userLocale) {
		this.mUserLocale = userLocale;
	}
}
