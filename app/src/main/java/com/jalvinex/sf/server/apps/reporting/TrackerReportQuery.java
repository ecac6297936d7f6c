package com.jalvinex.sf.server.apps.reporting;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.apps.tracker.ArtifactDetailListQuery;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.tracker.ArtifactFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.GenericDataRow;
import com.jalvinex.sf.server.services.reporting.ArtifactGraphReportList;
import com.jalvinex.sf.server.services.reporting.ArtifactReportList;
import com.jalvinex.sf.server.services.reporting.ArtifactReportListFilter;
import com.jalvinex.sf.server.services.reporting.ArtifactReportRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Queries of tracker reports. A report lists the artifacts of several trackers, possibly of
 * subprojects, each tracker with the filter common to the report and its own filter (status,
 * category, releases, flexible fields). Every tracker is queried in its own project, with the view
 * permission of the current user checked.
 */
public class TrackerReportQuery extends ArtifactDetailListQuery {

    /** The key of the filter common to all trackers of a report. */
    private static final String COMMON_FILTER = "common";

    /** The key of the list holding the artifacts of all trackers. */
    private static final String ALL_TRACKERS = "all";

    /** The columns of the rows of a graph report. */
    private static final String[] GRAPH_COLUMNS = {"folderId", "folderTitle", "status", "priority",
            "assignedToUsername", "count"};

    /** The columns a post processor or a dependency lookup fills after the query ran. */
    private static final String[] PROCESSED_COLUMNS = {"dependencyChildren", "reportedInReleaseTitle",
            "resolvedInReleaseTitle", "planningFolderTitle", "teamTitle", "dependencyParent"};

    /**
     * Lists the artifacts of the trackers of a report.
     *
     * @param projectKey the project of the report
     * @param folderIds the keys of the trackers
     * @param filterMap the filters: the common one under "common", those of single trackers under
     *            the tracker keys
     * @param useReportedInReleases true if the report filters on the releases artifacts were
     *            reported in
     * @param useFixedInReleases true if the report filters on the releases artifacts were fixed in
     * @param newArtifacts true if artifacts never changed since they were submitted are wanted
     * @param editedArtifacts true if artifacts changed since they were submitted are wanted
     * @param sortColumns the columns to sort each tracker's artifacts by
     * @param columnFilter the columns wanted, "*" for all
     * @param allTrackerRows true for all matching artifacts (and their list under "all" too);
     *            false to cut each tracker's list at its share of the report row maximum
     * @return the artifacts of each tracker by tracker key
     * @throws RBACPermissionDeniedException if the user may not view the artifacts
     * @throws SearchQuerySyntaxException if a search of the filter is invalid
     */
    public static Map<String, ArtifactReportList> executeTrackerReport(ProjectKey projectKey, String[] folderIds,
            Map filterMap, boolean useReportedInReleases, boolean useFixedInReleases, boolean newArtifacts,
            boolean editedArtifacts, String[] sortColumns, Collection columnFilter, boolean allTrackerRows)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        Map<String, ArtifactReportList> result = new LinkedHashMap<String, ArtifactReportList>();
        int limit = 0;
        if (!allTrackerRows && folderIds.length > 0) {
            // each tracker gets an equal share of the rows a report may show
            limit = SfConfiguration.getConfiguration().getMaxReportRows() / folderIds.length;
        }
        ArtifactReportList allList = new ArtifactReportList();

        for (String folderId : folderIds) {
            Set columns = getColumns(columnFilter, useReportedInReleases, useFixedInReleases, newArtifacts,
                    editedArtifacts);
            Query query = getTrackerQuery(folderId, getTrackerFilter(filterMap, folderId), columns, newArtifacts,
                    editedArtifacts);
            // multi select and user field values of the tracker's artifacts
            query.addOrAppendPostProcessor(new TrackerReportListPostProcessor(new String[] {folderId}));

            if (sortColumns != null) {
                for (String sortColumn : sortColumns) {
                    if (query.isAliasUsed(sortColumn)) {
                        query.addOrderByColumn(query.getFieldElement(sortColumn));
                    }
                }
            }
            query.setLimit(limit);

            ArtifactReportList list = (ArtifactReportList) query.execute(new ArtifactReportList());
            for (String column : PROCESSED_COLUMNS) {
                list.addColumnIfNeeded(column);
            }
            if (includeColumn(columns, "dependencyChildren")) {
                try {
                    processDependencies(list);
                } catch (NoSuchObjectException e) {
                    throw new SfSystemException(e);
                }
            }
            result.put(folderId, list);

            if (allTrackerRows) {
                allList.setColumnNames(list.getColumnNames());
                allList.addAll(list);
            }
        }

        if (allTrackerRows) {
            result.put(ALL_TRACKERS, allList);
        }
        return result;
    }

    /**
     * Counts the matching artifacts of each tracker of a report.
     *
     * @param projectKey the project of the report
     * @param folderIds the keys of the trackers
     * @param filterMap the filters: the common one under "common", those of single trackers under
     *            the tracker keys
     * @param useReportedInReleases true if the report filters on the releases artifacts were
     *            reported in
     * @param useFixedInReleases true if the report filters on the releases artifacts were fixed in
     * @param newArtifacts true if artifacts never changed since they were submitted are counted
     * @param editedArtifacts true if artifacts changed since they were submitted are counted
     * @param columnFilter the columns the count needs
     * @return for each tracker an Object[] of its key and the number of its matching artifacts
     * @throws RBACPermissionDeniedException if the user may not view the artifacts
     * @throws SearchQuerySyntaxException if a search of the filter is invalid
     */
    public static List getTrackerArtifactsCountList(ProjectKey projectKey, String[] folderIds, Map filterMap,
            boolean useReportedInReleases, boolean useFixedInReleases, boolean newArtifacts, boolean editedArtifacts,
            Collection columnFilter) throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        List counts = new ArrayList();
        for (String folderId : folderIds) {
            Set columns = getColumns(columnFilter, useReportedInReleases, useFixedInReleases, newArtifacts,
                    editedArtifacts);
            Query query = getTrackerQuery(folderId, getTrackerFilter(filterMap, folderId), columns, newArtifacts,
                    editedArtifacts);
            int count = query.execute(new ArtifactReportList()).size();
            counts.add(new Object[] {folderId, Integer.valueOf(count)});
        }
        return counts;
    }

    /**
     * Counts the matching artifacts of the trackers of a report by tracker, status, priority and
     * assignee, for the report's graphs.
     *
     * @param projectKey the project of the report
     * @param folderIds the keys of the trackers
     * @param filter the filter common to all trackers
     * @param useReportedInReleases true if the report filters on the releases artifacts were
     *            reported in
     * @param useFixedInReleases true if the report filters on the releases artifacts were fixed in
     * @param newArtifacts true if artifacts never changed since they were submitted are counted
     * @param editedArtifacts true if artifacts changed since they were submitted are counted
     * @return rows of the columns folderId, folderTitle, status, priority, assignedToUsername and
     *         count
     * @throws RBACPermissionDeniedException if the user may not view the artifacts
     * @throws SearchQuerySyntaxException if a search of the filter is invalid
     */
    public static ArtifactGraphReportList executeTrackerGraphReport(ProjectKey projectKey, String[] folderIds,
            Filter filter, boolean useReportedInReleases, boolean useFixedInReleases, boolean newArtifacts,
            boolean editedArtifacts) throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        Map<List<Object>, int[]> counts = new LinkedHashMap<List<Object>, int[]>();
        for (String folderId : folderIds) {
            FilterAndCombiner trackerFilter = new FilterAndCombiner();
            if (filter != null) {
                trackerFilter.add(filter);
            }
            trackerFilter.add(StringFilter.newEqualsFilter(ArtifactReportListFilter.FOLDER_ID, folderId));

            Set columns = getColumns(Arrays.asList(GRAPH_COLUMNS), useReportedInReleases, useFixedInReleases,
                    newArtifacts, editedArtifacts);
            columns.remove("count");
            Query query = getTrackerQuery(folderId, trackerFilter, columns, newArtifacts, editedArtifacts);
            ArtifactReportList list = (ArtifactReportList) query.execute(new ArtifactReportList());

            for (Object item : list) {
                ArtifactReportRow row = (ArtifactReportRow) item;
                List<Object> group = Arrays.asList(new Object[] {row.getFolderId() == null ? null
                        : row.getFolderId().getGuid(), row.getFolderTitle(), row.getStatus(), row.getPriority(),
                        row.getAssignedToUsername()});
                int[] count = counts.get(group);
                if (count == null) {
                    count = new int[1];
                    counts.put(group, count);
                }
                count[0]++;
            }
        }

        ArtifactGraphReportList graphList = new ArtifactGraphReportList();
        graphList.setColumnNames(GRAPH_COLUMNS);
        for (Map.Entry<List<Object>, int[]> entry : counts.entrySet()) {
            GenericDataRow row = new GenericDataRow();
            for (Object value : entry.getKey()) {
                row.add(value);
            }
            row.add(Integer.valueOf(entry.getValue()[0]));
            graphList.add(row);
        }
        return graphList;
    }

    /**
     * @return the filter of a tracker: the common filter, the tracker's own filter and the tracker
     */
    private static Filter getTrackerFilter(Map filterMap, String folderId) {
        FilterAndCombiner trackerFilter = new FilterAndCombiner();
        if (filterMap != null) {
            Filter common = (Filter) filterMap.get(COMMON_FILTER);
            if (common != null) {
                trackerFilter.add(common);
            }
            Filter own = (Filter) filterMap.get(folderId);
            if (own != null) {
                trackerFilter.add(own);
            }
        }
        trackerFilter.add(StringFilter.newEqualsFilter(ArtifactReportListFilter.FOLDER_ID, folderId));
        return trackerFilter;
    }

    /**
     * @return a new set of the wanted columns and of those the release and maturity conditions need
     */
    private static Set getColumns(Collection columnFilter, boolean useReportedInReleases,
            boolean useFixedInReleases, boolean newArtifacts, boolean editedArtifacts) {
        Set columns = new HashSet();
        if (columnFilter != null) {
            columns.addAll(columnFilter);
        }
        columns.add("folderId");
        // a release filter works on the joined releases
        if (useReportedInReleases) {
            columns.add("reportedInReleaseId");
        }
        if (useFixedInReleases) {
            columns.add("resolvedInReleaseId");
        }
        if (newArtifacts != editedArtifacts) {
            columns.add("submittedDate");
            columns.add("lastModifiedDate");
        }
        return columns;
    }

    /**
     * Builds the query of the artifacts of one tracker, in the tracker's project and with the view
     * permission checked.
     */
    private static Query getTrackerQuery(String folderId, Filter filter, Set columns, boolean newArtifacts,
            boolean editedArtifacts) throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        CoreService coreService = ServiceUtil.getCoreService();
        TrackerKey trackerKey = new TrackerKey(folderId);
        ProjectPath trackerProjectPath;
        ProjectKey trackerProjectKey;
        try {
            trackerProjectPath = coreService.getFolderPath(trackerKey).getProjectPath();
            trackerProjectKey = coreService.getFolderData(trackerKey).getProjectId();
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        Query query = getBaseQuery(trackerProjectKey, trackerKey, true, trackerProjectPath, columns, filter, true,
                false, true, true, false);

        // reports group by the value of the group field under its own column name
        if (columns.contains("groupValue") && !query.isAliasUsed("groupValue")) {
            ArtifactFields artifact = new ArtifactFields();
            query.addSelect(query.addMember(artifact.group().value(), "groupValue"));
        }

        // only one of new and edited artifacts: compare the last change with the submission
        if (newArtifacts != editedArtifacts) {
            FieldElement submittedDate = query.getFieldElement("submittedDate");
            FieldElement lastModifiedDate = query.getFieldElement("lastModifiedDate");
            query.addWhere(new EqualityClause(lastModifiedDate,
                    newArtifacts ? EqualityClause.EQUALS : EqualityClause.GREATER_THAN, submittedDate));
        }
        return query;
    }
}
