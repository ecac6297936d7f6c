/*
 * Groups one report category (its id, title and description) with the list of report types offered
 * in it, as a plain mutable bean.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import java.util.List;

public class SimpleReportOfferings {

    private String mCategoryId;
    private String mCategoryTitle;
    private String mCategoryDescription;
    /**
     * The list is stored and returned by reference, and is null until setReportTypes is called.
     */
    private List<SimpleReportType> mReportTypes;

    public String getCategoryId() {
        return mCategoryId;
    }

    public void setCategoryId(final String categoryId) {
        mCategoryId = categoryId;
    }

    public String getCategoryTitle() {
        return mCategoryTitle;
    }

    public void setCategoryTitle(final String categoryTitle) {
        mCategoryTitle = categoryTitle;
    }

    public String getCategoryDescription() {
        return mCategoryDescription;
    }

    public void setCategoryDescription(final String categoryDescription) {
        mCategoryDescription = categoryDescription;
    }

    public List<SimpleReportType> getReportTypes() {
        return mReportTypes;
    }

    public void setReportTypes(final List<SimpleReportType> reportTypes) {
        mReportTypes = reportTypes;
    }

}
