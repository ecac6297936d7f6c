/*
 * Holds one external system as a row of an ExternalSystemList: its id, title, description, adapter
 * name and adapter category, each behind a plain getter and setter. The property names match the
 * member aliases that ExternalSystemList.getBaseQuery selects. ExternalSystemStatusRow extends
 * this row with a verification status.
 */
package com.jalvinex.sf.server.services.integration;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.ExternalSystemKey;

/**
 * Row of an {@link ExternalSystemList}: one external system.
 */
public class ExternalSystemRow extends CustomDataRow {

    private static final long serialVersionUID = -1196466342436312744L;

    /**
     * Typed key of the system, taken from the query member "id", which selects the id column of
     * the external system table.
     */
    private ExternalSystemKey mId;

    private String mTitle;

    private String mDescription;

    private String mAdapterName;

    private String mAdapterCategory;

    public ExternalSystemKey getId() {
        return mId;
    }

    public void setId(ExternalSystemKey id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getAdapterName() {
        return mAdapterName;
    }

    public void setAdapterName(String adapterName) {
        mAdapterName = adapterName;
    }

    public String getAdapterCategory() {
        return mAdapterCategory;
    }

    public void setAdapterCategory(String adapterCategory) {
        mAdapterCategory = adapterCategory;
    }
}
