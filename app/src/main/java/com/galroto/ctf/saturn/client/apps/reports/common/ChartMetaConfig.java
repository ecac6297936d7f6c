/*
 * Holds the display settings for one report chart: axis titles, x-axis type, date format, series
 * name, and chart size and margins. Each setting is read and written through a plain getter and
 * setter. Jackson maps the three annotated fields to fixed JSON keys. It names the other fields
 * from their accessors, for example "dateFormat".
 */
package com.galroto.ctf.saturn.client.apps.reports.common;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ChartMetaConfig {

  /**
   * The explicit key keeps the camel-cased JSON name "xAxisTitle". Jackson's default name from
   * getXAxisTitle lowercases the leading capitals.
   */
  @JsonProperty("xAxisTitle") private String mXAxisTitle;
  @JsonProperty("yAxisTitle") private String mYAxisTitle;
  private String mDateFormat;
  /**
   * The size and margin ints stay 0 when the JSON omits them, since primitives cannot be null.
   */
  private int mChartWidth;
  private int mChartHeight;
  private int mChartMarginLeft;
  private int mChartMarginTop;
  /**
   * Pinned for the same reason as the axis titles.
   */
  @JsonProperty("xAxisType") private String mXAxisType;
  private String mChartSeriesName;

  public String getXAxisTitle() {
    return mXAxisTitle;
  }

  public void setXAxisTitle(String xAxisTitle) {
    mXAxisTitle = xAxisTitle;
  }

  public String getYAxisTitle() {
    return mYAxisTitle;
  }

  public void setYAxisTitle(String yAxisTitle) {
    mYAxisTitle = yAxisTitle;
  }

  public String getDateFormat() {
    return mDateFormat;
  }

  public void setDateFormat(String dateFormat) {
    mDateFormat = dateFormat;
  }

  public int getChartWidth() {
    return mChartWidth;
  }

  public void setChartWidth(int chartWidth) {
    mChartWidth = chartWidth;
  }

  public int getChartHeight() {
    return mChartHeight;
  }

  public void setChartHeight(int chartHeight) {
    mChartHeight = chartHeight;
  }

  public int getChartMarginLeft() {
    return mChartMarginLeft;
  }

  public void setChartMarginLeft(int chartMarginLeft) {
    mChartMarginLeft = chartMarginLeft;
  }

  public int getChartMarginTop() {
    return mChartMarginTop;
  }

  public void setChartMarginTop(int chartMarginTop) {
    mChartMarginTop = chartMarginTop;
  }

  public String getXAxisType() {
    return mXAxisType;
  }

  public void setXAxisType(String xAxisType) {
    mXAxisType = xAxisType;
  }

  public String getChartSeriesName() {
    return mChartSeriesName;
  }

  public void setChartSeriesName(String chartSeriesName) {
    mChartSeriesName = chartSeriesName;
  }
}
