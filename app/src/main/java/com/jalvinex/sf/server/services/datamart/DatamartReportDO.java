package com.jalvinex.sf.server.services.datamart;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.DatamartReportKey;

import java.util.HashMap;

/**
 * Data object of a report of the reporting database: what it charts, at what time scale, and its
 * properties.
 */
public class DatamartReportDO extends ObjectDO {

    private static final long serialVersionUID = -4684393960146532453L;

    private String mObjectType;

    private String mTimeScale;

    private String mLabel;

    private String mDescription;

    private String mChartUrl;

    private HashMap<String, String> mProperties;


    /**
     * @return the key of the datamart report
     */
    @Override
    public DatamartReportKey getId() {
        return (DatamartReportKey) super.getId();
    }
    /**
     * @return the key of the report
     */
    @Override
    public DatamartReportKey key() {
        return getId();
    }

    /**
     * @return the kind of object the report is about
     */
    public String getObjectType() {
        return mObjectType;
    }

    /**
     * @param objectType the kind of object the report is about
     */
    public void setObjectType(String objectType) {
        mObjectType = objectType;
    }

    /**
     * @return the time scale of the report
     */
    public String getTimeScale() {
        return mTimeScale;
    }

    /**
     * @param timeScale the time scale of the report
     */
    public void setTimeScale(String timeScale) {
        mTimeScale = timeScale;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return mLabel;
    }

    /**
     * @param label the label
     */
    public void setLabel(String label) {
        mLabel = label;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description the description
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return the address of the report's chart
     */
    public String getChartUrl() {
        return mChartUrl;
    }

    /**
     * @param chartUrl the address of the report's chart
     */
    public void setChartUrl(String chartUrl) {
        mChartUrl = chartUrl;
    }

    /**
     * @return the properties of the report, by key
     */
    public HashMap<String, String> getProperties() {
        return mProperties;
    }

    /**
     * @param properties the properties of the report, by key
     */
    public void setProperties(HashMap<String, String> properties) {
        mProperties = properties;
    }
}
