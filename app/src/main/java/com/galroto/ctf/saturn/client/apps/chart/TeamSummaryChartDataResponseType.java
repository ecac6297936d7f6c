/*
 * The only outcome the team chart commands can report.
 */
package com.galroto.ctf.saturn.client.apps.chart;

public enum TeamSummaryChartDataResponseType {
    Success
}
