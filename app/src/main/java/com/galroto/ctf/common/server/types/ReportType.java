package com.galroto.ctf.common.server.types;

/**
 * The built-in report types. At start-up each one is stored with its category, the licenses and
 * services it needs, the form that configures a report (a JSON object with a "fields" array; a
 * "wizard" field picks objects of the kind named by "object", a "dateRangePicker" field picks a
 * date range) and the chart settings. The value is the id the type is stored under and the name
 * its report handler is registered with.
 */
public enum ReportType {

    /** Artifacts closed per day in the chosen trackers. */
    ArtifactClosed(ReportCategory.ActivityReports, "Artifacts Closed",
            "Number of artifacts closed in the selected trackers over a period of time.",
            true, true, false, false, false, false,
            "{\"fields\":["
                    + "{\"name\":\"trackerIds\",\"type\":\"wizard\",\"object\":\"tracker\",\"label\":\"Trackers\",\"required\":true},"
                    + "{\"name\":\"dateRange\",\"type\":\"dateRangePicker\",\"label\":\"Date Range\",\"required\":true}]}",
            "{\"xAxisTitle\":\"Date\",\"yAxisTitle\":\"Artifacts\",\"chartSeriesName\":\"Artifacts closed\"}",
            Integer.valueOf(24)),

    /** Artifacts created per day in the chosen trackers. */
    ArtifactCreated(ReportCategory.ActivityReports, "Artifacts Created",
            "Number of artifacts created in the selected trackers over a period of time.",
            true, true, false, false, false, false,
            "{\"fields\":["
                    + "{\"name\":\"trackerIds\",\"type\":\"wizard\",\"object\":\"tracker\",\"label\":\"Trackers\",\"required\":true},"
                    + "{\"name\":\"dateRange\",\"type\":\"dateRangePicker\",\"label\":\"Date Range\",\"required\":true}]}",
            "{\"xAxisTitle\":\"Date\",\"yAxisTitle\":\"Artifacts\",\"chartSeriesName\":\"Artifacts created\"}",
            Integer.valueOf(24)),

    /** Commits per day in the chosen repositories. */
    ScmCommits(ReportCategory.ActivityReports, "Source Code Commits",
            "Number of commits to the selected repositories over a period of time.",
            false, true, false, false, false, true,
            "{\"fields\":["
                    + "{\"name\":\"repositoryIds\",\"type\":\"wizard\",\"object\":\"reps\",\"label\":\"Repositories\",\"required\":true},"
                    + "{\"name\":\"dateRange\",\"type\":\"dateRangePicker\",\"label\":\"Date Range\",\"required\":true}]}",
            "{\"xAxisTitle\":\"Date\",\"yAxisTitle\":\"Commits\",\"chartSeriesName\":\"Commits\"}",
            Integer.valueOf(24)),

    /** The artifacts of the chosen trackers. */
    Tracker(ReportCategory.TableReports, "Tracker",
            "Table of the artifacts of the selected trackers.",
            true, false, false, false, false, false,
            "{\"fields\":["
                    + "{\"name\":\"trackers\",\"type\":\"wizard\",\"object\":\"tracker\",\"label\":\"Trackers\",\"required\":true}]}",
            null,
            null),

    /** The tasks of the chosen projects. */
    Task(ReportCategory.TableReports, "Task",
            "Table of the tasks of the selected projects.",
            true, false, false, false, false, false,
            "{\"fields\":["
                    + "{\"name\":\"projectPath\",\"type\":\"wizard\",\"object\":\"proj\",\"label\":\"Projects\",\"required\":true}]}",
            null,
            null);

    private final ReportCategory mCategory;

    private final String mTitle;

    private final String mDescription;

    private final boolean mAlmRequired;

    private final boolean mDatamartRequired;

    private final boolean mEventsRequired;

    private final boolean mDevOpsRequired;

    private final boolean mCollabRequired;

    private final boolean mScmRequired;

    private final String mFormConfig;

    private final String mChartConfig;

    private final Integer mTimeToLive;

    ReportType(ReportCategory category, String title, String description, boolean almRequired,
            boolean datamartRequired, boolean eventsRequired, boolean devOpsRequired, boolean collabRequired,
            boolean scmRequired, String formConfig, String chartConfig, Integer timeToLive) {
        mCategory = category;
        mTitle = title;
        mDescription = description;
        mAlmRequired = almRequired;
        mDatamartRequired = datamartRequired;
        mEventsRequired = eventsRequired;
        mDevOpsRequired = devOpsRequired;
        mCollabRequired = collabRequired;
        mScmRequired = scmRequired;
        mFormConfig = formConfig;
        mChartConfig = chartConfig;
        mTimeToLive = timeToLive;
    }

    /**
     * @return the id of the type, e.g. "ArtifactClosed"
     */
    public String getValue() {
        return name();
    }

    public ReportCategory getCategory() {
        return mCategory;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * @return the image shown for the type; the built-in types have none
     */
    public String getImageUrl() {
        return null;
    }

    public boolean isAlmRequired() {
        return mAlmRequired;
    }

    public boolean isDatamartRequired() {
        return mDatamartRequired;
    }

    public boolean isEventsRequired() {
        return mEventsRequired;
    }

    public boolean isDevOpsRequired() {
        return mDevOpsRequired;
    }

    public boolean isCollabRequired() {
        return mCollabRequired;
    }

    public boolean isScmRequired() {
        return mScmRequired;
    }

    /**
     * @return the form that configures a report of this type, as JSON
     */
    public String getFormConfig() {
        return mFormConfig;
    }

    /**
     * @return the chart settings as JSON, or null for a table report
     */
    public String getChartConfig() {
        return mChartConfig;
    }

    /**
     * @return the hours a computed report stays cached, or null if it is not cached
     */
    public Integer getTimeToLive() {
        return mTimeToLive;
    }
}
