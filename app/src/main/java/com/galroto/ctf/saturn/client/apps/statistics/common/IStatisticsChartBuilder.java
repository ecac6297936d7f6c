/*
 * Contract for turning chart settings and a category dataset into a chart description string.
 */
package com.galroto.ctf.saturn.client.apps.statistics.common;

import com.jalvinex.sf.client.apps.global.SfCategoryDataset;

/**
 * IStatisticsChartBuilder 
 *
 */
public interface IStatisticsChartBuilder {
	public String buildChart(ChartData chartData,SfCategoryDataset categoryDataSet);
}
