/*
 * Carries one adapter's name, category name, title and description as plain fields with getters
 * and setters, for one row of an adapter list. Nothing is checked or defaulted, so a field that
 * was never set reads as null.
 */
package com.jalvinex.sf.server.services.integration;

import com.jalvinex.sf.server.services.core.CustomDataRow;

/**
 * Row of an {@link AdapterList}: one deployed adapter.
 */
public class AdapterRow extends CustomDataRow {

    private static final long serialVersionUID = 2097645180380962254L;

    private String mAdapterName;

    private String mCategoryName;

    private String mTitle;

    private String mDescription;

    /**
     * The setters store the given value as it is, with no trimming or null check.
     */
    public String getAdapterName() {
        return mAdapterName;
    }

    public void setAdapterName(String adapterName) {
        mAdapterName = adapterName;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    public void setCategoryName(String categoryName) {
        mCategoryName = categoryName;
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
}
