package com.jalvinex.sf.server.apps.datamart.digester;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A metric of a datamart report as read from the datamart configuration file by the digester: the
 * family that identifies it within its report, the query computing it and the datamart version
 * that query belongs to. The digester rules set the values through the setters and add the
 * properties and parameters through the add methods.
 */
public class Metric {

    private String mDatamartVersion;

    private String mLabel;

    private String mFamily;

    private String mQuery;

    private String mPermission;

    private String mDescription;

    private boolean mEnabled;

    private final Map<String, String> mProperties = new LinkedHashMap<String, String>();

    private final Set<String> mParameters = new LinkedHashSet<String>();

    /**
     * @return the datamart version the metric's query belongs to, a decimal number
     */
    public String getDatamartVersion() {
        return mDatamartVersion;
    }

    public void setDatamartVersion(String datamartVersion) {
        mDatamartVersion = datamartVersion;
    }

    /**
     * @return the label of the metric
     */
    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    /**
     * @return the family of the metric, unique within its report
     */
    public String getFamily() {
        return mFamily;
    }

    public void setFamily(String family) {
        mFamily = family;
    }

    /**
     * @return the query computing the metric
     */
    public String getQuery() {
        return mQuery;
    }

    public void setQuery(String query) {
        mQuery = query;
    }

    /**
     * @return the permission needed to see the metric
     */
    public String getPermission() {
        return mPermission;
    }

    public void setPermission(String permission) {
        mPermission = permission;
    }

    /**
     * @return the description of the metric
     */
    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return true if the metric is enabled
     */
    public boolean getEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * @return the properties of the metric by name
     */
    public Map<String, String> getProperties() {
        return mProperties;
    }

    /**
     * @param name the name of a property of the metric
     * @param value its value
     */
    public void addProperty(String name, String value) {
        mProperties.put(name, value);
    }

    /**
     * @return the parameters of the metric's query
     */
    public Set<String> getParameters() {
        return mParameters;
    }

    /**
     * @param parameter a parameter of the metric's query
     */
    public void addParameter(String parameter) {
        mParameters.add(parameter);
    }
}
