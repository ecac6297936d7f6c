package com.jalvinex.sf.server.services.integration;

import com.jalvinex.sf.server.services.core.EntityDO;
import com.jalvinex.sf.server.types.NamedValue;

/**
 * Data object of a deployed integration adapter: what it is called, what it connects to and the
 * parameters an external system reached through it has (their types and default values).
 */
public class AdapterDO extends EntityDO {

    private static final long serialVersionUID = -2386412102898633417L;

    private String mAdapterName;

    private String mAdapterCategory;

    private String mTitle;

    private String mDescription;

    private String mAdapterVersion;

    private NamedValue[] mAdapterParamTypes;

    private NamedValue[] mAdapterParams;

    /**
     * @return the name of the adapter
     */
    public String getAdapterName() {
        return mAdapterName;
    }

    /**
     * @param adapterName the name of the adapter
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
     * @return the title of the adapter
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @param title the title of the adapter
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * @return the description of the adapter
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description the description of the adapter
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return the version of the adapter
     */
    public String getAdapterVersion() {
        return mAdapterVersion;
    }

    /**
     * @param adapterVersion the version of the adapter
     */
    public void setAdapterVersion(String adapterVersion) {
        mAdapterVersion = adapterVersion;
    }

    /**
     * @return the parameters of the adapter, each with the name of its type
     */
    public NamedValue[] getAdapterParamTypes() {
        return mAdapterParamTypes;
    }

    /**
     * @param adapterParamTypes the parameters of the adapter, each with the name of its type
     */
    public void setAdapterParamTypes(NamedValue[] adapterParamTypes) {
        mAdapterParamTypes = adapterParamTypes;
    }

    /**
     * @return the parameters of the adapter, each with its default value
     */
    public NamedValue[] getAdapterParams() {
        return mAdapterParams;
    }

    /**
     * @param adapterParams the parameters of the adapter, each with its default value
     */
    public void setAdapterParams(NamedValue[] adapterParams) {
        mAdapterParams = adapterParams;
    }
}
