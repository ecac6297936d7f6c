package com.jalvinex.sf.server.apps.datamart.digester;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A datamart report as read from the datamart configuration file by the digester: the object
 * type and time scale it reports on, how it is shown, and its metrics. The digester rules set the
 * values through the setters and add the properties and metrics through the add methods.
 */
public class Report {

    private String mObjectType;

    private String mTimeScale;

    private String mLabel;

    private String mDescription;

    private String mChartUrl;

    private final Map<String, String> mProperties = new LinkedHashMap<String, String>();

    private final List<Metric> mMetrics = new ArrayList<Metric>();

    /**
     * @return the type of the objects the report is on
     */
    public String getObjectType() {
        return mObjectType;
    }

    public void setObjectType(String objectType) {
        mObjectType = objectType;
    }

    /**
     * @return the time scale of the report
     */
    public String getTimeScale() {
        return mTimeScale;
    }

    public void setTimeScale(String timeScale) {
        mTimeScale = timeScale;
    }

    /**
     * @return the label of the report
     */
    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    /**
     * @return the description of the report
     */
    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return the address of the report's chart
     */
    public String getChartUrl() {
        return mChartUrl;
    }

    public void setChartUrl(String chartUrl) {
        mChartUrl = chartUrl;
    }

    /**
     * @return the properties of the report by name
     */
    public Map<String, String> getProperties() {
        return mProperties;
    }

    /**
     * @param name the name of a property of the report
     * @param value its value
     */
    public void addProperty(String name, String value) {
        mProperties.put(name, value);
    }

    /**
     * @return the metrics of the report, in file order
     */
    public List<Metric> getMetrics() {
        return mMetrics;
    }

    /**
     * @param metric a metric of the report
     */
    public void addMetric(Metric metric) {
        mMetrics.add(metric);
    }
}
