package com.jalvinex.sf.server.services.integration;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.NamedValues;

/**
 * Data object of an external system: a system (such as an SCM server) that this site works with
 * through an adapter. The adapter is named by its name and category; the settings of the system
 * are the adapter parameters, whose types the adapter declares.
 */
public class ExternalSystemDO extends ObjectDO {

    private static final long serialVersionUID = 4409613772331582094L;

    private String mTitle;

    private String mDescription;

    private String mAdapterName;

    private String mAdapterCategory;

    private NamedValues mAdapterParams;

    private NamedValues mAdapterParamTypes;

    /**
     * @return the key of the external system
     */
    @Override
    public ExternalSystemKey key() {
        return (ExternalSystemKey) getId();
    }

    /**
     * @return the title of the external system
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @param title the title of the external system
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * @return the description of the external system
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description the description of the external system
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return the name of the adapter the system is reached through
     */
    public String getAdapterName() {
        return mAdapterName;
    }

    /**
     * @param adapterName the name of the adapter the system is reached through
     */
    public void setAdapterName(String adapterName) {
        mAdapterName = adapterName;
    }

    /**
     * @return the category of the adapter (for example "SCM")
     */
    public String getAdapterCategory() {
        return mAdapterCategory;
    }

    /**
     * @param adapterCategory the category of the adapter
     */
    public void setAdapterCategory(String adapterCategory) {
        mAdapterCategory = adapterCategory;
    }

    /**
     * @return the settings of the system, by parameter name; null if they were not read
     */
    public NamedValues getAdapterParams() {
        return mAdapterParams;
    }

    /**
     * @param adapterParams the settings of the system, by parameter name
     */
    public void setAdapterParams(NamedValues adapterParams) {
        mAdapterParams = adapterParams;
    }

    /**
     * @return the types of the adapter parameters, by parameter name; null if they were not read
     */
    public NamedValues getAdapterParamTypes() {
        return mAdapterParamTypes;
    }

    /**
     * @param adapterParamTypes the types of the adapter parameters, by parameter name
     */
    public void setAdapterParamTypes(NamedValues adapterParamTypes) {
        mAdapterParamTypes = adapterParamTypes;
    }
}
