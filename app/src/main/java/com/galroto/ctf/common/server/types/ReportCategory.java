package com.galroto.ctf.common.server.types;

/**
 * The categories of the built-in report types. The value is the id the category is stored under.
 */
public enum ReportCategory {

    /** Charts of project activity over time, from the datamart. */
    ActivityReports("Activity Reports", "Charts of project activity over a period of time."),

    /** Tables of the current objects of a project. */
    TableReports("Table Reports", "Tables of the current objects of a project.");

    private final String mTitle;

    private final String mDescription;

    ReportCategory(String title, String description) {
        mTitle = title;
        mDescription = description;
    }

    /**
     * @return the id of the category, e.g. "ActivityReports"
     */
    public String getValue() {
        return name();
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }
}
