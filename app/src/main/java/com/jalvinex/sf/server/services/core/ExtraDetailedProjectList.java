package com.jalvinex.sf.server.services.core;

/**
 * A list of the projects of a category, as {@link ExtraDetailedProjectRow}s.
 */
public class ExtraDetailedProjectList extends DetailedProjectList<ExtraDetailedProjectRow> {

    private static final long serialVersionUID = -8600426843658932227L;

    private int mNumberItemsCurrentCategory;

    private boolean mSubCategoriesEnabled;

    /**
     * @param numberItemsCurrentCategory the number of projects in the category shown
     */
    public void setNumberItemsCurrentCategory(int numberItemsCurrentCategory) {
        mNumberItemsCurrentCategory = numberItemsCurrentCategory;
    }

    /**
     * @param subCategoriesEnabled true if the projects of sub categories are listed too
     */
    public void setSubCategoriesEnabled(boolean subCategoriesEnabled) {
        mSubCategoriesEnabled = subCategoriesEnabled;
    }
}
