/*
 * Provides static report helpers. One tells whether a report covers more than one tracker, and the
 * other turns string parameters into numbers for numeric filters.
 */
package com.jalvinex.sf.client.apps.reporting;

import com.jalvinex.sf.server.services.reporting.ReportDO;

public class ReportingUtil {

    public static final String KEY_REPORT_DATA = "reportData";
    public static final String KEY_IS_CROSS_TRACKER_REPORT = "isCrossTrackerReport";

    /**
     * Returns true only for a "tracker_report" whose "trackers" parameter holds two or more
     * values. Any other report type returns false before the parameters are read.
     */
    static boolean isCrossTrackerReport(ReportDO reportData) {
        if (!"tracker_report".equals(reportData.getReportType())) {
            return false;
        }
        String[] trackerParam = (String[]) reportData.getReportParameters().get("trackers");
        return trackerParam.length > 1;
    }

    /**
     * Parses each string as an Integer and keeps the input order. For example, {"1","3"} becomes
     * {1, 3}. An input that is not a whole number throws NumberFormatException.
     */
    public static Number[] convertToNumberArray(String[] stringArray) {
        Number[] numberArray = new Number[stringArray.length];
        for (int i = 0; i < stringArray.length; i++) {
            String stringValue = stringArray[i];
            numberArray[i] = new Integer(stringValue);
        }
        return numberArray;
    }


}
