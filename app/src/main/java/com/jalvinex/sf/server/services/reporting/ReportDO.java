package com.jalvinex.sf.server.services.reporting;

import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.types.ReportKey;

import java.util.Map;

/**
 * Data object of a saved report of a project: its type (for example "tracker_report") and the
 * parameters it was defined with.
 */
public class ReportDO extends ItemDO {

    private static final long serialVersionUID = 2504154896761002447L;

    private String mReportType;

    private Map mReportParameters;

    /**
     * @return the key of the report
     */
    @Override
    public ReportKey getId() {
        return (ReportKey) super.getId();
    }

    /**
     * @return the key of the report
     */
    @Override
    public ReportKey key() {
        return getId();
    }

    /**
     * @return the type of the report, for example "tracker_report" or "task_report"
     */
    public String getReportType() {
        return mReportType;
    }

    /**
     * @param reportType the type of the report, for example "tracker_report" or "task_report"
     */
    public void setReportType(String reportType) {
        mReportType = reportType;
    }

    /**
     * @return the parameters of the report by name
     */
    public Map getReportParameters() {
        return mReportParameters;
    }

    /**
     * @param reportParameters the parameters of the report by name
     */
    public void setReportParameters(Map reportParameters) {
        mReportParameters = reportParameters;
    }
}
