/*
 * Gives report handlers shared helpers for the IReportHandler contract. It hands parameter
 * conversion and date parsing on to ReportHelper. It adds custom field column headers to a
 * GridConfig. It checks date ranges in two ways: strict, where both dates are required, and
 * optional, where either may be missing. It also splits the configured maximum report row count
 * across the selected ids.
 */
package com.galroto.ctf.saturn.client.apps.reports.handlers;

import com.galroto.ctf.common.report.GridConfig;
import com.galroto.ctf.common.server.report.domain.ReportParameter;
import com.galroto.ctf.saturn.client.apps.reports.common.ReportHelper;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Abstract class for different report handlers
 */
public abstract class AbstractReportHandler implements IReportHandler {

    public Map<String, Object> getParametersMap(Set<? extends ReportParameter> parameters) {
        return ReportHelper.getParametersMap(parameters);
    }

    /**
     * Adds customFieldMap to the GridConfig
     * 
     * @param gridConfig
     *            GridConfig
     * @param customFieldMap
     *            customFieldMap
     * @return GridConfig
     */
    public GridConfig addColumnHeader(GridConfig gridConfig, Map<String, String> customFieldMap) {
        // Headers are added in the map's iteration order, key then value for each entry. The same
        // GridConfig is changed in place and then returned.
        for (Map.Entry<String, String> entry : customFieldMap.entrySet()) {
            gridConfig.addColumnHeader(entry.getKey(), entry.getValue());
        }
        return gridConfig;
    }

    protected void convertListToArray(Map<String, Object> reportParameters) {
        ReportHelper.convertListToArray(reportParameters);
    }

    protected void convertDateFields(Map reportParameters) {
        ReportHelper.convertDateFields(reportParameters);
    }

    protected Date getDateFromParameters(Map parameterMap, String parameterKey) {
        return ReportHelper.getDateFromParameters(parameterMap, parameterKey);
    }


    protected boolean isDateRangeValid(Map parameters, String fromDateParamId,
            String toDateParamId) {
        // Both dates are read from the parameter map by key. The check uses the optional rule, so
        // a missing date passes.
        return isOptionalDateRangeValid(getDateFromParameters(parameters, fromDateParamId),
                getDateFromParameters(parameters, toDateParamId));
    }

    protected boolean isDateRangeValid(Date startDate, Date endDate) {
        // This is the strict rule: both dates must be present. An end date equal to the start date
        // passes.
        return ((startDate != null) && (endDate != null) && (endDate.getTime() >= startDate
                .getTime()));
    }

    protected boolean isOptionalDateRangeValid(Date fromDate, Date toDate) {
        // If either date is null, the range is valid. For example, a missing start date with any
        // end date returns true. Only an end date earlier than the start date fails.
        return ((fromDate == null) || (toDate == null) || (toDate.getTime() >= fromDate.getTime()));
    }

    /*
     * Returns the max number of report rows allowed by the system, divided
     * among the selected ids.
     */
    protected int getMaxReportRows(int selectedIds) {
        ConfigurationDO configDO = SfConfiguration.getConfiguration();
        // Integer division drops the remainder, so 1000 rows across 3 ids gives 333 each. A
        // selectedIds of zero throws ArithmeticException.
        return configDO.getMaxReportRows() / selectedIds;
    }
}
