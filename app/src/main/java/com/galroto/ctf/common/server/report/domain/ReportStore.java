package com.galroto.ctf.common.server.report.domain;

import java.util.Date;

/**
 * The cached result of the last run of a report.
 */
public interface ReportStore {

    int getSurrogateId();

    /**
     * @return the surrogate id of the report
     */
    int getReportId();

    /**
     * @return the serialized report data
     */
    byte[] getData();

    void setData(byte[] data);

    /**
     * @return when the cached data was produced
     */
    Date getLastRunTime();

    void setLastRunTime(Date lastRunTime);
}
