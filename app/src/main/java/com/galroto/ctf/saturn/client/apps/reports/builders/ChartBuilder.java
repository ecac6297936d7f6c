/*
 * Provides a static factory that hands out a new Highcharts-backed report chart builder on each
 * call.
 */
package com.galroto.ctf.saturn.client.apps.reports.builders;

public class ChartBuilder {

    /**
     * @return {@link IReportChartBuilder}
     */
    public static IReportChartBuilder getHighChartBuilder() {
        return new ReportHighChartBuilder();
    }
}
