package com.jalvinex.sf.client.apps.reporting;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.reporting.service.ReportingService;
import com.galroto.ctf.saturn.client.apps.reports.DateRange;
import com.galroto.ctf.saturn.client.apps.reports.common.ReportHelper;
import com.galroto.ctf.saturn.client.apps.reports.common.TrackerReportFlexFieldFilter;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.filter.DateFilter;
import com.jalvinex.sf.common.filter.FieldValueFilter;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.NumericFilter;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.reporting.ArtifactGraphReportList;
import com.jalvinex.sf.server.services.reporting.ArtifactReportList;
import com.jalvinex.sf.server.services.reporting.ArtifactReportListFilter;
import com.jalvinex.sf.server.services.reporting.ReportDO;
import com.jalvinex.sf.server.services.reporting.TrackerReportConstants;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Utilities to build and run tracker reports.
 *
 */
public abstract class TrackerReportUtil {

    private static final String TRACKER_APP_NAME = TrackerApplication.getName();
    private static final String NEW_ARTIFACT = "newArtifacts";
    private static final String EDITED_ARTIFACT = "editedArtifacts";
    /**
     * These patterns strip everything but letters, or everything but digits, from a parameter key
     * to split it into a column name and an index.
     */
    private static final String REGEX_STRING = "[^A-Za-z]";
    private static final String REGEX_NUMBERS = "[^0-9]";
    /**
     * This pattern is used with String.matches, so the whole key must be "d" followed by digits.
     */
    private static final String REGEX_DATE_FLEX_FIELD = "d[0-9]+";

    /**
     * Get the maps containing - key - Tracker Id which is used ot the group artifact list value -
     * total number of artifacts in that particular tracker.
     *
     * @param request          HttpServletRequest which comes from the current context *
     * @param reportParameters parameterMap for which values have to be fetching from reportForm *
     * @param projectId        ProjectKey current project key *
     * @return Map  map containing key- trackerId value- total artifact count
     */
    public static Map<String, Integer> getTrackersTotal(HttpServletRequest request, Map reportParameters, ProjectKey projectId) {

        Map<String, Integer> trackersTotalMap = new HashMap<>();
        List trackerSummaryList = getTrackerArtifactsCountList(request, reportParameters, projectId);
        if (trackerSummaryList != null && !trackerSummaryList.isEmpty()) {
            Iterator iterator = trackerSummaryList.iterator();
            while (iterator.hasNext()) {
                Object[] resultRow = (Object[]) iterator.next();
                // Each row holds the tracker id at index 0 and the count at index 1. The count is
                // parsed from its text, so a non-integer value throws NumberFormatException. A
                // repeated tracker id keeps the last row's count.
                trackersTotalMap.put(resultRow[0].toString(), new Integer(resultRow[1].toString()));
            }
        }
        return trackersTotalMap;
    }

    /**
     * Get the title for each tracker
     *
     * @param request          HttpServletRequest which comes from the current context *
     * @param reportParameters parameterMap for which values have to be fetching from reportForm *
     * @return Map  map containing key- trackerId value- tracker title
     */
    public static Map<String, String> getTrackersTitle(HttpServletRequest request, Map reportParameters) {
        Map<String, String> trackersTitleMap = new HashMap<>();
        TrackerService tracker = ServiceUtil.getTrackerService();
        // The "trackers" parameter must be present, since a null array throws.
        String[] trackerIds = (String[]) reportParameters.get("trackers");
        for (String trackerId : trackerIds) {

            TrackerDO trackerDO;
            try {
                // A tracker that cannot be found is left out of the map, so callers must allow for
                // a missing title.
                TrackerKey trackerKey = new TrackerKey(trackerId);
                trackerDO = tracker.getTrackerData(trackerKey, false, new UserSessionKey[]{SessionManager.getUserSessionKey(request)});
                trackersTitleMap.put(trackerId, trackerDO.getTitle());
            } catch (NoSuchObjectException e) {

            }

        }
        return trackersTitleMap;
    }

    /**
     * Returns list of all fields for the selected tracker
     *
     * @param request          HttpServletRequest which comes from the current context *
     * @param reportParameters Map which comes as the result of Query custom artifact search form *
     * @return Map map containing key- trackerId value- as map of type key - columnname and value name
     */
    public static Map getDisplayColumnMap(HttpServletRequest request, Map reportParameters) {
        FieldService fieldService = ServiceUtil.getFieldService();

        String trackerIds[] = (String[]) reportParameters.get("trackers");
        Map columnArrMap = (Map) reportParameters.get("displayColumn");
        FieldDO[] fields;
        Map displayColumnMap = new HashMap();
        for (String trackerId : trackerIds) {
            String columnArray[] = (String[]) columnArrMap.get(trackerId);

            try {
                TrackerKey trackerKey = new TrackerKey(trackerId);
                fields = fieldService.getAllFields(trackerKey, new UserSessionKey[]{SessionManager.getUserSessionKey(request)});
            } catch (NoSuchObjectException e) {
                // A tracker that cannot be found is skipped and has no entry in the result.
                continue;
            }
            // The tracker title column is never offered here, because includeTracker is false.
            Map fieldInfo = getColumnMap(request, fields, false);

            // A missing, empty or wildcard-led column list selects every column of the tracker.
            if (columnArray == null || columnArray.length == 0 || "*".equals(columnArray[0])) {
                displayColumnMap.put(trackerId, fieldInfo);
            } else {
                // Chosen columns keep the order the user gave them. Names the tracker does not
                // offer are dropped.
                Map customFieldMap = new LinkedHashMap();
                for (String column : columnArray) {
                    if (fieldInfo.containsKey(column)) {
                        customFieldMap.put(column, fieldInfo.get(column));
                    }
                }
                displayColumnMap.put(trackerId, customFieldMap);
            }

        }

        return displayColumnMap;
    }

    /**
     * Get the maps containing ReportArtifact data for all the artifacts for which the tracker data
     * has to be displayed. The Map contains key as "all" which can be used to get the complets list
     * of artifacts or a particular tracker Id which will be used to separate artifacts based on the
     * tracker.
     *
     * @param request        HttpServletRequest which comes from the current context *
     * @param reportData     ReportDO report for which the project Id and partameterMap will be fetched *
     * @param allTrackerRows boolean flag to determine if artifcats belonging to all trackers in report should be included if true or for the specific trackers mentioned in the query form if false *
     * @return Map  map containing user defined artifact data
     */
    public static Map<String, ArtifactReportList> getArtifactDetailList(HttpServletRequest request, ReportDO reportData, boolean allTrackerRows) {
        return getArtifactDetailList(request, reportData.getReportParameters(), reportData.getProjectId(), allTrackerRows);
    }

    /**
     * Runs the tracker report for the given report parameters and project.
     *
     * @param request        HttpServletRequest which comes from the current context
     * @param parameterMap   report parameters
     * @param projectKey     project to report on
     * @param allTrackerRows whether rows of all trackers in the report are included
     * @return Map map containing user defined artifact data
     */
    public static Map<String, ArtifactReportList> getArtifactDetailList(HttpServletRequest request, Map parameterMap, ProjectKey projectKey, boolean allTrackerRows) {
        ReportingService reporting = ServiceUtil.getReportingService();

        Map reportedInReleaseMap = (Map) parameterMap.get("reportedInReleases");
        Map fixedInReleaseMap = (Map) parameterMap.get("fixedInReleases");

        boolean newArtifacts = false;
        boolean editedArtifacts = false;

        // The maturity parameter must be present. Its two flags are passed to the service as
        // separate arguments.
        Map artifactMaturity = getArtifactMaturity(parameterMap);
        newArtifacts = ((Boolean) artifactMaturity.get(NEW_ARTIFACT)).booleanValue();
        editedArtifacts = ((Boolean) artifactMaturity.get(EDITED_ARTIFACT)).booleanValue();

        try {
            // Rows are sorted by tracker title first, with the tracker id breaking ties between
            // trackers of the same title, then by priority and status.
            String[] sortColumns = new String[]{"folderTitle", "folderId", "priority", "status"};
            String trackerIds[] = (String[]) parameterMap.get("trackers");
            Map displayColumns = (Map) parameterMap.get("displayColumn");
            Iterator iterator = displayColumns.entrySet().iterator();
            Set columnFilter = new HashSet();
            while (iterator.hasNext()) {
                Map.Entry me = (Map.Entry) iterator.next();
                String[] value = (String[]) me.getValue();
                // The "*" itself is added before the break, and any columns listed after it for
                // that tracker are not added.
                for (String val : value) {
                    columnFilter.add(val);
                    if ("*".equals(val)) {
                        // A wildcard stands for all columns of the tracker
                        break;
                    }
                }
            }

            String[] requiredQueryColumns = new String[]{"id",
                    "name",
                    "folderId",
                    "folderTitle",
                    "folderPathString",
                    "assignedToFullname",
                    "assignedToUsername",
                    "status",
                    "statusClass",
                    "priority",
                    "projectId",
                    "projectPathString",
                    "teamId",
                    "teamTitle"};
            // The required columns are always fetched in addition to the selected ones. The set
            // drops duplicates.
            columnFilter.addAll(Arrays.asList(requiredQueryColumns));

            // summary statistics
            if ("Sum Of Effort".equals(parameterMap.get("summaryStatistics"))) {
                columnFilter.add("estimatedEffort");
                columnFilter.add("autosumming");
                columnFilter.add("dependencyChildren");
            } else if ("Sum Of Points".equals(parameterMap.get("summaryStatistics"))) {
                columnFilter.add("points");
                columnFilter.add("autoSummingPoints");
                columnFilter.add("dependencyChildren");
            }

            // grouping

            if ("Category".equals(parameterMap.get("trackerGroupBy"))) {
                columnFilter.add("category");
            } else if ("Customer".equals(parameterMap.get("trackerGroupBy"))) {
                columnFilter.add("customer");
            } else if ("Group".equals(parameterMap.get("trackerGroupBy"))) {
                // Grouping by "Group" reads the column "groupValue", the same key getColumnMap
                // uses for the group field.
                columnFilter.add("groupValue");
            }

            return reporting.executeTrackerReport(projectKey, trackerIds, (createFilter(parameterMap, request, true)), isUsingReleases(reportedInReleaseMap), isUsingReleases(fixedInReleaseMap), newArtifacts, editedArtifacts, sortColumns, columnFilter, allTrackerRows, new UserSessionKey[]{SessionManager.getUserSessionKey(request)});
        } catch (RBACPermissionDeniedException rbacPermissionDeniedException) {
            // Without permission the caller gets an empty list under "all" instead of an
            // exception. No per-tracker keys are present.
            HashMap reportResultData = new HashMap();
            reportResultData.put("all", new ArtifactReportList());
            return reportResultData;
        } catch (SearchQuerySyntaxException e) {
            // A query syntax error is rethrown unchecked.
            throw new SfSystemException(e);
        }
    }

    /**
     * Get the List containing total count of artifacts for each tracker.
     *
     * @param request    HttpServletRequest which comes from the current context *
     * @param reportData ReportDO report for which the project Id and partameterMap will be fetched *
     * @return List  List containing user defined artifact data. Each row Mapped to a particlar tracker iD
     */
    public static List getTrackerArtifactsCountList(HttpServletRequest request, ReportDO reportData) {
        return getTrackerArtifactsCountList(request, reportData.getReportParameters(), reportData.getProjectId());
    }

    /**
     * Counts the artifacts of each tracker for the given report parameters and project.
     *
     * @param request      HttpServletRequest which comes from the current context
     * @param parameterMap report parameters
     * @param projectKey   project to report on
     * @return List rows of tracker id and artifact count, or null if permission is denied
     */
    public static List getTrackerArtifactsCountList(HttpServletRequest request, Map parameterMap, ProjectKey projectKey) {
        ReportingService reporting = ServiceUtil.getReportingService();

        Map reportedInReleaseMap = (Map) parameterMap.get("reportedInReleases");
        Map fixedInReleaseMap = (Map) parameterMap.get("fixedInReleases");

        boolean newArtifacts = false;
        boolean editedArtifacts = false;

        Map artifactMaturity = getArtifactMaturity(parameterMap);
        newArtifacts = ((Boolean) artifactMaturity.get(NEW_ARTIFACT)).booleanValue();
        editedArtifacts = ((Boolean) artifactMaturity.get(EDITED_ARTIFACT)).booleanValue();
        String trackerIds[];
        try {
            trackerIds = (String[]) parameterMap.get("trackers");
            Set columnFilter = new HashSet();

            String[] requiredQueryColumns = new String[]{"id",
                    "folderId"};
            columnFilter.addAll(Arrays.asList(requiredQueryColumns));

            return reporting.executeTrackerArtifactCount(projectKey, trackerIds, (createFilter(parameterMap, request, false)), isUsingReleases(reportedInReleaseMap), isUsingReleases(fixedInReleaseMap), newArtifacts, editedArtifacts, columnFilter, new UserSessionKey[]{SessionManager.getUserSessionKey(request)});
        } catch (RBACPermissionDeniedException rbacPermissionDeniedException) {
            // Permission denial yields null rather than an empty list. getTrackersTotal treats
            // null as no rows.
            return null;
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }


    }

    /**
     * Get the List containing the ReportAriqactgraph object for all the trackers. This will be used
     * to retrive the graphs which will be displayed in the report as per the query data.
     *
     * @param request    HttpServletRequest which comes from the current context *
     * @param reportData ReportDO report for which the project Id and partameterMap will be fetched *
     * @return ArtifactGraphReportList List containing user defined artifact data
     */
    public static ArtifactGraphReportList getArtifactGraphList(HttpServletRequest request, ReportDO reportData) throws RBACPermissionDeniedException,
            SearchQuerySyntaxException {

        // Unlike the detail and count queries, permission and query-syntax errors propagate to the
        // caller here.
        ReportingService reporting = ServiceUtil.getReportingService();
        boolean newArtifacts = false;
        boolean editedArtifacts = false;
        String trackerIds[];
        Map parameterMap = reportData.getReportParameters();
        Map reportedInReleaseMap = (Map) parameterMap.get("reportedInReleases");
        Map fixedInReleaseMap = (Map) parameterMap.get("fixedInReleases");
        trackerIds = (String[]) parameterMap.get("trackers");

        Map artifactMaturity = getArtifactMaturity(parameterMap);
        newArtifacts = ((Boolean) artifactMaturity.get(NEW_ARTIFACT)).booleanValue();
        editedArtifacts = ((Boolean) artifactMaturity.get(EDITED_ARTIFACT)).booleanValue();
        // Graphs are built from the common filter alone, so per-tracker status, category, release
        // and flex-field conditions do not narrow them.
        Map<String, Filter> filters = createFilter(parameterMap, request, false);

        return reporting.executeTrackerGraphReport(reportData.getProjectId(), trackerIds, filters.get("common"), isUsingReleases(reportedInReleaseMap), isUsingReleases(fixedInReleaseMap), newArtifacts, editedArtifacts, new UserSessionKey[]{SessionManager.getUserSessionKey(request)});
    }

    /**
     * Utility method to verify if the map contains valid data
     *
     * @param releaseValueMap Map containing tracker Id mapped to the filters values *
     * @return boolean Indicates if the map contains filter values
     */
    private static boolean isUsingReleases(Map releaseValueMap) {
        // Returns true as soon as any tracker has a real release selection. A null map, or only
        // wildcard or empty entries, gives false.
        if (releaseValueMap != null) {
            Iterator iterator = releaseValueMap.values().iterator();
            while (iterator.hasNext()) {
                String[] releases = (String[]) iterator.next();
                if (isValidFilter(releases)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Utility method to return a map contining the boolean to indicate whether to consider new
     * artifact and edited artifacts.
     *
     * @param parameterMap parameterMap for which values have to be fetching from reportForm *
     * @return Map  map containing key for new and edited artifacts
     */
    private static Map<String, Boolean> getArtifactMaturity(Map parameterMap) {

        boolean newArtifacts = false;
        boolean editedArtifacts = false;
        Map artifactMaturity = new HashMap();
        String[] maturity = (String[]) parameterMap.get("maturity");
        // A null maturity array throws here. "*" turns on both flags, unknown values are ignored,
        // and an empty array leaves both false.
        for (String maturityValue : maturity) {
            if ("new".equals(maturityValue)) {
                newArtifacts = true;
            } else if ("edited".equals(maturityValue)) {
                editedArtifacts = true;
            } else if ("*".equals(maturityValue)) {
                newArtifacts = true;
                editedArtifacts = true;
            }
        }
        artifactMaturity.put(NEW_ARTIFACT, newArtifacts);
        artifactMaturity.put(EDITED_ARTIFACT, editedArtifacts);
        return artifactMaturity;
    }

    /**
     * Returns the date unchanged, or moved forward to the last millisecond of its day when it is
     * an end date.
     *
     * @param date      Input date *
     * @param isEndDate boolean flag to indicate if the input date is the end date or start date *
     * @return Date Date rounded to day off
     */
    private static Date roundedDate(Date date, boolean isEndDate) {
        Instant i = date.toInstant();
        if (isEndDate) {
            // The end date is moved forward by a fixed 86,399,999 ms and is not cut back to a day
            // boundary. It lands on the last millisecond of the day only when the input is at
            // midnight: 00:00:00.000 becomes 23:59:59.999 of the same day. The sum is done on an
            // Instant, so no time zone or daylight-saving shift is applied.
            Instant eod = i.plus(Duration.ofHours(23)
                    .plusMinutes(59)
                    .plusSeconds(59)
                    .plusMillis(999));
            return Date.from(eod);
        }
        // Start dates are passed through unchanged, including any time of day they carry.
        return Date.from(i);
    }

    /**
     * Creates the various filter options filter.
     *
     * @param parameterMap parameterMap for which values have to be fetching from reportForm *
     * @param request      HttpServletRequest which comes from the current context *
     * @return Map  map of per-tracker filters plus the common filter under the key "common"
     */
    private static Map<String, Filter> createFilter(Map parameterMap, HttpServletRequest request, boolean includeUserFlexField) {
        FilterCombiner filter = new FilterAndCombiner();

        String priorties[] = (String[]) parameterMap.get("priority");
        // The priority array must be non-empty. "*" means all priorities only when it is the sole
        // value, and any longer list is filtered as numbers.
        if (priorties.length > 1 || !"*".equals(priorties[0])) {
            NumericFilter priorityFilter = NumericFilter.newInFilter(ArtifactReportListFilter.PRIORITY, ReportingUtil.convertToNumberArray(priorties));
            filter.add(priorityFilter);
        }

        // Start bounds use an after filter on the date as given, and end bounds use a before
        // filter on the end of that day. With midnight dates, a range from one day to the same day
        // covers that whole day.
        DateRange submittedOn = ReportHelper.getDateRange(parameterMap, "submittedOnDate");
        Date sDate;
        if (submittedOn.getStartDate() != null) {
            sDate = roundedDate(submittedOn.getStartDate(), false);
            filter.add(DateFilter.newAfterFilter(ArtifactReportListFilter.SUBMITTED_DATE, sDate));
        }

        if (submittedOn.getEndDate() != null) {
            Date eDate = roundedDate(submittedOn.getEndDate(), true);
            filter.add(DateFilter.newBeforeFilter(ArtifactReportListFilter.SUBMITTED_DATE, eDate));
        }

        DateRange lastModified = ReportHelper.getDateRange(parameterMap, "lastModifiedDate");
        if (lastModified.getStartDate() != null) {
            sDate = roundedDate(lastModified.getStartDate(), false);
            filter.add(DateFilter.newAfterFilter(ArtifactReportListFilter.LAST_MODIFIED_DATE, sDate));
        }

        if (lastModified.getEndDate() != null) {
            Date eDate = roundedDate(lastModified.getEndDate(), true);
            filter.add(DateFilter.newBeforeFilter(ArtifactReportListFilter.LAST_MODIFIED_DATE, eDate));
        }

        // Closed Date
        DateRange closed = ReportHelper.getDateRange(parameterMap, "closedDate");
        if (closed.getStartDate() != null) {
            sDate = roundedDate(closed.getStartDate(), false);
            filter.add(DateFilter.newAfterFilter(TrackerReportConstants.FILTER_CLOSED_DATE, sDate));
        }

        if (closed.getEndDate() != null) {
            Date eDate = roundedDate(closed.getEndDate(), true);
            filter.add(DateFilter.newBeforeFilter(TrackerReportConstants.FILTER_CLOSED_DATE, eDate));
        }

        //Assign To
        String[] usernames = (String[]) parameterMap.get("assignedTo");
        // A null or empty list means any assignee. The same rule applies to creators below.
        if (usernames != null && usernames.length > 0) {
            StringFilter assignedToFilter = StringFilter.newInFilter(ArtifactReportListFilter.ASSIGNED_TO_USERNAME, usernames);
            filter.add(assignedToFilter);
        }

        // Created By
        usernames = (String[]) parameterMap.get("createdBy");
        if (usernames != null && usernames.length > 0) {
            StringFilter createdByFilter = StringFilter.newInFilter(ArtifactReportListFilter.SUBMITTED_BY_USERNAME, usernames);
            filter.add(createdByFilter);
        }

        // Planning folder
        String planningFolderPath = "";
        Object planningFolderObject = parameterMap.get("planningFolder");
        // The planning folder may arrive as a String array, of which only the first element is
        // used, or as a plain String.
        if (planningFolderObject instanceof String[]) {
            String[] planningFolders = (String[]) planningFolderObject;
            if (planningFolders.length > 0) {
                planningFolderPath = planningFolders[0];
            }
        } else {
            planningFolderPath = (String) parameterMap.get("planningFolder");
        }

        if (!StringUtil.isEmpty(planningFolderPath)) {
            // "None" selects artifacts whose planning folder id is the empty string, rather than
            // naming a folder path.
            if ("None".equals(planningFolderPath)) {
                filter.add(StringFilter.newEqualsFilter(ArtifactReportListFilter.PLANNING_FOLDER_ID, ""));
            } else {
                // An unknown folder, or a path rejected with IllegalArgumentException, leaves out
                // the planning folder condition entirely, so the report is not narrowed by folder.
                try {
                    // The condition matches the descendant folder ids returned by the core service
                    // for the chosen path.
                    String[] decendentFolderIds = getCoreService().getDecendentFolderIds(FolderPath.createFolderPathFromString(planningFolderPath), new UserSessionKey[]{SessionManager.getUserSessionKey(request)});
                    filter.add(StringFilter.newInFilter(ArtifactReportListFilter.PLANNING_FOLDER_ID, decendentFolderIds));
                } catch (NoSuchObjectException noSuchObjectException) {

                } catch (IllegalArgumentException illegalArgumentException) {

                }
            }
        }
        return getFieldFilters(parameterMap, filter, includeUserFlexField);
    }

    // Helper method that initializes the rest of the filters
    private static Map<String, Filter> getFieldFilters(Map parameterMap, FilterCombiner filter, boolean includeUserFlexField) {
        Map statusMap = (Map) parameterMap.get("status");
        Map categoryMap = (Map) parameterMap.get("category");
        Map releaseMap = (Map) parameterMap.get("reportedInReleases");
        Map fixedInReleaseMap = (Map) parameterMap.get("fixedInReleases");

        Map filterMap = new HashMap();
        String metaStatusOpen = "meta!!Open";
        String metaStatusClosed = "meta!!Close";
        String[] trackerIds = (String[]) parameterMap.get("trackers");

        for (String trackerId : trackerIds) {

            FilterAndCombiner perTrackerFilterCombiner = new FilterAndCombiner();
            // User and multi-select field filters are added only for the detail list. The count
            // and graph queries pass false.
            if (includeUserFlexField) {
                addMultiselctFilter(parameterMap, trackerId, perTrackerFilterCombiner);
            }
            addFlexFieldFilter(trackerId, perTrackerFilterCombiner, parameterMap);
            // Status
            if (statusMap != null) {
                String[] statuses = (String[]) statusMap.get(trackerId);
                if (isValidFilter(statuses)) {
                    ArrayList metaStatuses = new ArrayList();
                    ArrayList statusValues = new ArrayList();
                    for (String status : statuses) {
                        // Only these two exact values are treated as status classes: "meta!!Open"
                        // becomes "Open" and "meta!!Close" becomes "Close". Any other value, even
                        // one starting with "meta!!", is matched as a plain status.
                        if (status.equals(metaStatusOpen) || status.equals(metaStatusClosed)) {
                            metaStatuses.add(status.substring("meta!!".length()));
                        } else {
                            statusValues.add(status);
                        }
                    }
                    // When both kinds are chosen they are ORed, so an artifact passes if it has
                    // one of the named statuses or belongs to one of the named status classes. For
                    // example, "Fixed" plus "meta!!Open" keeps open artifacts as well as fixed
                    // ones.
                    if (statusValues.size() > 0 && metaStatuses.size() > 0) {
                        FilterOrCombiner innerCombiner = new FilterOrCombiner();
                        innerCombiner.add(FieldValueFilter.newInFilter(ArtifactReportListFilter.STATUS, (String[]) statusValues.toArray(new String[0])));
                        innerCombiner.add(StringFilter.newInFilter(ArtifactReportListFilter.STATUS_CLASS, (String[]) metaStatuses.toArray(new String[0])));
                        perTrackerFilterCombiner.add(innerCombiner);
                    } else if (statusValues.size() > 0) {
                        perTrackerFilterCombiner.add(FieldValueFilter.newInFilter(ArtifactReportListFilter.STATUS, (String[]) statusValues.toArray(new String[0])));
                    } else if (metaStatuses.size() > 0) {
                        perTrackerFilterCombiner.add(StringFilter.newInFilter(ArtifactReportListFilter.STATUS_CLASS, (String[]) metaStatuses.toArray(new String[0])));
                    }
                }
            }

            // Category
            if (categoryMap != null) {
                String[] categories = (String[]) categoryMap.get(trackerId);
                if (isValidFilter(categories)) {
                    perTrackerFilterCombiner.add(FieldValueFilter.newInFilter(ArtifactReportListFilter.CATEGORY, categories));
                }
            }

            // ReportedInRelease
            if (releaseMap != null) {
                String[] releases = (String[]) releaseMap.get(trackerId);
                if (isValidFilter(releases)) {
                    perTrackerFilterCombiner.add(StringFilter.newInFilter(TrackerReportConstants.FILTER_REPORTED_IN_RELEASE, releases));
                }
            }

            // FixedInRelease
            if (fixedInReleaseMap != null) {
                String[] fixedInReleases = (String[]) fixedInReleaseMap.get(trackerId);
                if (isValidFilter(fixedInReleases)) {
                    perTrackerFilterCombiner.add(StringFilter.newInFilter(TrackerReportConstants.FILTER_FIXED_IN_RELEASE, fixedInReleases));
                }
            }


            // A tracker gets its own entry only when at least one per-tracker condition was added.
            // The folder id condition is appended last so the combined filter applies only to that
            // tracker's artifacts. Trackers without conditions are absent from the returned map.
            if (perTrackerFilterCombiner.size() > 0) {
                perTrackerFilterCombiner.add(StringFilter.newEqualsFilter(ArtifactReportListFilter.FOLDER_ID, trackerId));
                filterMap.put(trackerId, perTrackerFilterCombiner);
            }
        }

        // The shared conditions built in createFilter are stored under "common", next to the
        // per-tracker entries keyed by tracker id.
        filterMap.put("common", filter);
        return filterMap;
    }

    private static void addFlexFieldFilter(String trackerId, FilterAndCombiner trackerFilterCombiner, Map parameterMap) {
        Iterator iterator = parameterMap.entrySet().iterator();
        while (iterator.hasNext()) {
            String columnName;
            String index;
            Map.Entry entry = (Map.Entry) iterator.next();
            // Every parameter key must be a String. This cast sits outside the try, so a
            // non-String key ends the whole loop with an exception rather than being skipped.
            String key = (String) entry.getKey();
            try {
                // Keys are matched by substring, so any parameter whose name contains "fv" is read
                // as a flex-field map keyed by tracker id.
                if (key.contains("fv")) {
                    // Stripping every non-letter and every non-digit splits a key such as "fv12"
                    // into the column name "fv" and the index "12". A key with no digits yields an
                    // empty index and is skipped.
                    columnName = key.replaceAll(REGEX_STRING, "");
                    index = key.replaceAll(REGEX_NUMBERS, "");
                    if (columnName != null && !StringUtil.isEmpty(index)) {
                        Map flexField = (Map) parameterMap.get(key);
                        if (flexField != null) {
                            String[] flexValues = (String[]) flexField.get(trackerId);
                            if (isValidFilter(flexValues)) {
                                TrackerReportFlexFieldFilter.getInstance(columnName).getValue(trackerFilterCombiner, flexField.get(trackerId), key, null);
                            }
                        }
                    }
                } else if (key.matches(REGEX_DATE_FLEX_FIELD)) {
                    columnName = key.replaceAll(REGEX_STRING, "");
                    index = key.replaceAll(REGEX_NUMBERS, "");
                    if (columnName != null && !StringUtil.isEmpty(index)) {
                        Map dataFlexField = (Map) parameterMap.get(key);
                        // Only a tracker with an entry under this date key gets a date-range
                        // filter. The range is read from the same map under the tracker id.
                        if (dataFlexField.get(trackerId) != null) {
                            DateRange dateRange = ReportHelper.getDateRange(dataFlexField, trackerId);
                            TrackerReportFlexFieldFilter.getInstance(columnName).getValue(trackerFilterCombiner, dateRange, key, null);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    private static void addMultiselctFilter(Map parameterMap, String trackerId, FilterCombiner filter) {
        // Multi-select selections take precedence. When a tracker has any, its user-field
        // selections are not applied at all.
        if (parameterMap.containsKey("multiselect") && ((Map) parameterMap.get("multiselect")).containsKey(trackerId)) {
            Map fieldMap = (Map) ((Map) parameterMap.get("multiselect")).get(trackerId);
            Iterator iterator = fieldMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                // The inner map is keyed by FieldDO, not by field name. Each value holds the
                // selected values for that field.
                FieldDO field = (FieldDO) entry.getKey();
                String[] values = (String[]) entry.getValue();
                try {
                    // A field whose filter cannot be built is skipped silently, and the other
                    // fields are still added.
                    TrackerReportFlexFieldFilter.getInstance("multiselect").getValue(filter, values, "multiselect", field);
                } catch (Exception e) {

                }
            }
        } else if (parameterMap.containsKey("user") && ((Map) parameterMap.get("user")).containsKey(trackerId)) {
            Map fieldMap = (Map) ((Map) parameterMap.get("user")).get(trackerId);
            Iterator iterator = fieldMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                FieldDO field = (FieldDO) entry.getKey();
                String[] values = (String[]) entry.getValue();
                try {
                    TrackerReportFlexFieldFilter.getInstance("user").getValue(filter, values, "user", field);
                } catch (Exception e) {

                }
            }
        }
    }

    private static boolean isValidFilter(String[] values) {
        // Only the first element is checked for the wildcard, so ["*", "x"] counts as no filter
        // while ["x", "*"] filters on both values. Null and empty arrays also mean no filter.
        if (values == null || values.length == 0 || "*".equals(values[0])) {
            return false;
        }
        return true;
    }

    /**
     * Returns a Map with list of all fields. Multi-select and user fields are stored with
     * "multiselect-" or "user-" prefixed to the field name.
     *
     * @param request        HttpServletRequest which comes as the result of the JSP page calling the interface
     * @param fields         FieldDO Array containing all the fields metadata information
     * @param includeTracker Indicates if the tracker title column is included
     * @return Map column keys mapped to their display names
     */
    public static Map getColumnMap(HttpServletRequest request, FieldDO[] fields, boolean includeTracker) {
        Map columnMap = new LinkedHashMap();

        Set customFields = new HashSet();
        for (FieldDO field : fields) {
            // Enabled fields without a member name are collected by name, so the optional columns
            // below appear only when the tracker has that field enabled.
            if (!field.getIsDisabled() && field.getMemberName() == null) {
                customFields.add(field.getName());
            }
        }

        // The insertion order of this LinkedHashMap is the column display order.
        columnMap.put("projectTitle",
                MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.projectTitle")
        );

        if (includeTracker) {
            columnMap.put("folderTitle",
                    MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.folderTitle")
            );
        }

        columnMap.put("priority",
                MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.priority")
        );

        columnMap.put("id",
                MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.id")
        );

        columnMap.put("title",
                MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.title")
        );

        columnMap.put("description",
                MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.description")
        );

        columnMap.put("planningFolderTitle",
                MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.plannedFor")
        );

        columnMap.put("status",
                MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.status")
        );


        columnMap.put("teamTitle",
                MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.team")
        );

        columnMap.put("assignedToFullname",
                MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.assignedTo")
        );

        columnMap.put("submittedByFullname",
                MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.submittedByFullname")
        );

        columnMap.put("submittedDate",
                MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.submittedDate")
        );

        columnMap.put("lastModifiedDate",
                MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.lastModifiedDate")
        );
        columnMap.put("closeDate",
                MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.closeDate")
        );

        if (customFields.contains("category")) {
            columnMap.put("category",
                    MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.category")
            );
        }

        if (customFields.contains("group")) {
            // The "group" field is listed under the key "groupValue". The release fields likewise
            // map to their title columns.
            columnMap.put("groupValue",
                    MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.group")
            );
        }
        if (customFields.contains("customer")) {
            columnMap.put("customer",
                    MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.customer")
            );
        }

        if (customFields.contains("reportedInRelease")) {
            columnMap.put("reportedInReleaseTitle",
                    MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.release")
            );
        }

        if (customFields.contains("resolvedInRelease")) {
            columnMap.put("resolvedInReleaseTitle",
                    MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.resolvedInRelease")
            );
        }

        if (customFields.contains("estimatedEffort")) {
            columnMap.put("estimatedEffort",
                    MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.estimatedEffort")
            );
        }

        if (customFields.contains("actualEffort")) {
            columnMap.put("actualEffort",
                    MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.actualEffort")
            );
        }

        if (customFields.contains("remainingEffort")) {
            columnMap.put("remainingEffort",
                    MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.remainingEffort")
            );
        }

        if (customFields.contains("autosumming")) {
            columnMap.put("autosumming",
                    MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.autosumming")
            );
        }

        if (customFields.contains("points")) {
            columnMap.put("points",
                    MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.points")
            );
        }

        if (customFields.contains("autoSummingPoints")) {
            columnMap.put("autoSummingPoints",
                    MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.autoSummingPoints")
            );
        }

        columnMap.put("dependencyParent",
                MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.dependencyParent")
        );
        columnMap.put("dependencyChildren",
                MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.dependencyChildren")
        );

        for (FieldDO field : fields) {
            // Other enabled fields are keyed by member name and labelled with the field name.
            // Multi-select and user fields are instead keyed by prefix plus field name, for
            // example "user-Reviewer". A key that is put again replaces its label but keeps its
            // first position.
            if (!field.getIsDisabled() && field.getMemberName() != null) {
                if ("multiselect".equals(field.getMemberName())) {
                    columnMap.put("multiselect" + "-" + field.getName(), field.getName());
                    continue;
                }
                if ("user".equals(field.getMemberName())) {
                    columnMap.put("user" + "-" + field.getName(), field.getName());
                    continue;
                }
                columnMap.put(field.getMemberName(), field.getName());
            }
        }

        return columnMap;
    }

    /**
     * Returns an instance to the core service API.
     *
     * @return CoreService
     */
    private static CoreService getCoreService() {

        return ServiceUtil.getCoreService();
    }
}
