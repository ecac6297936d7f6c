package com.galroto.ctf.common.server.report.domain;

import java.util.Date;

/**
 * A row of the report list: a report with the name of its creator.
 */
public interface ReportDetail {

    int getReportSurrogateId();

    String getReportId();

    String getReportTitle();

    String getReportDescription();

    /**
     * @return the id of the report type
     */
    String getReportType();

    /**
     * @return the id of the report category
     */
    String getReportCategory();

    String getReportAccessLevel();

    /**
     * @return the full name of the user who created the report
     */
    String getReportCreatedBy();

    Date getReportCreatedDate();

    Date getReportLastModifiedDate();
}
