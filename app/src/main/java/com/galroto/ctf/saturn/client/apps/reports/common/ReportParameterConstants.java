/*
 * Holds the fixed parameter keys, field names and marker values that ReportHelper uses to read and
 * rewrite report parameter maps. TRACKER_DYNAMIC_FIELDS and TRACKER_DYNAMIC_PARAMETERS are read
 * together by index, so the per-tracker keys of the edit form and the grouped maps used for
 * viewing line up. VALUE_WILDCARD and WILDCARD_ARRAY stand for "all values" wherever a selection
 * is missing or contains the wildcard. DEFAULT_DATE_FIELDS names the keys that convertDateFields
 * turns into Date objects.
 */
package com.galroto.ctf.saturn.client.apps.reports.common;

/**
 * Constants for report parameters
 * 
 * 
 */
public class ReportParameterConstants {

	/**
	 * tracker application parameters
	 */
	public final static String TRACKER_IDS = "trackerIds";
	public final static String REPOSITORY_IDS = "repositoryIds";
	/**
	 * Inside a custom date range map these keys hold epoch milliseconds as Long, which
	 * getDateRange turns into Date values through getDateFromParameters.
	 */
	public final static String FROM_DATE = "fromDate";
	public final static String TO_DATE = "toDate";
	public final static String TIME_SCALE = "timeScale";
	public final static String DISPLAY_TYPE = "chartDisplayType";
	public final static String EXCLUDED_DAYS = "excludedDays";
	public final static String DATE_RANGE = "dateRange";
	public final static String MULTI_SELECT_GRID = "multiSelectGrid";
	public final static String MULTI_SELECT_USER_FLEX_FIELD = "multiSelectUserFlexField";
	/**
	 * Key of the range identifier inside a date range map; getDateRange passes it to
	 * DateRangeEnum.getInstance unless it equals CUSTOM_DATE_RANGE.
	 */
	public final static String ID = "id";
	public final static String PROJECT_PATH = "projectPath";
	/**
	 * The map form of convertListToArray tests lists against the literal "*" rather than this
	 * constant, so the two must stay equal.
	 */
	public final static String VALUE_WILDCARD = "*";
	public final static String DISPLAY_COLUMN = "displayColumn";
	public final static String PRIORITY = "priority";
	public final static String STATUS = "status";
	public final static String MIN_START_DATE = "minStartDate";
	public final static String MAX_START_DATE = "maxStartDate";
	public final static String MIN_END_DATE = "minEndDate";
	public final static String MAX_END_DATE = "maxEndDate";
    
	/**
	 * convertDateFields keeps a Date as it is and reads any other non-null value as a Long; any
	 * other type throws a RuntimeException, for example "Invalid minStartDate".
	 */
	public final static String[] DEFAULT_DATE_FIELDS = {
		MIN_START_DATE,
		MAX_START_DATE,
		MIN_END_DATE,
		MAX_END_DATE};
	public final static String[] WILDCARD_ARRAY = new String[] {VALUE_WILDCARD};

	
	/**
	 * Tracker field names
	 */
	public final static String STATUS_FIELD = "Status";
	public final static String CATEGORY_FIELD = "Category";
	public final static String FIELDS_FIELD = "Fields";
	public final static String REPORTED_IN_RELEASES_FIELD = "ReportedInReleases";
	public final static String FIXED_IN_RELEASES_FIELD = "FixedInReleases";
	/**
	 * Must match TRACKER_DYNAMIC_PARAMETERS in length and order: for tracker "t1", index 0 joins
	 * key "t1Status" with grouped parameter "status".
	 */
	public final static String[] TRACKER_DYNAMIC_FIELDS = {
		STATUS_FIELD,
		CATEGORY_FIELD,
		REPORTED_IN_RELEASES_FIELD,
		FIXED_IN_RELEASES_FIELD,
		FIELDS_FIELD};
	
    /**
     * Finding any of these keys set in a map marks it as old format, which makes
     * convertTrackerParametersForView return early and convertTrackerParametersForEdit expand the
     * map into per-tracker keys.
     */
    public final static String[] TRACKER_DYNAMIC_PARAMETERS = {
		STATUS,
		"category",
		"reportedInReleases",
		"fixedInReleases",
		DISPLAY_COLUMN};
	/**
	 * parameter names in parameter structures
	 */
	public final static String FIELDS = "fields";
	public final static String NAME = "name";
	public final static String OBJECT = "object";
	public final static String TYPE = "type";
	public final static String TRACKER_TYPE = "trackerType";
	public final static String GROUP_IMAGE = "groupImage";
	public final static String GROUP_NAME = "groupName";
	public final static String FIELD_TYPE = "fieldType";
	public final static String REQUIRED = "required";
	public final static String VALUES = "values";
	public final static String FIELD_LABEL = "fieldLabel";
	public final static String FLEX_FIELD = "flexField";


	public final static String FIELD_DEFINITION = "fieldDefinition";
	public final static String FIELD_MAX_SELECTION = "max";
	public final static String WIZARD = "wizard";
	public final static String DATE_RANGE_PICKER = "dateRangePicker";
        
    /**
     * A planning folder equal to this value gets no project path prefix when tracker parameters
     * are converted for viewing.
     */
    public final static String NONE_FIELD_VALUE = "None";
    
    public final static String NONE_KEY_VALUE = "---";
	
	/**
	 * Path prefix of tracker icon images
	 */
	public final static String TRACKER_IMAGE_URL = "/sf-images/tracker/icons/";
	
	public final static String TRUE = "true";
	public final static String GRATER_THAN = " &gt ";
	public final static String URL_VIEW_USER = "global/do/viewUser";
	public final static String VALUE = "value";
	public final static String URL = "url";
	public static final String PUBLIC = "Public";
	public static final String PRIVATE = "Private";
	
	//Task Specific
	public final static String SUBMITTED_ON_DATE = "submittedOnDate";
	public final static String LAST_MODIFIED_DATE = "lastModifiedDate";
	public final static String CLOSED_DATE = "closedDate";

	//Specific to report runner page, grid, summary statistics and others
	public final static String CUSTOM_DATE_RANGE = "custom";
    
    public final static String TRACKER_GROUP_BY = "trackerGroupBy";

    public final static String NONE = "none";

    public final static String SUMMARY_STATISTICS = "summaryStatistics";
    
    public final static String REPORT_GRID_DATA = "reportGridData";
    
    public final static String JSON_OBJECT_DATE = "date";  
    
    public final static String JSON_OBJECT_VALUE = "value";  
    
    public final static String JSON_OBJECT_PROJECT_ID = "projectId";
    
    public final static String JSON_OBJECT_PROJECT_TITLE = "projectTitle";
    
    public final static String JSON_OBJECT_TITLE = "title";
    
    public final static String JSON_OBJECT_OBJECT_DETAILS = "objectDetails";
    
    public final static String JSON_OBJECT_ID = "id";
    
    public final static String JSON_OBJECT_COUNT = "count";
    
    public final static String JSON_OBJECT_MESSAGE = "message";
    
    public final static String JSON_OBJECT_DRILLDOWN_ARRAY = "drilldownArray";
    
    public final static String JSON_OBJECT_OBJECT_ID = "ObjectId";
    
    public final static String CUSTOMER_FIELD = "Customer";
	public final static String GROUP_FIELD = "Group";
	


}
