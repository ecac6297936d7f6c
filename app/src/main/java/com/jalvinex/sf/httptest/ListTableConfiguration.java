package com.jalvinex.sf.httptest;

/**
 * A class for specifying the type and attributes of a list table. This class
 * defines some constants for commonly used configurations.
 */
public class ListTableConfiguration {

    /**
     * Each flag tells ListTable which rows surround the data; there are no setters, so the flags
     * are fixed once constructed.
     */
    private boolean mUsingTitle;

    private boolean mUsingInstructions;

    private boolean mUsingFilters;

    private boolean mUsingFooter;

    private boolean mInsideTab;

    /**
     * Set only by the private float constructor.
     */
    private boolean mReallyBare;

    private boolean mIsOnlyData;

    /**
     * The configuration for a field value list table.
     */
    public static final ListTableConfiguration FIELD_VALUE_LIST = new ListTableConfiguration(
            true, true, false, true);

    /**
     * The configuration for an item list table.
     */
    public static final ListTableConfiguration ITEM_LIST = new ListTableConfiguration(
            true, false, true, true);

    /**
     * The configuration for an item list table without title and footer.
     */
    public static final ListTableConfiguration ITEM_LIST_WITHOUT_HEADER_FOOTER = new ListTableConfiguration(
            false, false, true, false);
    
    /**
     * No title, instructions, filter or footer: the header is row 0 and data starts at row 1.
     */
    public static final ListTableConfiguration ITEM_LIST_WITHOUT_HEADER_FOOTER_FILTER = new ListTableConfiguration(
            false, false, false, false);

    /**
     * The configuration for a non-filtered list table.
     */
    public static final ListTableConfiguration NON_FILTERED_LIST = new ListTableConfiguration(
            true, false, false, true);

    /**
     * The configuration for a package summary list table.
     */
    public static final ListTableConfiguration PACKAGE_SUMMARY_LIST = new ListTableConfiguration(
            false, true, true, false);

    /**
     * The configuration for an association list table.
     */
    public static final ListTableConfiguration ASSOCIATION_LIST = new ListTableConfiguration(
            false, false, false, true);

    /**
     * Like ASSOCIATION_LIST but with a tab row above the header, so the header is row 1, data
     * starts at row 2, and one footer row follows.
     */
    public static final ListTableConfiguration ASSOCIATION_LIST_WITH_TAB = new ListTableConfiguration(
            false, false, false, true, true);

    /**
     * The configuration for a bare table.
     */
    public static final ListTableConfiguration BARE_TABLE = new ListTableConfiguration(
            1F);

    /**
     * Data-only with no title: ListTable reads the header from row 0 and also treats row 0 as the
     * first data row, with no footer.
     */
    public static final ListTableConfiguration FIELD_VALUE_LIST_NO_HEADER = new ListTableConfiguration(
            false, false, false, false, false, true);

    /**
     * The configuration for a field value list table with a header but no
     * footer.
     */
    public static final ListTableConfiguration FIELD_VALUE_LIST_HEADER_NO_FOOTER = new ListTableConfiguration(
            false, true, false, false, false, false);

    /**
     * Create a new ListTableConfiguration.
     * 
     * @param usingTitle
     *            true if the table is inside a div with a title row
     * @param usingInstructions
     *            true if the table is inside a div with an instructions row
     * @param usingFilters
     *            true if the table is inside a div with a filter row
     * @param usingFooter
     *            true if the table has a footer row
     */
    public ListTableConfiguration(boolean usingTitle,
            boolean usingInstructions, boolean usingFilters, boolean usingFooter) {
        // The four-argument form is never inside a tab, never data-only and never bare.
        mUsingFilters = usingFilters;
        mUsingFooter = usingFooter;
        mUsingInstructions = usingInstructions;
        mUsingTitle = usingTitle;
        mInsideTab = false;
        mIsOnlyData = false;
    }

    /**
     * Create a new ListTableConfiguration.
     * 
     * @param usingTitle
     *            true if the table is inside a div with a title row
     * @param usingInstructions
     *            true if the table is inside a div with an instructions row
     * @param usingFilters
     *            true if the table is inside a div with a filter row
     * @param usingFooter
     *            true if the table has a footer row
     * @param insideTab
     *            true if the table is within a tab
     */
    public ListTableConfiguration(boolean usingTitle,
            boolean usingInstructions, boolean usingFilters,
            boolean usingFooter, boolean insideTab) {
        // Data-only stays false.
        mUsingFilters = usingFilters;
        mUsingFooter = usingFooter;
        mUsingInstructions = usingInstructions;
        mUsingTitle = usingTitle;
        mInsideTab = insideTab;
        mIsOnlyData = false;
    }

    /**
     * Create a new ListTableConfiguration.
     * 
     * @param usingTitle
     *            true if the table is inside a div with a title row
     * @param usingInstructions
     *            true if the table is inside a div with an instructions row
     * @param usingFilters
     *            true if the table is inside a div with a filter row
     * @param usingFooter
     *            true if the table has a footer row
     * @param insideTab
     *            true if the table is within a tab
     * @param isOnlyData
     *            true if the table is ONLY a data table
     */
    public ListTableConfiguration(boolean usingTitle,
            boolean usingInstructions, boolean usingFilters,
            boolean usingFooter, boolean insideTab, boolean isOnlyData) {
        // In ListTable, data-only overrides both offsets whatever the other flags say, except that
        // a title then puts data at row 1.
        mUsingFilters = usingFilters;
        mUsingFooter = usingFooter;
        mUsingInstructions = usingInstructions;
        mUsingTitle = usingTitle;
        mInsideTab = insideTab;
        mIsOnlyData = isOnlyData;
    }

    /**
     * Create a configuration for a bare table.
     * 
     * @param notUsed
     *            ignored; only distinguishes this constructor
     */
    private ListTableConfiguration(float notUsed) {
        // Every other flag keeps its default false, so ListTable starts data at row 0 with no
        // footer.
        mReallyBare = true;
    }

    /**
     * Check whether the table uses filters.
     * 
     * @return true if the table uses filters
     */
    public boolean isUsingFilters() {
        return mUsingFilters;
    }

    /**
     * Check whether the table uses a footer.
     * 
     * @return true if the table uses a footer
     */
    public boolean isUsingFooter() {
        return mUsingFooter;
    }

    /**
     * Check whether the table uses instructions.
     * 
     * @return true if the table uses instructions
     */
    public boolean isUsingInstructions() {
        return mUsingInstructions;
    }

    /**
     * Check whether the table uses a title.
     * 
     * @return true if the table uses a title
     */
    public boolean isUsingTitle() {
        return mUsingTitle;
    }

    /**
     * @return true if the table is within a tab
     */
    public boolean isInsideTab() {
        return mInsideTab;
    }

    /**
     * @return the isOnlyData
     */
    public boolean isOnlyData() {
        return mIsOnlyData;
    }

    /**
     * @return if this is just a bare table
     */
    public boolean isBare() {
        return mReallyBare;
    }

}
