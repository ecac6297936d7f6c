package com.jalvinex.sf.client.apps.datamart;

import com.jalvinex.sf.server.services.datamart.DatamartReportDO;

/**
 * Utilities to deal with datamart reports.
 *
 */
public class DatamartUtils {

    /**
     * Returns true if new report has finer time scale than the current report, and false otherwise.
     *
     * @param newReport the candidate report
     * @param currentReport the report to compare against
     * @return whether the candidate report has a finer time scale
     */
    public static boolean hasFinerResolution(DatamartReportDO newReport, DatamartReportDO currentReport) {
        String newTimeScale = newReport.getTimeScale();
        String currentTimeScale = currentReport.getTimeScale();

        // Scales rank from finest to coarsest: day, week, month, 3months, 6months. At each level
        // the current report is tested first, so equal scales return false. For example, new
        // "week" against current "month" returns true. A scale outside this list, or null, ranks
        // coarser than all of them.
        if ("day".equals(currentTimeScale)) {
            return false;
        }
        if ("day".equals(newTimeScale)) {
            return true;
        }

        if ("week".equals(currentTimeScale)) {
            return false;
        }
        if ("week".equals(newTimeScale)) {
            return true;
        }


        if ("month".equals(currentTimeScale)) {
            return false;
        }
        if ("month".equals(newTimeScale)) {
            return true;
        }

        if ("3months".equals(currentTimeScale)) {
            return false;
        }
        if ("3months".equals(newTimeScale)) {
            return true;
        }

        if ("6months".equals(currentTimeScale)) {
            return false;
        }
        if ("6months".equals(newTimeScale)) {
            return true;
        }
        return false;

    }

}
