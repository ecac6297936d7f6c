package com.jalvinex.sf.server.services.datamart;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.DatamartMetricKey;
import com.jalvinex.sf.server.types.DatamartReportKey;

import java.util.HashMap;

/**
 * Data object of a drill down from a metric to another report.
 */
public class DatamartDrillDownDO extends ObjectDO {

    private static final long serialVersionUID = 2861365793367474826L;

    private DatamartMetricKey mFromMetricId;

    private DatamartReportKey mToReportId;

    private HashMap<String, String> mProperties;

    /**
     * @return the metric drilled down from
     */
    public DatamartMetricKey getFromMetricId() {
        return mFromMetricId;
    }

    /**
     * @param fromMetricId the metric drilled down from
     */
    public void setFromMetricId(DatamartMetricKey fromMetricId) {
        mFromMetricId = fromMetricId;
    }

    /**
     * @return the report drilled down to
     */
    public DatamartReportKey getToReportId() {
        return mToReportId;
    }

    /**
     * @param toReportId the report drilled down to
     */
    public void setToReportId(DatamartReportKey toReportId) {
        mToReportId = toReportId;
    }

    /**
     * @return the properties, by key
     */
    public HashMap<String, String> getProperties() {
        return mProperties;
    }

    /**
     * @param properties the properties, by key
     */
    public void setProperties(HashMap<String, String> properties) {
        mProperties = properties;
    }
}
