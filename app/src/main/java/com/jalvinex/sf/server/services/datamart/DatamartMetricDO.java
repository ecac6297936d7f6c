package com.jalvinex.sf.server.services.datamart;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.DatamartMetricKey;
import com.jalvinex.sf.server.types.DatamartReportKey;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Data object of a metric of a report of the reporting database: its query, the permission a user
 * needs to see it, its parameters, properties and drill downs.
 */
public class DatamartMetricDO extends ObjectDO {

    private static final long serialVersionUID = 6225357133411121684L;

    private DatamartReportKey mReportId;

    private String mLabel;

    private String mDescription;

    private String mFamily;

    private String mPermission;

    private String mQuery;

    private String mDatamartVersion;

    private boolean mIsEnabled;

    private HashMap<String, String> mProperties;

    private HashSet<String> mParameters;

    private HashSet<DatamartDrillDownDO> mDrillDowns;

    /**
     * @return the key of the metric
     */
    @Override
    public DatamartMetricKey key() {
        return (DatamartMetricKey) getId();
    }

    /**
     * @return the report of the metric
     */
    public DatamartReportKey getReportId() {
        return mReportId;
    }

    /**
     * @param reportId the report of the metric
     */
    public void setReportId(DatamartReportKey reportId) {
        mReportId = reportId;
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
     * @return the family (name) of the metric
     */
    public String getFamily() {
        return mFamily;
    }

    /**
     * @param family the family (name) of the metric
     */
    public void setFamily(String family) {
        mFamily = family;
    }

    /**
     * @return the permission needed to see the metric
     */
    public String getPermission() {
        return mPermission;
    }

    /**
     * @param permission the permission needed to see the metric
     */
    public void setPermission(String permission) {
        mPermission = permission;
    }

    /**
     * @return the query of the metric
     */
    public String getQuery() {
        return mQuery;
    }

    /**
     * @param query the query of the metric
     */
    public void setQuery(String query) {
        mQuery = query;
    }

    /**
     * @return the version of the reporting database the metric is for
     */
    public String getDatamartVersion() {
        return mDatamartVersion;
    }

    /**
     * @param datamartVersion the version of the reporting database the metric is for
     */
    public void setDatamartVersion(String datamartVersion) {
        mDatamartVersion = datamartVersion;
    }

    /**
     * @return true if the metric is enabled
     */
    public boolean getIsEnabled() {
        return mIsEnabled;
    }

    /**
     * @param isEnabled true if the metric is enabled
     */
    public void setIsEnabled(boolean isEnabled) {
        mIsEnabled = isEnabled;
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

    /**
     * @return the names of the parameters of the query
     */
    public HashSet<String> getParameters() {
        return mParameters;
    }

    /**
     * @param parameters the names of the parameters of the query
     */
    public void setParameters(HashSet<String> parameters) {
        mParameters = parameters;
    }

    /**
     * @return the drill downs from the metric
     */
    public HashSet<DatamartDrillDownDO> getDrillDowns() {
        return mDrillDowns;
    }

    /**
     * @param drillDowns the drill downs from the metric
     */
    public void setDrillDowns(HashSet<DatamartDrillDownDO> drillDowns) {
        mDrillDowns = drillDowns;
    }
}
