/*
 * Builds and runs artifact list queries with the query generator. The getBaseQuery overloads start
 * from the artifact detail base query and force in columns that later steps read. They then drop
 * deleted rows, call addExtraJoins to attach release and tag joins and the post processors that
 * fill derived columns, apply the caller's filter and, when asked, add a view permission check.
 * The public execute, executePlanningQuery* and listArtifactsInTeamView entry points narrow that
 * query to a tracker, project, planning folder or team, run it into an ArtifactDetailList and
 * register extra columns; several of them then fill dependency children through
 * processDependencies. Many of these methods call add on the caller's selectedColumns, so that
 * collection must accept additions and is changed in place.
 */
package com.jalvinex.sf.server.apps.tracker;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.tracker.TrackerData;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.common.filter.ArtifactMultiselectFilter;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.QueryUtils;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.LeftJoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.NullClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.RelationshipFields;
import com.jalvinex.sf.server.fields.tag.TagArtifactMappingFields;
import com.jalvinex.sf.server.fields.tag.TagFields;
import com.jalvinex.sf.server.fields.tracker.ArtifactFields;
import com.jalvinex.sf.server.fields.tracker.TrackerFields;
import com.jalvinex.sf.server.relationships.ArtifactDependencyRelationship;
import com.jalvinex.sf.server.relationships.ArtifactReleaseRelationship;
import com.jalvinex.sf.server.relationships.ArtifactResolvedReleaseRelationship;
import com.jalvinex.sf.server.relationships.Relationship;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.relationship.NoSuchRelationshipException;
import com.jalvinex.sf.server.services.reporting.ArtifactReportList;
import com.jalvinex.sf.server.services.reporting.ArtifactReportRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.ExtendedArtifactKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds static helpers only; its sole state is the three string constants and the logger.
 */
public class ArtifactDetailListQuery {
    /**
     * Returned by getReleaseFieldFilterType when a StringFilter targets reportedInReleaseId or
     * resolvedInReleaseId; addExtraJoins then adds the release joins and, for non-count queries,
     * the release post processor too.
     */
    private static final String ID_FILTER = "ID";

    /**
     * Returned by getReleaseFieldFilterType when a StringFilter targets reportedInReleaseTitle or
     * resolvedInReleaseTitle; addExtraJoins then adds the release joins but no release post
     * processor.
     */
    private static final String TITLE_FILTER = "TITLE";

    /**
     * Alias whose presence on a query marks it as a count query: such queries get no release
     * selects, no release post processor and no monitoring columns, and their release joins start
     * from the artifactId alias rather than id.
     */
    private static final String ARTIFACT_COUNT_COLUMN = "artifact_count";

    protected static final Logger smLogger = Logger.getLogger(ArtifactDetailListQuery.class);

    /**
     * Leaves both release-inclusion flags false, so release joins or the release post processor
     * are added only when a release id or title column is selected.
     */
    public static void addExtraJoins(ProjectKey projectKey, String[] trackerIds, Query query, Collection selectedColumns,
            Filter filter, boolean addPlanningFolderPostProcessor, boolean pfTitleFullPath,
            boolean showPackageInReleaseTitle, boolean rbacRequired, boolean addTeamPostProcessor) {
        addExtraJoins(projectKey, trackerIds, query, selectedColumns, false, false, filter,
                addPlanningFolderPostProcessor, pfTitleFullPath, showPackageInReleaseTitle, rbacRequired,
                addTeamPostProcessor);
    }

    /**
     * Shortest form: release-inclusion flags false, planning folder and team post processors
     * allowed, planning folder title not in full path form, no package in release titles and no
     * RBAC for the parent dependency lookup.
     */
    public static void addExtraJoins(ProjectKey projectKey, String[] trackerIds, Query query, Collection selectedColumns,
            Filter filter) {
        addExtraJoins(projectKey, trackerIds, query, selectedColumns, false, false, filter, true, false, false, false,
                true);
    }

    /**
     * Adds whatever the selected columns need beyond the base select. Possible additions are
     * release joins and/or a release post processor, and planning folder, team, parent dependency
     * and tag post processors. It also adds the monitoring column. A null column collection, or
     * one holding "*", counts as every column, as decided by includeColumn. The release and tag
     * left joins are built as standalone clauses and attached with addWhere only at the end.
     */
    public static void addExtraJoins(ProjectKey projectKey, String[] folderIds, Query query, Collection selectedColumns,
            boolean includeReportedInReleases, boolean includeFixedInReleases, Filter filter,
            boolean addPlanningFolderPostProcessor, boolean pfTitleFullPath, boolean showPackageInReleaseTitle,
            boolean rbacRequired, boolean addTeamPostProcessor) {
        boolean addReportedInRelease = false;
        boolean addFixedInRelease = false;
        LeftJoinClause relationshipLeftJoin = null;
        // The count check is done once up front and steers every branch below: release columns are
        // not selected, the release post processor is skipped, and release joins hang off
        // artifactId instead of id.
        boolean countQuery = query.isLongAliasUsed(ARTIFACT_COUNT_COLUMN);
        LeftJoinClause tagLeftJoin = null;

        //release columns are joined in the query when filtered by release, otherwise filled by a post processor
        if (includeColumn(selectedColumns, "reportedInReleaseTitle")
                || includeColumn(selectedColumns, "reportedInReleaseId") || includeReportedInReleases) {
            // Either reported-in column, or the caller's explicit flag, enables the reported-in
            // path; for example, a column set holding only reportedInReleaseId with
            // includeReportedInReleases false still sets this.
            addReportedInRelease = true;
        }

        if (includeColumn(selectedColumns, "resolvedInReleaseTitle")
                || includeColumn(selectedColumns, "resolvedInReleaseId") || includeFixedInReleases) {
            // Same rule for the resolved-in side: resolvedInReleaseTitle, resolvedInReleaseId or
            // includeFixedInReleases switches it on, independently of the reported-in flag.
            addFixedInRelease = true;
        }

        // Passed to addReleasesJoin to decide whether release id and title are selected into the
        // row; a count query still gets the joins so a release filter can restrict what is
        // counted.
        boolean addReleaseInfo = false;

        if (!countQuery) {
            addReleaseInfo = true;
        }

        if (addFixedInRelease || addReportedInRelease) {
            // The first release field found in the filter tree picks the strategy. TITLE adds
            // joins only, ID adds joins plus the post processor, and null (no release filter, or a
            // null filter) adds only the post processor. For example, an AND of a status filter
            // and a StringFilter on resolvedInReleaseId yields ID.
            String releaseFilterType = getReleaseFieldFilterType(filter);

            if (TITLE_FILTER.equals(releaseFilterType)) {
                //add joins
                relationshipLeftJoin = addReleasesJoin(query, addReportedInRelease, addFixedInRelease,
                        relationshipLeftJoin, addReleaseInfo, countQuery);
            } else if (ID_FILTER.equals(releaseFilterType)) {
                //add both joins & the PP
                //add joins
                relationshipLeftJoin = addReleasesJoin(query, addReportedInRelease, addFixedInRelease,
                        relationshipLeftJoin, addReleaseInfo, countQuery);

                //not a count query
                if (!countQuery) {
                    // With an id filter the joins restrict the rows while the post processor fills
                    // the release columns for each row; both flags and showPackageInReleaseTitle
                    // are handed to it as given.
                    query.addOrAppendPostProcessor(new TrackerReleasesPostProcessor(projectKey.getGuid(),
                            addFixedInRelease, addReportedInRelease, showPackageInReleaseTitle));
                }
            } else {
                //no release filter: add PP
                if (!countQuery) {
                    // No release join is made on this path, so the release columns come only from
                    // the post processor, and a count query receives neither joins nor post
                    // processor.
                    query.addOrAppendPostProcessor(new TrackerReleasesPostProcessor(projectKey.getGuid(),
                            addFixedInRelease, addReportedInRelease, showPackageInReleaseTitle));
                }
            }
        }

        if (addPlanningFolderPostProcessor
                && includeColumn(selectedColumns, "planningFolderTitle")) {
            // Only when the caller allows it and planningFolderTitle is selected; pfTitleFullPath
            // is passed through unchanged to control the title form.
            query.addOrAppendPostProcessor(new PlanningFolderPostProcessor(projectKey, pfTitleFullPath));
        }

        if (addTeamPostProcessor && includeColumn(selectedColumns, "teamTitle")) {
            // Both the caller's flag and a selected teamTitle column are required; the execute
            // overloads compute that flag from the column set themselves.
            query.addOrAppendPostProcessor(new TeamPostProcessor(projectKey));
        }

        if (includeColumn(selectedColumns, "dependencyParent")) {
            // folderIds is null unless getBaseQuery was given a tracker key, in which case it
            // holds that tracker's guid as its one element.
            query.addOrAppendPostProcessor(new ParentDependencyPostProcessor(projectKey, folderIds, rbacRequired));
        }

        if (includeColumn(selectedColumns, "tags")) {
            //if filter is set we need to do a left join
            boolean tagFilter = hasTagFieldFilter(filter);

            if (tagFilter) {
                // The tag join is added only when the filter targets tags or ctfTagId, so those
                // filter fields have joined columns to match against; otherwise the tags column
                // comes from the post processor alone.
                tagLeftJoin = addTagJoin(query);
            }

            // Added whether or not the tag join was made, so the tags column is always filled
            // after the query when selected.
            query.addOrAppendPostProcessor(new ArtifactTagsPostProcessor(projectKey));
        }
        
        if (!countQuery && includeColumn(selectedColumns, "monitoringUserId")) {
        	// Monitoring information is keyed on the artifact.id column and is skipped for count
        	// queries even when the column is selected.
        	QueryUtils.addMonitoringToQuery(query, "monitoringUserId", "artifact.id");
        }

        if (relationshipLeftJoin != null) {
            // The whole release chain built by addReleasesJoin is a single clause, attached once
            // after every other member and post processor has been added.
            query.addWhere(relationshipLeftJoin);
        }

        if (tagLeftJoin != null) {
            // The tag join is attached last, after the release chain.
            query.addWhere(tagLeftJoin);
        }
    }

    /**
     * Resolves the project key from the path and builds a base query without a tracker
     * restriction, with post processors, package names and rank retrieval all off.
     */
    protected static Query getBaseQuery(boolean rbacRequired, ProjectPath projectPath, Set selectedColumns,
            Filter filter) throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        CoreService coreService = ServiceUtil.getCoreService();
        ProjectKey projectKey = coreService.getProjectKey(projectPath);

        return getBaseQuery(projectKey, rbacRequired, projectPath, selectedColumns, filter, false, false, false, false,
                false);
    }

    /**
     * Passes a null tracker key, so the parent dependency post processor, if selected, gets no
     * folder ids.
     */
    protected static Query getBaseQuery(ProjectKey projectKey, boolean rbacRequired, ProjectPath projectPath,
            Set selectedColumns, Filter filters, boolean addPlanningFolderPostProcessor, boolean pfTitleFullPath,
            boolean showPackageInReleaseTitle, boolean addTeamPostProcessor, boolean retireveRank)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        return getBaseQuery(projectKey, null, rbacRequired, projectPath, selectedColumns, filters,
                addPlanningFolderPostProcessor, pfTitleFullPath, showPackageInReleaseTitle, addTeamPostProcessor,
                retireveRank);
    }

    /**
     * Builds the query shared by every listing here. With selectedColumns null the full base query
     * from ArtifactDetailList is used. Otherwise the collection is first widened in place with the
     * columns other steps read. Every path then drops deleted rows, adds the extra joins, applies
     * the filter and, if requested, a VIEW permission clause. The caller executes the returned
     * query after adding its own restrictions.
     */
    protected static Query getBaseQuery(ProjectKey projectKey, TrackerKey trackerKey, boolean rbacRequired,
            ProjectPath projectPath, Collection selectedColumns, Filter filters,
            boolean addPlanningFolderPostProcessor, boolean pfTitleFullPath, boolean showPackageInReleaseTitle,
            boolean addTeamPostProcessor, boolean retireveRank)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        ArtifactFields artifact = new ArtifactFields();
        Query query;

        if (selectedColumns == null) {
            // A null column set means every column here, matching how includeColumn treats null in
            // addExtraJoins.
            query = ArtifactDetailList.getBaseQuery(artifact);
        } else {
            // these fields are always needed
            selectedColumns.add("id");
            // id is the alias that the release and tag joins start from and the key
            // processDependencies looks rows up by, so it must be present in every column set.
            selectedColumns.add("title");
            selectedColumns.add("version");

            // always add username if fullname is needed
            if (selectedColumns.contains("assignedToFullname")) {
                selectedColumns.add("assignedToUsername");
            }

            // always add username if fullname is needed
            if (selectedColumns.contains("submittedByFullname")) {
                selectedColumns.add("submittedByUsername");
            }

            // The contains check keeps a List-backed column collection from receiving a second
            // "name"; a Set would ignore the duplicate anyway.
            if (!selectedColumns.contains("name")) {
                selectedColumns.add("name");
            }

            if (selectedColumns.contains("planningFolderTitle")) {
                // The planning folder title is derived from the id, the same pairing rule as the
                // username and fullname columns above.
                selectedColumns.add("planningFolderId");
            }

            if (selectedColumns.contains("teamTitle")) {
                // The team title is derived from teamId, so the id is forced in whenever the title
                // is requested.
                selectedColumns.add("teamId");
            }

            if (retireveRank) {
                // rank is selected when the caller asks for rank retrieval;
                // executePlanningQueryWithNewRank and executeWithNewRank look this alias up
                // afterwards to order by it.
                selectedColumns.add("rank");
            }

            //effort columns also need the autosumming flag
            if (!selectedColumns.contains("autosumming")
                    && (selectedColumns.contains("estimatedEffort")
                            || selectedColumns.contains("actualEffort")
                            || selectedColumns.contains("remainingEffort"))) {
                // For example, a set holding only remainingEffort gains autosumming, while a set
                // already containing autosumming or none of the effort columns is left unchanged.
                selectedColumns.add("autosumming");
            }

            // Only whether a filter exists is passed to the base query builder; the filter itself
            // is applied later through addFilter.
            boolean hasFilter = filters != null;

            query = ArtifactDetailList.getBaseQuery(artifact, selectedColumns, hasFilter);
        }

        // Only fetch rows that represent non-deleted artifacts
        query.addWhere(
                new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        String[] trackerIds = null;
        if (trackerKey != null) {
            // A tracker key becomes a one-element guid array for the parent dependency post
            // processor; with no tracker key the array stays null.
            trackerIds = new String[1];
            trackerIds[0] = trackerKey.getGuid();
        }

        // Called before addFilter, and it inspects the same filter to decide between release joins
        // and the release post processor and whether to add the tag join.
        addExtraJoins(projectKey, trackerIds, query, selectedColumns, filters, addPlanningFolderPostProcessor,
                pfTitleFullPath, showPackageInReleaseTitle, rbacRequired, addTeamPostProcessor);

        // The filter is applied after the extra joins exist, so filters on release or tag fields
        // can refer to joined members.
        query.addFilter(filters);

        //check whether permissions required
        if (rbacRequired && !query.isRbacDoneInSearch()) {
            // The permission clause is added only when RBAC is wanted and the search has not
            // already applied it; it checks VIEW on the artifact category against the
            // projectPathString column for the given project path.
            AccessControlService access = ServiceUtil.getAccessControlService();
            access.addPermissionCheckToQuery(query, artifact,
                    query.getFieldElement("projectPathString"), projectPath,
                    ArtifactType.CATEGORY_VIEW.VIEW);
        }

        return query;
    }

    /**
     * Fills dependency children using a child map built for the whole planning folder path, not
     * for the row ids. With RBAC, each child list has its entries in unviewable trackers removed
     * before it is set on the row. Rows with no entry in the map keep whatever children they had.
     * Any service failure is rethrown unchecked as SfSystemException.
     */
    private static void processDependencies(ProjectKey projectKey, FolderPath planningFolderPath,
            ArtifactDetailList<ArtifactDetailRow> list, boolean rbacRequired, boolean includeDependenciesFromSubFolders,
            boolean includeClosedArtifacts, TeamKey teamKey, boolean filterArtifactsWithNoTeam)
            throws NoSuchObjectException {
        TrackerService trackerService = ServiceUtil.getTrackerService();
        Map<ArtifactKey, List> childMap = null;

        try {
            // The map is keyed by parent ArtifactKey and is requested with the caller's
            // sub-folder, closed-artifact and team options.
            childMap = trackerService.listSimpleChildDependencyMap(projectKey.getGuid(), planningFolderPath,
                    includeDependenciesFromSubFolders, includeClosedArtifacts, teamKey, filterArtifactsWithNoTeam);
        } catch (NoSuchRelationshipException e) {
            throw new SfSystemException(e);
        }

        String currentUsername = null;
        AccessControlService access = null;
        // Two caches of folder keys shared across all rows. The first is seeded with the trackers
        // listed under RBAC and grows as permission checks succeed. The second records denied
        // folders, so each unseen folder is asked about at most once per call.
        Set accessibleTrackers = new HashSet();
        Set inaccessibleTrackers = new HashSet();

        if (rbacRequired) {
            try {
                // If listing trackers itself is denied, the exception is swallowed and the
                // accessible set stays empty, so every child's folder goes through an individual
                // permission check below.
                List<TrackerData> trackerList = trackerService.listTrackersWithRBAC(projectKey);

                for (TrackerData trackerRow : trackerList) {
                    accessibleTrackers.add(new TrackerKey(trackerRow.getId()));
                }
            } catch (RBACPermissionDeniedException e) {
                //do nothing.
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            } catch (PermissionDeniedException e) {
                throw new SfSystemException(e);
            }

            access = ServiceUtil.getAccessControlService();

            //when doing rbac we need the current user
            AuthenticationService authService = ServiceUtil.getAuthenticationService();
            // The username is fetched once and reused for every hasViewPermission call in the
            // loop.
            UserDO currentUser = authService.getCurrentUserData(false);
            currentUsername = currentUser.getUsername();
        }

        //set the children
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            ArtifactDetailRow row = (ArtifactDetailRow) iterator.next();
            //if a child list was returned
            List childs = childMap.get(row.getId());

            if (childs != null) {
                //filter out unpermissioned children
                if (rbacRequired) {
                    try {
                        for (Iterator<ArtifactKey> itr = childs.iterator(); itr.hasNext();) {
                            // Children from this map are ExtendedArtifactKey values that carry
                            // their folder key, so no extra lookup per child is needed; the row-id
                            // overload below must fetch item data instead.
                            ExtendedArtifactKey childKey = (ExtendedArtifactKey) itr.next();
                            FolderKey folderKey = childKey.getFolderKey();

                            // Keep the child if its folder is known to be viewable, remove it if
                            // it is known not to be, otherwise ask once and cache. For example,
                            // three children in tracker T missing from the RBAC list: the first
                            // triggers hasViewPermission; if that returns false, all three are
                            // removed with no further calls.
                            if (!accessibleTrackers.contains(folderKey)) {
                                //if it is known that user does NOT have permission, remove it
                                if (inaccessibleTrackers.contains(folderKey)) {
                                    // Removal goes through the iterator, so the list obtained from
                                    // the map is pruned in place and that same object is then set
                                    // on the row.
                                    itr.remove();
                                } else if (access.hasViewPermission(currentUsername, folderKey)) {
                                    //otherwise, find out if user has permission, store it & continue.
                                    accessibleTrackers.add(folderKey);
                                } else {
                                    inaccessibleTrackers.add(folderKey);
                                    itr.remove();
                                }
                            }
                        }
                    } catch (InvalidUsernameException e) {
                        throw new SfSystemException(e);
                    }
                }

                // Without RBAC the list from the service is set unchanged.
                row.setDependencyChildren(childs);
            }
        }
    }

    /**
     * Same RBAC pruning as the folder-path overload, but the child map is requested for exactly
     * the artifact ids in the list. Each child's folder comes from one getItemData call per child.
     * It is used when the listing was not stripped of child rows, so every parent needing children
     * is among the rows.
     */
    private static void processDependencies(ArtifactDetailList<ArtifactDetailRow> list, boolean rbacRequired,
            ProjectKey projectKey, boolean includeDependenciesFromSubPlanningFolders, boolean includeClosedDependencies,
            TeamKey teamKey, boolean filterItemsWithNoTeam) throws NoSuchObjectException {
        // Row ids are collected in list order as the input to the dependency map query.
        List<ArtifactKey> artfs = new ArrayList<ArtifactKey>();
        for (Object item : list) {
            ArtifactDetailRow row = (ArtifactDetailRow) item;
            artfs.add(row.getId());
        }
        TrackerService trackerService = ServiceUtil.getTrackerService();
        Map<ArtifactKey, List> childMap = null;

        try {
            childMap = trackerService.listSimpleChildDependencyMap(artfs, includeDependenciesFromSubPlanningFolders,
                    includeClosedDependencies, teamKey, filterItemsWithNoTeam);
        } catch (NoSuchRelationshipException e) {
            throw new SfSystemException(e);
        }

        String currentUsername = null;
        AccessControlService access = null;
        // The core service supplies item data for each child, which is where the child's folder id
        // comes from.
        CoreService core = ServiceUtil.getCoreService();
        Set accessibleTrackers = new HashSet();
        Set inaccessibleTrackers = new HashSet();

        if (rbacRequired) {
            try {
                // As in the other overload, a denial here is swallowed and leaves the cache empty,
                // so each folder is then checked individually.
                List<TrackerData> trackerList = trackerService.listTrackersWithRBAC(projectKey);

                for (TrackerData trackerData : trackerList) {
                    accessibleTrackers.add(new TrackerKey(trackerData.getId()));
                }
            } catch (RBACPermissionDeniedException e) {
                //do nothing.
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            } catch (PermissionDeniedException e) {
                throw new SfSystemException(e);
            }

            access = ServiceUtil.getAccessControlService();

            //when doing rbac we need the current user
            AuthenticationService authService = ServiceUtil.getAuthenticationService();
            UserDO currentUser = authService.getCurrentUserData(false);
            currentUsername = currentUser.getUsername();
        }

        //set the children
        for (Object item : list) {
            ArtifactDetailRow row = (ArtifactDetailRow) item;
            //if a child list was returned
            List childs = childMap.get(row.getId());

            if (childs != null) {
                //filter out unpermissioned children
                if (rbacRequired) {
                    try {
                        for (Iterator itr = childs.iterator(); itr.hasNext();) {
                            ArtifactKey childKey = (ArtifactKey) itr.next();
                            // getItemData runs for every child even when its folder is already
                            // cached; the cache only saves the permission call, not this lookup.
                            FolderKey folderKey = core.getItemData(childKey).getFolderId();
                            if (!accessibleTrackers.contains(folderKey)) {
                                //if it is known that user does NOT have permission, remove it
                                if (inaccessibleTrackers.contains(folderKey)) {
                                    itr.remove();
                                } else if (access.hasViewPermission(currentUsername, folderKey)) {
                                    //otherwise, find out if user has permission, store it & continue.
                                    accessibleTrackers.add(folderKey);
                                } else {
                                    inaccessibleTrackers.add(folderKey);
                                    itr.remove();
                                }
                            }
                        }
                    } catch (InvalidUsernameException e) {
                        throw new SfSystemException(e);
                    }
                }

                // When rbacRequired is false the children list from the map is set as returned.
                row.setDependencyChildren(childs);
            }
        }
    }

    /**
     * Report variant: always includes sub-folder and closed dependencies, with no team restriction
     * and no permission pruning. Rows that have no map entry keep their existing children. A
     * missing relationship is rethrown unchecked.
     */
    public static void processDependencies(ArtifactReportList list) throws NoSuchObjectException {
        List artfs = new ArrayList();

        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            ArtifactReportRow row = (ArtifactReportRow) iterator.next();
            artfs.add(row.getId());
        }

        TrackerService trackerService = ServiceUtil.getTrackerService();
        Map childMap = null;

        try {
            // The arguments true, true, null, false include dependencies from sub-folders and
            // closed ones, pass no team key and disable team-less filtering, in the same parameter
            // order the other overloads use.
            childMap = trackerService.listSimpleChildDependencyMap(artfs, true, true, null, false);
        } catch (NoSuchRelationshipException e) {
            throw new SfSystemException(e);
        }

        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            ArtifactReportRow row = (ArtifactReportRow) iterator.next();
            List childs = (List) childMap.get(row.getId());

            if (childs != null) {
                row.setDependencyChildren(childs);
            }
        }
    }

    /**
     * Delegates with no nest loop setting, the tracker info flag passed on, and every other flag false.
     */
    public static ArtifactDetailList execute(TrackerKey trackerKey, Filter filters, boolean rbacRequired,
            Collection selectedColumns, int limit, boolean retreiveTrackerSpecificInfo)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, NoSuchObjectException {
        // A null nest loop flag means setEnableNestLoopFlag is never called, so the query keeps
        // its own setting.
        return execute(trackerKey, filters, rbacRequired, selectedColumns, limit, null, false,
                retreiveTrackerSpecificInfo, false);
    }

    /**
     * Lists one tracker's artifacts. View permission on the tracker is checked once up front, so
     * getBaseQuery gets rbacRequired false and the query is marked as already verified. The query
     * is then pinned to the tracker by project id, folder id and folder path, given the tracker
     * post processor, run and given fixed extra columns. Rows are deduplicated when a multiselect
     * filter is present, and dependency children are filled if selected.
     */
    public static ArtifactDetailList execute(TrackerKey trackerKey, Filter filters, boolean rbacRequired,
            Collection selectedColumns, int limit, Boolean enableNestLoopFlag, boolean pfTitleFullPath,
            boolean retreiveTrackerSpecificInfo, boolean showPackageInReleaseTitle)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, NoSuchObjectException {
        CoreService coreService = ServiceUtil.getCoreService();
        FolderPath trackerPath = coreService.getFolderPath(trackerKey);
        ProjectKey projectKey = coreService.getProjectKey(trackerPath.getProjectPath());

        if (rbacRequired) {
            AccessControlService access = ServiceUtil.getAccessControlService();

            // Throws before any query is built when the user lacks VIEW on the tracker's project
            // path and folder.
            if (!access.hasPermission(trackerPath.getProjectPath(), TrackerType.CATEGORY_VIEW.VIEW, trackerPath)) {
                throw new RBACPermissionDeniedException(TrackerType.CATEGORY_VIEW.VIEW);
            }
        }

        boolean addTeamPostProcessor = false;
        // Unlike includeColumn, a null column set does not enable the team post processor here;
        // only an explicit teamTitle entry does.
        if (selectedColumns != null && selectedColumns.contains("teamTitle")) {
            addTeamPostProcessor = true;
        }

        // RBAC is passed as false so no permission clause is added inside getBaseQuery; the
        // tracker-level check above stands in for it, and the planning folder post processor is
        // allowed.
        Query query = getBaseQuery(projectKey, trackerKey, false, trackerPath.getProjectPath(), selectedColumns,
                filters, true, pfTitleFullPath, showPackageInReleaseTitle, addTeamPostProcessor, false);
        // Records the caller's rbacRequired flag on the query as already verified, since the
        // tracker check ran before the search.
        query.setRbacAlreadyVerifiedBeforeSearch(rbacRequired);

        // Tracker icon and effort or points flags are joined in when asked for explicitly or when
        // any of those columns is selected.
        addTrackerExtraInfo(selectedColumns, retreiveTrackerSpecificInfo, query);

        //the project id is needed for the project restriction below; it is not selected
        if (!query.isAliasUsed("projectId")) {
            query.addMember(new ArtifactFields().extensionItem().folder().project().id(), "projectId");
        }
        // The three equalities tie rows to this project id, this tracker's folder id and this
        // tracker's folder path string, all taken from the key and path resolved above.
        query.addWhere(new EqualityClause(query.getFieldElement("projectId"), EqualityClause.EQUALS, projectKey.getGuid()));
        query.addWhere(new EqualityClause(query.getFieldElement("folderId"), EqualityClause.EQUALS, trackerKey.getGuid()));
        query.addWhere(new EqualityClause(query.getFieldElement("folderPathString"), EqualityClause.EQUALS,
                trackerPath.getFolderPathString()));

        // The caller's limit replaces the query's when the query has none (below 1) or the caller
        // gave a non-negative one. For example, query limit 0 and limit -1 sets -1; query limit
        // 500 and limit -1 keeps 500; query limit 500 and limit 25 sets 25.
        if (query.getLimit() < 1 || (limit > -1)) {
            query.setLimit(limit);
        }

        // The tracker-specific row post processor gets the same column collection that
        // getBaseQuery may have widened.
        query.addOrAppendPostProcessor(new ArtifactDetailListPostProcessor(trackerKey, selectedColumns));

        // The nest loop setting is touched only when a non-null flag is given.
        if (enableNestLoopFlag != null) {
            query.setEnableNestLoopFlag(enableNestLoopFlag.booleanValue());
        }

        // The result of execute is cast back to ArtifactDetailList before columns are registered.
        ArtifactDetailList artifactDetailList = (ArtifactDetailList) query.execute(new ArtifactDetailList());
        // multiselect, user and dependencyChildren are registered with addColumn on every call;
        // the release, planning folder, team and parent dependency columns go through
        // addColumnIfNeeded.
        artifactDetailList.addColumn("multiselect");
        artifactDetailList.addColumn("user");
        artifactDetailList.addColumn("dependencyChildren");
        artifactDetailList.addColumnIfNeeded("reportedInReleaseTitle");
        artifactDetailList.addColumnIfNeeded("resolvedInReleaseTitle");
        artifactDetailList.addColumnIfNeeded("reportedInReleaseId");
        artifactDetailList.addColumnIfNeeded("resolvedInReleaseId");
        artifactDetailList.addColumnIfNeeded("planningFolderTitle");
        artifactDetailList.addColumnIfNeeded("teamTitle");
        artifactDetailList.addColumnIfNeeded("dependencyParent");

        // if filtered by multiselect column, make sure rows are unique
        if (isMultiselectFilter(filters)) {
            // Keeps the first row for each artifact id in the original order; for example, rows A,
            // A, B become A, B. The pruned list copies the column names first so it can stand in
            // for the original.
            Set artifactTracker = new HashSet();
            ArtifactDetailList prunedList = new ArtifactDetailList();
            prunedList.setColumnNames(artifactDetailList.getColumnNames());
            for (Iterator iterator = artifactDetailList.iterator(); iterator.hasNext();) {
                ArtifactDetailRow row = (ArtifactDetailRow) iterator.next();
                if (!artifactTracker.contains(row.getId())) {
                    prunedList.add(row);
                    artifactTracker.add(row.getId());
                }
            }
            artifactDetailList = prunedList;
        }
        
        if (includeColumn(selectedColumns, "dependencyChildren")) {
            artifactDetailList.setColumnNames(artifactDetailList.getColumnNames());
            // Children are looked up by row id with sub-folder and closed dependencies included
            // and no team restriction.
            processDependencies(artifactDetailList, rbacRequired, projectKey, true, true, null, false);
        }

        return artifactDetailList;
    }

    /**
     * return true if the filter contains any filter for a MultiselectField
     */
    private static boolean isMultiselectFilter(Filter filter) {
        if (filter == null) {
            return false;
        }
        // Recurses through nested combiners to any depth, and any ArtifactMultiselectFilter leaf
        // makes the whole result true, whatever kind of combiner holds it.
        if (filter instanceof FilterCombiner) {
            Set filterSet = ((FilterCombiner) filter).getFilterSet();
            for (Iterator iterator = filterSet.iterator(); iterator.hasNext();) {
                Filter subFilter = (Filter) iterator.next();
                if (isMultiselectFilter(subFilter)) {
                    return true;
                }
            }
            return false;
        } else {
            return filter instanceof ArtifactMultiselectFilter;
        }
    }

    public static ArtifactDetailList execute(ProjectKey projectKey, Filter filters, boolean recursive,
            boolean rbacRequired, Set selectedColumns, int limit)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException, NoSuchObjectException {
        // Project-wide listing with the nest loop flag unset and the project restriction applied.
        // Planning folder title, tracker info, package names and rank are all off. Dependency
        // children include sub-folder and closed ones with no team restriction.
        return execute(projectKey, filters, recursive, rbacRequired, selectedColumns, limit, null, false, false, false,
                false, false, null, null, true, true, null, false);
    }

    public static ArtifactDetailList execute(ProjectKey projectKey, Filter filters, boolean recursive,
            boolean rbacRequired, Set selectedColumns, int limit, boolean enableNestLoopFlag,
            boolean useProjectKeyOnlyForPlanningFolder, boolean retreiveTrackerSpecificInfo)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException, NoSuchObjectException {
        // The primitive nest loop flag is boxed, so setEnableNestLoopFlag is always called in this
        // form, and useProjectKeyOnlyForPlanningFolder is passed through.
        return execute(projectKey, filters, recursive, rbacRequired, selectedColumns, limit,
                Boolean.valueOf(enableNestLoopFlag), useProjectKeyOnlyForPlanningFolder, false,
                retreiveTrackerSpecificInfo, false, false, null, null, true, true, null, false);
    }

    public static ArtifactDetailList execute(ProjectKey projectKey, Filter filters, boolean recursive,
            boolean rbacRequired, Set selectedColumns, int limit, Boolean enableNestLoopFlag,
            boolean retreiveTrackerSpecificInfo) throws SearchQuerySyntaxException, RBACPermissionDeniedException,
            NoSuchObjectException {
        // Like the short form but takes a nullable nest loop flag and the tracker info switch; the
        // project restriction stays on.
        return execute(projectKey, filters, recursive, rbacRequired, selectedColumns, limit, enableNestLoopFlag, false,
                false, retreiveTrackerSpecificInfo, false, false, null, null, true, true, null, false);
    }

    /**
     * Lists artifacts across a project, optionally including subprojects. Permission checks are
     * built into the query itself, unlike the tracker form. With a null projectKey the project
     * path stays null and no project restriction is added here. Rank values, when requested for a
     * planning folder, come from a post processor, and dependency children are filled as
     * configured.
     */
    public static ArtifactDetailList execute(ProjectKey projectKey, Filter filters, boolean recursive,
            boolean rbacRequired, Set selectedColumns, int limit, Boolean enableNestLoopFlag,
            boolean useProjectKeyOnlyForPlanningFolder, boolean pfTitleFullPath, boolean retreiveTrackerSpecificInfo,
            boolean showPackageInReleaseTitle, boolean retreiveRankInfo, String planningFolderId,
            Filter filtersForRankInfo, boolean includeArtifactsFromSubPlanningFolders, boolean includeClosedArtifacts,
            TeamKey teamKey, boolean filterItemsWithNoTeam) throws SearchQuerySyntaxException,
            RBACPermissionDeniedException, NoSuchObjectException {
        CoreService coreService = ServiceUtil.getCoreService();
        ProjectPath projectPath = (projectKey == null ? null : coreService.getProjectPath(projectKey));
        // Planning folder and team post processors are both allowed, each still gated on its title
        // column inside addExtraJoins.
        Query query = getBaseQuery(projectKey, rbacRequired, projectPath, selectedColumns, filters, true,
                pfTitleFullPath, showPackageInReleaseTitle, true, retreiveRankInfo);

        addTrackerExtraInfo(selectedColumns, retreiveTrackerSpecificInfo, query);
        // Ranks are added only when rank retrieval is on and a planning folder id is given;
        // filtersForRankInfo goes to the post processor separately from the main filter.
        if (retreiveRankInfo && planningFolderId != null) {
            query.addOrAppendPostProcessor(new ItemRankPostProcessor(projectKey, planningFolderId, filtersForRankInfo));
        }

        //restrict to the project, and its subprojects when recursive
        if (projectPath != null && (!useProjectKeyOnlyForPlanningFolder)) {
            // Setting useProjectKeyOnlyForPlanningFolder to true suppresses this path restriction
            // entirely; recursive widens it to subprojects and rbacRequired is passed along.
            query.addProjectOrSubprojectCondition("projectPathString", projectPath.getProjectPathString(), recursive,
                    rbacRequired);
        }

        // The limit is set unconditionally here, unlike the tracker form, which keeps an existing
        // positive limit when given -1.
        query.setLimit(limit);

        if (enableNestLoopFlag != null) {
            query.setEnableNestLoopFlag(enableNestLoopFlag.booleanValue());
        }

        ArtifactDetailList artifactDetailList = (ArtifactDetailList) query.execute(new ArtifactDetailList());
        artifactDetailList.addColumnIfNeeded("dependencyChildren");
        artifactDetailList.addColumnIfNeeded("reportedInReleaseId");
        artifactDetailList.addColumnIfNeeded("resolvedInReleaseId");
        artifactDetailList.addColumnIfNeeded("reportedInReleaseTitle");
        artifactDetailList.addColumnIfNeeded("resolvedInReleaseTitle");
        artifactDetailList.addColumnIfNeeded("planningFolderTitle");
        artifactDetailList.addColumnIfNeeded("teamTitle");
        artifactDetailList.addColumnIfNeeded("dependencyParent");

        // A null column set triggers the dependency lookup, as with includeColumn, but a set
        // holding "*" without dependencyChildren does not.
        if (selectedColumns == null || selectedColumns.contains("dependencyChildren")) {
            artifactDetailList.setColumnNames(artifactDetailList.getColumnNames());
            // The caller's sub-folder, closed-artifact and team options are passed to the child
            // map lookup.
            processDependencies(artifactDetailList, rbacRequired, projectKey, includeArtifactsFromSubPlanningFolders,
                    includeClosedArtifacts, teamKey, filterItemsWithNoTeam);
        }

        return artifactDetailList;
    }

    private static void addTrackerExtraInfo(Collection selectedColumns, boolean retreiveTrackerSpecificInfo,
            Query query) {
        // Adds tracker-level columns: the icon and the four effort and points disabled flags. They
        // are added when asked for explicitly or when any of those columns is selected. trackerId
        // is a member used for the join but is not selected.
        if (retreiveTrackerSpecificInfo
                || (selectedColumns != null && (selectedColumns.contains("trackerIcon")
                        || selectedColumns.contains("estimatedEffortDisabled")
                        || selectedColumns.contains("actualEffortDisabled")
                        || selectedColumns.contains("remainingEffortDisabled")
                        || selectedColumns.contains("pointsDisabled")))) {
            TrackerFields folderFields = new TrackerFields();
            FieldElement folderIdField = query.addMember(folderFields.id(), "trackerId");
            FieldElement icon = query.addMember(folderFields.icon(), "trackerIcon");

            FieldElement remainingEffortDisabled = query.addMember(folderFields.remainingEffortDisabled(),
                    "remainingEffortDisabled");
            FieldElement actualEffortDisabled = query.addMember(folderFields.actualEffortDisabled(),
                    "actualEffortDisabled");
            FieldElement estimatedEffortDisabled = query.addMember(folderFields.estimatedEffortDisabled(),
                    "estimatedEffortDisabled");
            FieldElement storyPointsDisabled = query.addMember(folderFields.pointsDisabled(), "pointsDisabled");

            query.addSelect(icon);
            query.addSelect(remainingEffortDisabled);
            query.addSelect(actualEffortDisabled);
            query.addSelect(estimatedEffortDisabled);
            query.addSelect(storyPointsDisabled);

            // This equality is the only condition linking the tracker fields to the artifact row,
            // matching tracker id to the artifact's folderId.
            query.addWhere(new JoinClause(query.getFieldElement("folderId"), folderIdField));
        }
    }

    public static boolean includeColumn(Collection columnFilter, String columnName) {
        // A null collection means no restriction and "*" means all. For example, (null, "tags")
        // and (["*"], "tags") give true, while (["id"], "tags") gives false.
        return columnFilter == null || columnFilter.contains("*") || columnFilter.contains(columnName);
    }

    /**
     * @return TITLE_FILTER if release title is a part of filters and ID_FILTER if release id is a part of filters.
     */
    public static String getReleaseFieldFilterType(Filter filter) {
        if (filter == null) {
            return null;
        }

        // Depth-first over the combiner's set. The first non-null result in iteration order wins,
        // so a filter naming both a release id and a release title returns whichever the set
        // yields first.
        if (filter instanceof FilterCombiner) {
            FilterCombiner filterCombiner = (FilterCombiner) filter;
            Set filterSet = filterCombiner.getFilterSet();

            for (Iterator iterator = filterSet.iterator(); iterator.hasNext();) {
                Filter pendingFilter = (Filter) iterator.next();
                String result = getReleaseFieldFilterType(pendingFilter);

                if (result != null) {
                    return result;
                }
            }
        } else if (filter instanceof StringFilter) {
            // Only StringFilter leaves are inspected; any other leaf type on a release field
            // yields null.
            String fieldName = ((StringFilter) filter).getTarget().getFieldName();

            if ("reportedInReleaseId".equals(fieldName)
                    || "resolvedInReleaseId".equals(fieldName)) {
                return ID_FILTER;
            } else if ("reportedInReleaseTitle".equals(fieldName)
                    || "resolvedInReleaseTitle".equals(fieldName)) {
                return TITLE_FILTER;
            }
        }

        return null;
    }

    /**
     * Builds a chain of left joins: artifact, then the reported-in relationship row, then its
     * release folder, then optionally the resolved-in relationship row and its release folder.
     * Each relationship join is limited to its relationship name and to rows not deleted. The
     * incoming clause is the chain to extend, and the returned clause is the new tail for the
     * caller to attach. Table aliases 1 and 2 keep the two uses of the relationship and folder
     * tables apart.
     */
    public static LeftJoinClause addReleasesJoin(Query query, boolean addReportedInReleases,
            boolean addFixedInReleases, LeftJoinClause relationshipLeftJoin, boolean addReleaseInfo,
            boolean countQuery) {
        FolderFields releaseFields = new FolderFields();
        RelationshipFields relationshipFields = new RelationshipFields();

        if (addReportedInReleases) {
            String reportedInReleaseRelationshipName = ArtifactReleaseRelationship.getRelationship().getName();
            FieldElement relationshipOriginId1 = query.addMember(relationshipFields.originId(), "relationshipOriginId1",
                    "relationshipTable1");
            FieldElement relationshipTargetId1 = query.addMember(relationshipFields.targetId(), "relationshipTargetId1",
                    "relationshipTable1");
            FieldElement relationshipName1 = query.addMember(relationshipFields.relationshipTypeName(),
                    "relationshipName1", "relationshipTable1");
            FieldElement relationshipDeleted1 = query.addMember(relationshipFields.deleted(), "relationshipDeleted1",
                    "relationshipTable1");
            FieldElement reportedInReleaseId = query.addMember(releaseFields.id(), "reportedInReleaseId",
                    "folderTable1");
            FieldElement reportedInReleaseTitle = query.addMember(releaseFields.title(),
                    "reportedInReleaseTitle", "folderTable1");

            // A non-count query starts a new chain from the id alias, while a count query extends
            // the incoming chain from the artifactId alias.
            if (!countQuery) {
                relationshipLeftJoin = new LeftJoinClause(query.getFieldElement("id"),
                        relationshipTargetId1);
            } else {
                relationshipLeftJoin = new LeftJoinClause(relationshipLeftJoin,
                        query.getFieldElement("artifactId"), relationshipTargetId1);
            }

            // The relationship row's targetId matches the artifact, and its originId is joined to
            // the release folder's id in the next step.
            relationshipLeftJoin.addWhere(new EqualityClause(relationshipName1, EqualityClause.EQUALS, reportedInReleaseRelationshipName));
            relationshipLeftJoin
                    .addWhere(new EqualityClause(relationshipDeleted1, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
            //join with the folder table
            relationshipLeftJoin = new LeftJoinClause(relationshipLeftJoin, relationshipOriginId1, reportedInReleaseId);

            // addExtraJoins passes true here only for non-count queries; otherwise these members
            // exist only to join and filter on.
            if (addReleaseInfo) {
                query.addSelect(reportedInReleaseId);
                query.addSelect(reportedInReleaseTitle);
            }
        }

        if (addFixedInReleases) {
            String resolvedInReleaseRelationshipName = ArtifactResolvedReleaseRelationship.getRelationship().getName();
            FieldElement relationshipOriginId2 = query.addMember(relationshipFields.originId(), "relationshipOriginId2",
                    "relationshipTable2");
            FieldElement relationshipTargetId2 = query.addMember(relationshipFields.targetId(), "relationshipTargetId2",
                    "relationshipTable2");
            FieldElement relationshipName2 = query.addMember(relationshipFields.relationshipTypeName(),
                    "relationshipName2", "relationshipTable2");
            FieldElement relationshipDeleted2 = query.addMember(relationshipFields.deleted(), "relationshipDeleted2",
                    "relationshipTable2");

            FieldElement resolvedInReleaseId = query.addMember(releaseFields.id(),
                    "resolvedInReleaseId", "folderTable2");
            FieldElement resolvedInReleaseTitle = query.addMember(releaseFields.title(),
                    "resolvedInReleaseTitle", "folderTable2");

            // Both cases extend the incoming chain, so when both release kinds are requested the
            // resolved-in joins follow the reported-in ones in one clause.
            if (!countQuery) {
                relationshipLeftJoin = new LeftJoinClause(relationshipLeftJoin,
                        query.getFieldElement("id"), relationshipTargetId2);
            } else {
                relationshipLeftJoin = new LeftJoinClause(relationshipLeftJoin,
                        query.getFieldElement("artifactId"), relationshipTargetId2);
            }
            // Same name and not-deleted restriction as the reported-in side, but for the
            // resolved-in relationship.
            relationshipLeftJoin.addWhere(new EqualityClause(relationshipName2, EqualityClause.EQUALS, resolvedInReleaseRelationshipName));
            relationshipLeftJoin
                    .addWhere(new EqualityClause(relationshipDeleted2, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
            //join with the folder table
            relationshipLeftJoin = new LeftJoinClause(relationshipLeftJoin, relationshipOriginId2, resolvedInReleaseId);

            // Resolved-in id and title are selected under their own aliases, so rows can carry
            // both release kinds side by side.
            if (addReleaseInfo) {
                query.addSelect(resolvedInReleaseId);
                query.addSelect(resolvedInReleaseTitle);
            }
        }

        return relationshipLeftJoin;
    }

    public static ArtifactDetailList executePlanningQuery(PlanningFolderKey planningFolderKey, TeamKey teamKey,
            Set selectedColumns, Filter filter, boolean removeFromListIfChild, boolean rbacRequired, boolean recursive,
            boolean pfTitleFullPath, boolean addRankInfo, boolean includeDependenciesFromSubFolders,
            boolean includeClosedArtifacts, boolean retreiveTrackerSpecificInfo, boolean filterArtifactsWithNoTeam)
            throws NoSuchObjectException, RBACPermissionDeniedException, SearchQuerySyntaxException {
        // Planning listing across all trackers of the project: delegates with a null tracker key.
        return executePlanningQueryForTracker(planningFolderKey, null, teamKey, selectedColumns, filter,
                removeFromListIfChild, rbacRequired, recursive, pfTitleFullPath, addRankInfo,
                includeDependenciesFromSubFolders, includeClosedArtifacts, retreiveTrackerSpecificInfo,
                filterArtifactsWithNoTeam);
    }

    public static ArtifactDetailList executePlanningQueryForTracker(PlanningFolderKey planningFolderKey,
            TrackerKey trackerKey, Set selectedColumns, Filter filter, boolean removeFromListIfChild,
            boolean rbacRequired, boolean recursive, boolean pfTitleFullPath, boolean addRankInfo,
            boolean includeDependenciesFromSubFolders, boolean includeClosedArtifacts,
            boolean retreiveTrackerSpecificInfo)
            throws NoSuchObjectException, RBACPermissionDeniedException, SearchQuerySyntaxException {
        // Tracker-restricted planning listing with no team restriction: a null team key and
        // filterArtifactsWithNoTeam false.
        return executePlanningQueryForTracker(planningFolderKey, trackerKey, null, selectedColumns, filter,
                removeFromListIfChild, rbacRequired, recursive, pfTitleFullPath, addRankInfo,
                includeDependenciesFromSubFolders, includeClosedArtifacts, retreiveTrackerSpecificInfo, false);
    }

    /**
     * Lists artifacts whose planning folder is the given one, or with recursive any descendant of
     * it. The rows can be narrowed further by tracker, by team or to team-less artifacts, to open
     * artifacts, and to artifacts that are not dependency children within the folder tree. The
     * planning folder is joined through a second folder alias on planningFolderId. Rank, when
     * requested, comes from ordering by submittedDate followed by ItemRankPostProcessor.
     */
    public static ArtifactDetailList executePlanningQueryForTracker(PlanningFolderKey planningFolderKey,
            TrackerKey trackerKey, TeamKey teamKey, Set selectedColumns, Filter filter, boolean removeFromListIfChild,
            boolean rbacRequired, boolean recursive, boolean pfTitleFullPath, boolean addRankInfo,
            boolean includeDependenciesFromSubFolders, boolean includeClosedArtifacts,
            boolean retreiveTrackerSpecificInfo, boolean filterArtifactsWithNoTeam)
            throws NoSuchObjectException, RBACPermissionDeniedException, SearchQuerySyntaxException {
        CoreService coreService = ServiceUtil.getCoreService();
        FolderPath planningFolderPath = coreService.getFolderPath(planningFolderKey);
        ProjectKey projectKey = coreService.getProjectKey(planningFolderPath.getProjectPath());

        if (!selectedColumns.contains("planningFolderId")) {
            // planningFolderId is what the second folder alias joins on below, so it must be
            // selected; folderId backs the optional tracker restriction.
            selectedColumns.add("planningFolderId");
        }

        if (!selectedColumns.contains("folderId")) {
            selectedColumns.add("folderId");
        }

        // submittedDate is needed for rank order sorting
        if (addRankInfo && !selectedColumns.contains("submittedDate")) {
            selectedColumns.add("submittedDate");
        }

        boolean addTeamPostProcessor = false;
        if (selectedColumns.contains("teamTitle")) {
            addTeamPostProcessor = true;
        }

        // Release titles include package names here, the planning folder post processor is
        // allowed, and RBAC goes into the query when requested.
        Query query = getBaseQuery(projectKey, trackerKey, rbacRequired, planningFolderPath.getProjectPath(),
                selectedColumns, filter, true, pfTitleFullPath, true, addTeamPostProcessor, addRankInfo);

        addTrackerExtraInfo(selectedColumns, retreiveTrackerSpecificInfo, query);

        FolderFields planningFolderFields = new FolderFields();
        // A second folder-table alias (id2, folderPathString2, projectPathString2) is joined to
        // the artifact's planningFolderId so the planning folder's own path and project path can
        // be compared below.
        FieldElement planningFolderIdElement = query.addMember(planningFolderFields.id(), "id2");
        FieldElement planningFolderTitleElement = query.addMember(planningFolderFields.title(),
                "planningFolderTitle");
        FieldElement planningFolderPathFieldElement = query.addMember(planningFolderFields.path(),
                "folderPathString2");
        FieldElement planningFolderProjectPathElement = query.addMember(planningFolderFields.project().path(),
                "projectPathString2");

        if (filterArtifactsWithNoTeam) {
            // filterArtifactsWithNoTeam takes precedence: when true only team-less artifacts
            // remain and teamKey adds no condition here, though both are still passed to the
            // dependency lookup.
            query.addWhere(new NullClause(query.getFieldElement("teamId"), NullClause.IS_NULL));
        } else if (teamKey != null) {
            query.addWhere(new EqualityClause(query.getFieldElement("teamId"), EqualityClause.EQUALS, teamKey.getGuid()));
        }

        query.addWhere(
                new EqualityClause(planningFolderIdElement, EqualityClause.EQUALS, query.getFieldElement("planningFolderId")));
        query.addWhere(new EqualityClause(planningFolderProjectPathElement, EqualityClause.EQUALS,
                planningFolderPath.getProjectPathString()));
        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        // Built before use because it appears either alone or inside the OR for recursive
        // listings.
        EqualityClause equalsPlanningFolderPath = new EqualityClause(planningFolderPathFieldElement, EqualityClause.EQUALS,
                planningFolderPath.getFolderPathString());

        if (trackerKey != null) {
            query.addWhere(new EqualityClause(query.getFieldElement("folderId"), EqualityClause.EQUALS, trackerKey.getGuid()));
        }

        // For planning folder path P, recursive matches P itself or anything LIKE P followed by
        // "." and "%". For example, with P = "x.y", "x.y" and "x.y.z" match, while "x.yz" does
        // not.
        if (recursive) {
            OrCombiner orCombiner = new OrCombiner();
            orCombiner.add(equalsPlanningFolderPath);
            orCombiner.add(new EqualityClause(planningFolderPathFieldElement, EqualityClause.LIKE,
                    planningFolderPath.getFolderPathString() + "." + "%"));
            query.addWhere(orCombiner);
        } else {
            query.addWhere(equalsPlanningFolderPath);
        }

        query.addSelect(planningFolderTitleElement);

        if (!includeClosedArtifacts) {
            // Closed artifacts are excluded by keeping only rows whose status class is the string
            // "Open".
            query.addWhere(new EqualityClause(query.getFieldElement("statusClass"), EqualityClause.EQUALS, "Open"));
        }

        if (addRankInfo) {
            FieldElement submittedDateElement = query.getFieldElement("submittedDate");
            // Rows are ordered by submittedDate, which is why that column was forced in above, and
            // then ranked by the post processor for this planning folder with no extra rank
            // filter.
            query.addOrderByColumn(submittedDateElement, 0);

            query.addOrAppendPostProcessor(
                    new ItemRankPostProcessor(projectKey, planningFolderKey.getGuid(), null));
        }

        // Builds a subquery selecting the target ids of live dependency relationships. Their
        // origin must be a live item whose planning folder lies in this folder tree within this
        // project. The outer id is matched against it through an InClause whose third argument is
        // true.
        if (removeFromListIfChild) {
            Query relationshipQuery = new Query();
            RelationshipFields relnFields = new RelationshipFields();
            ItemFields itemFields = new ItemFields();
            FolderFields folderFields = new FolderFields();

            FieldElement originIdElement = relationshipQuery.addMember(relnFields.originId(), "originId");
            FieldElement targetIdElement = relationshipQuery.addMember(relnFields.targetId(), "targetId");
            FieldElement relationshipTypeElement = relationshipQuery.addMember(relnFields.relationshipTypeName(),
                    "relationshipTypeName");
            FieldElement deletedElement = relationshipQuery.addMember(relnFields.deleted(), "deleted");

            relationshipQuery.addSelect(targetIdElement);

            Relationship type = ArtifactDependencyRelationship.getRelationship();
            relationshipQuery.addWhere(new EqualityClause(relationshipTypeElement, EqualityClause.EQUALS, type.getName()));
            relationshipQuery.addWhere(new EqualityClause(deletedElement, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

            FieldElement itemIdElement = relationshipQuery.addMember(itemFields.id(), "itemId2");
            FieldElement planningFolderIdElement2 = relationshipQuery.addMember(itemFields.planningFolder().id(),
                    "pfId2");
            FieldElement folderIdElement = relationshipQuery.addMember(folderFields.id(), "folderId2");
            FieldElement folderPathElement = relationshipQuery.addMember(folderFields.path(), "folderPath2");
            FieldElement projectIdElement = relationshipQuery.addMember(folderFields.project().id(), "projectId");
            FieldElement deletedItemElement = relationshipQuery.addMember(itemFields.deleted(), "deleted2");

            relationshipQuery.addWhere(new EqualityClause(deletedItemElement, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
            // Joins the origin item's planning folder to the folder table, so the path test below
            // applies to the parent item's planning folder.
            relationshipQuery.addWhere(new EqualityClause(planningFolderIdElement2, EqualityClause.EQUALS, folderIdElement));
            relationshipQuery.addWhere(new EqualityClause(projectIdElement, EqualityClause.EQUALS, projectKey.getGuid()));
            // Ties the relationship origin to the item, so the deleted and planning folder
            // conditions describe the parent end of the dependency.
            relationshipQuery.addWhere(new EqualityClause(originIdElement, EqualityClause.EQUALS, itemIdElement));

            // Unlike the outer query, this path test always covers the folder and its descendants,
            // whether or not the listing is recursive.
            OrCombiner orCombiner = new OrCombiner();
            orCombiner.add(
                    new EqualityClause(folderPathElement, EqualityClause.EQUALS, planningFolderPath.getFolderPathString()));
            orCombiner.add(new EqualityClause(folderPathElement, EqualityClause.LIKE,
                    planningFolderPath.getFolderPathString() + "." + "%"));
            relationshipQuery.addWhere(orCombiner);

            query.addWhere(new InClause(query.getFieldElement("id"), relationshipQuery, true));
        }

        // Columns filled by joins or post processors are registered after execution so callers see
        // them in the column list.
        ArtifactDetailList artifactDetailList = (ArtifactDetailList) query.execute(new ArtifactDetailList());
        artifactDetailList.addColumnIfNeeded("statusId");
        artifactDetailList.addColumnIfNeeded("planningFolderTitle");
        artifactDetailList.addColumnIfNeeded("folderId");
        artifactDetailList.addColumnIfNeeded("dependencyParent");
        artifactDetailList.addColumnIfNeeded("reportedInReleaseTitle");
        artifactDetailList.addColumnIfNeeded("resolvedInReleaseTitle");
        artifactDetailList.addColumnIfNeeded("teamTitle");

        // Without removeFromListIfChild the child map is built from the returned row ids; with it,
        // the map is built for the whole planning folder path.
        if (includeColumn(selectedColumns, "dependencyChildren")) {
            if (!removeFromListIfChild) {
                processDependencies(artifactDetailList, rbacRequired, projectKey, includeDependenciesFromSubFolders,
                        includeClosedArtifacts, teamKey, filterArtifactsWithNoTeam);
            } else {
                processDependencies(projectKey, planningFolderPath, artifactDetailList, rbacRequired,
                        includeDependenciesFromSubFolders, includeClosedArtifacts, teamKey, filterArtifactsWithNoTeam);
            }

            // dependencyChildren and rank are registered only inside this branch, so when
            // dependencyChildren is not selected, rank is not registered even with addRankInfo.
            artifactDetailList.addColumnIfNeeded("dependencyChildren");

            if (addRankInfo) {
                artifactDetailList.addColumnIfNeeded("rank");
            }
        }
        return artifactDetailList;
    }

    /**
     * Lists artifacts planned in any of the given planning folder paths or their descendants. It
     * always applies RBAC, full-path planning folder titles and package names in release titles.
     * No team, status or dependency handling is applied, and no tracker info is added.
     */
    public static ArtifactDetailList executePlanningQueryMultiplePlanningFolders(ProjectPath projectPath,
            List planningFolderPath, Set selectedColumns, Filter filter, int limit)
            throws NoSuchObjectException, RBACPermissionDeniedException, SearchQuerySyntaxException {
        CoreService coreService = ServiceUtil.getCoreService();
        ProjectKey projectKey = coreService.getProjectKey(projectPath);

        if (!selectedColumns.contains("planningFolderId")) {
            selectedColumns.add("planningFolderId");
        }

        // folderTitle and folderId are added without a contains check, unlike planningFolderId
        // above.
        selectedColumns.add("folderTitle");
        selectedColumns.add("folderId");

        boolean addTeamPostProcessor = false;
        if (selectedColumns.contains("teamTitle")) {
            addTeamPostProcessor = true;
        }

        Query query = getBaseQuery(projectKey, true, projectPath, selectedColumns, filter, true, true, true,
                addTeamPostProcessor, false);

        FolderFields planningFolderFields = new FolderFields();
        FieldElement planningFolderIdElement = query.addMember(planningFolderFields.id(), "id2");
        FieldElement planningFolderTitleElement = query.addMember(planningFolderFields.title(),
                "planningFolderTitle");
        FieldElement planningFolderPathFieldElement = query.addMember(planningFolderFields.path(),
                "folderPathString2");
        FieldElement planningFolderProjectPathElement = query.addMember(planningFolderFields.project().path(),
                "projectPathString2");

        query.addWhere(
                new EqualityClause(planningFolderIdElement, EqualityClause.EQUALS, query.getFieldElement("planningFolderId")));
        // The planning folder's project path is compared with projectPath.getPathString(), the
        // string form this path type provides.
        query.addWhere(
                new EqualityClause(planningFolderProjectPathElement, EqualityClause.EQUALS, projectPath.getPathString()));
        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS,
                QueryConstants.BOOLEAN_FALSE));

        Iterator iterator;
        String pfPath;
        OrCombiner orCombiner = new OrCombiner();
        // One OrCombiner collects, for every path, an exact match and a descendant match on path
        // plus "." and "%"; with an empty list no path condition is added at all.
        for (iterator = planningFolderPath.iterator(); iterator.hasNext();) {
            pfPath = (String) iterator.next();
            EqualityClause equalsPlanningFolderPath = new EqualityClause(planningFolderPathFieldElement, EqualityClause.EQUALS, pfPath);
            orCombiner.add(equalsPlanningFolderPath);
            orCombiner.add(new EqualityClause(planningFolderPathFieldElement, EqualityClause.LIKE, pfPath + "." + "%"));
            query.addWhere(orCombiner);
        }

        query.addSelect(planningFolderTitleElement);

        // The limit is applied as given, with no check of any existing query limit.
        query.setLimit(limit);

        ArtifactDetailList artifactDetailList = (ArtifactDetailList) query.execute(new ArtifactDetailList());
        artifactDetailList.addColumnIfNeeded("planningFolderTitle");
        artifactDetailList.addColumnIfNeeded("teamTitle");

        return artifactDetailList;
    }

    /**
     * Lists a project's artifacts assigned to one team id. Open-status filtering is optional, and
     * RBAC goes into the query when requested. Planning folder titles, when selected, are resolved
     * in full path form. Team titles come from the team post processor. No dependency children are
     * filled.
     */
    public static ArtifactDetailList listArtifactsInTeamView(ProjectPath projectPath, Set selectedColumns,
            String teamId, boolean rbacRequired, Filter filter, boolean includeClosedArtifacts, boolean includeSubTeams)
            throws NoSuchObjectException, RBACPermissionDeniedException, SearchQuerySyntaxException {
        CoreService coreService = ServiceUtil.getCoreService();
        ProjectKey projectKey = coreService.getProjectKey(projectPath);

        ArtifactDetailList artifactDetailList = null;
        boolean addPfPostProcessor = false;
        boolean addTeamPostProcessor = false;
        boolean pfFullPath = false;

        // teamId is forced into an explicit column set so the equality below can look up its
        // element; a null set is left alone and the full base query is used.
        if (selectedColumns != null && !selectedColumns.contains("teamId")) {
            selectedColumns.add("teamId");
        }

        if (selectedColumns != null && selectedColumns.contains("teamTitle")) {
            addTeamPostProcessor = true;
        }

        // Selecting planningFolderTitle turns on the planning folder post processor and its full
        // path form together.
        if (selectedColumns != null && selectedColumns.contains("planningFolderTitle")) {
            addPfPostProcessor = true;
            pfFullPath = true;
        }

        Query query = getBaseQuery(projectKey, rbacRequired, projectPath, selectedColumns, filter, addPfPostProcessor,
                pfFullPath, false, addTeamPostProcessor, false);

        // The team restriction compares against the raw teamId string as given, not a key object.
        query.addWhere(new EqualityClause(query.getFieldElement("teamId"), EqualityClause.EQUALS, teamId));
        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS,
                QueryConstants.BOOLEAN_FALSE));

        // As in the planning queries, excluding closed artifacts keeps only status class "Open".
        if (!includeClosedArtifacts) {
            query.addWhere(new EqualityClause(query.getFieldElement("statusClass"), EqualityClause.EQUALS, "Open"));
        }

        artifactDetailList = (ArtifactDetailList) query.execute(new ArtifactDetailList());

        return artifactDetailList;
    }

    /**
     * Adds tag and tag-mapping members and returns a left join from the artifact id to the
     * mapping's artifact id. The tag is tied to the mapping with a plain equality, and tags with a
     * deleted date are excluded. The tag name goes under the alias "tags", the field a tag
     * StringFilter targets. The query is set DISTINCT.
     */
    private static LeftJoinClause addTagJoin(Query query) {
        TagFields tagFields = new TagFields();
        TagArtifactMappingFields tagArtifactMappingFields = new TagArtifactMappingFields();
        LeftJoinClause tagLeftJoin = null;

        FieldElement tagId = query.addMember(tagFields.id(), "ctfTagId");
        FieldElement tagDateDeleted = query.addMember(tagFields.dateDeleted(), "tagDeletedDate");
        query.addMember(tagFields.name(), "tags");

        FieldElement tagArtifactId = query.addMember(tagArtifactMappingFields.artifact().id(), "tagArtifactId");
        FieldElement tamTagId = query.addMember(tagArtifactMappingFields.tag().id(), "tamTagId");

        // Returned unattached; addExtraJoins adds it with addWhere after the release chain.
        tagLeftJoin = new LeftJoinClause(query.getFieldElement("id"), tagArtifactId);

        query.addWhere(new EqualityClause(tagId, EqualityClause.EQUALS, tamTagId));
        query.addWhere(new NullClause(tagDateDeleted, NullClause.IS_NULL));
        // DISTINCT applies to the whole query from this point on.
        query.setDistinct(true);

        return tagLeftJoin;
    }

    private static boolean hasTagFieldFilter(Filter filter) {
        if (filter == null) {
            return false;
        }

        // Same traversal as getReleaseFieldFilterType: true as soon as any StringFilter leaf at
        // any depth targets tags or ctfTagId, while null filters and other leaf types give false.
        if (filter instanceof FilterCombiner) {
            FilterCombiner filterCombiner = (FilterCombiner) filter;
            Set filterSet = filterCombiner.getFilterSet();

            for (Iterator iterator = filterSet.iterator(); iterator.hasNext();) {
                Filter pendingFilter = (Filter) iterator.next();
                boolean result = hasTagFieldFilter(pendingFilter);

                if (result == true) {
                    return true;
                }
            }
        } else if (filter instanceof StringFilter) {
            String fieldName = ((StringFilter) filter).getTarget().getFieldName();

            if ("tags".equals(fieldName) || "ctfTagId".equals(fieldName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Planning listing across all trackers that orders by the stored rank column when addRankInfo
     * is set, instead of ordering by submittedDate and adding ItemRankPostProcessor. Team, status,
     * recursion, child removal and dependency handling follow executePlanningQueryForTracker.
     */
    public static ArtifactDetailList executePlanningQueryWithNewRank(PlanningFolderKey planningFolderKey,
            TeamKey teamKey, Set selectedColumns, Filter filter, boolean removeFromListIfChild, boolean rbacRequired,
            boolean recursive, boolean pfTitleFullPath, boolean addRankInfo, boolean includeDependenciesFromSubFolders,
            boolean includeClosedArtifacts, boolean retreiveTrackerSpecificInfo, boolean filterArtifactsWithNoTeam,
            boolean newRank) throws NoSuchObjectException, RBACPermissionDeniedException, SearchQuerySyntaxException {
        CoreService coreService = ServiceUtil.getCoreService();
        FolderPath planningFolderPath = coreService.getFolderPath(planningFolderKey);
        ProjectKey projectKey = coreService.getProjectKey(planningFolderPath.getProjectPath());

        if (!selectedColumns.contains("planningFolderId")) {
            selectedColumns.add("planningFolderId");
        }

        if (!selectedColumns.contains("folderId")) {
            selectedColumns.add("folderId");
        }

        if (addRankInfo && !selectedColumns.contains("submittedDate")) {
            selectedColumns.add("submittedDate");
        }

        boolean addTeamPostProcessor = false;
        if (selectedColumns.contains("teamTitle")) {
            addTeamPostProcessor = true;
        }

        // A null tracker key is passed, and addRankInfo is passed as rank retrieval, which puts
        // rank into the column set so the ordering below can look it up.
        Query query = getBaseQuery(projectKey, null, rbacRequired, planningFolderPath.getProjectPath(),
                selectedColumns, filter, true, pfTitleFullPath, true, addTeamPostProcessor, addRankInfo);

        addTrackerExtraInfo(selectedColumns, retreiveTrackerSpecificInfo, query);

        FolderFields planningFolderFields = new FolderFields();
        FieldElement planningFolderIdElement = query.addMember(planningFolderFields.id(), "id2");
        FieldElement planningFolderTitleElement = query.addMember(planningFolderFields.title(),
                "planningFolderTitle");
        FieldElement planningFolderPathFieldElement = query.addMember(planningFolderFields.path(),
                "folderPathString2");
        FieldElement planningFolderProjectPathElement = query.addMember(planningFolderFields.project().path(),
                "projectPathString2");

        // As in the tracker variant, team-less filtering wins over a given team key.
        if (filterArtifactsWithNoTeam) {
            query.addWhere(new NullClause(query.getFieldElement("teamId"), NullClause.IS_NULL));
        } else if (teamKey != null) {
            query.addWhere(new EqualityClause(query.getFieldElement("teamId"), EqualityClause.EQUALS, teamKey.getGuid()));
        }

        query.addWhere(
                new EqualityClause(planningFolderIdElement, EqualityClause.EQUALS, query.getFieldElement("planningFolderId")));
        query.addWhere(new EqualityClause(planningFolderProjectPathElement, EqualityClause.EQUALS,
                planningFolderPath.getProjectPathString()));
        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        EqualityClause equalsPlanningFolderPath = new EqualityClause(planningFolderPathFieldElement, EqualityClause.EQUALS,
                planningFolderPath.getFolderPathString());

        // Same path rule: the folder itself, plus with recursive any path that starts with its
        // path followed by a dot.
        if (recursive) {
            OrCombiner orCombiner = new OrCombiner();
            orCombiner.add(equalsPlanningFolderPath);
            orCombiner.add(new EqualityClause(planningFolderPathFieldElement, EqualityClause.LIKE,
                    planningFolderPath.getFolderPathString() + "." + "%"));
            query.addWhere(orCombiner);
        } else {
            query.addWhere(equalsPlanningFolderPath);
        }

        query.addSelect(planningFolderTitleElement);

        if (!includeClosedArtifacts) {
            query.addWhere(new EqualityClause(query.getFieldElement("statusClass"), EqualityClause.EQUALS, "Open"));
        }

        if (addRankInfo) {
            // Rows are ordered by the stored rank column rather than ranked by a post processor.
            FieldElement rankElement = query.getFieldElement("rank");
            query.addOrderByColumn(rankElement, 0);
        }

        // Same dependency-child subquery as in the tracker variant, limited to live relationships
        // whose parent is planned in this folder tree.
        if (removeFromListIfChild) {
            Query relationshipQuery = new Query();
            RelationshipFields relnFields = new RelationshipFields();
            ItemFields itemFields = new ItemFields();
            FolderFields folderFields = new FolderFields();

            FieldElement originIdElement = relationshipQuery.addMember(relnFields.originId(), "originId");
            FieldElement targetIdElement = relationshipQuery.addMember(relnFields.targetId(), "targetId");
            FieldElement relationshipTypeElement = relationshipQuery.addMember(relnFields.relationshipTypeName(),
                    "relationshipTypeName");
            FieldElement deletedElement = relationshipQuery.addMember(relnFields.deleted(), "deleted");

            relationshipQuery.addSelect(targetIdElement);

            Relationship type = ArtifactDependencyRelationship.getRelationship();
            relationshipQuery.addWhere(new EqualityClause(relationshipTypeElement, EqualityClause.EQUALS, type.getName()));
            relationshipQuery.addWhere(new EqualityClause(deletedElement, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

            FieldElement itemIdElement = relationshipQuery.addMember(itemFields.id(), "itemId2");
            FieldElement planningFolderIdElement2 = relationshipQuery.addMember(itemFields.planningFolder().id(),
                    "pfId2");
            FieldElement folderIdElement = relationshipQuery.addMember(folderFields.id(), "folderId2");
            FieldElement folderPathElement = relationshipQuery.addMember(folderFields.path(), "folderPath2");
            FieldElement projectIdElement = relationshipQuery.addMember(folderFields.project().id(), "projectId");
            FieldElement deletedItemElement = relationshipQuery.addMember(itemFields.deleted(), "deleted2");

            relationshipQuery.addWhere(new EqualityClause(deletedItemElement, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
            relationshipQuery.addWhere(new EqualityClause(planningFolderIdElement2, EqualityClause.EQUALS, folderIdElement));
            relationshipQuery.addWhere(new EqualityClause(projectIdElement, EqualityClause.EQUALS, projectKey.getGuid()));
            relationshipQuery.addWhere(new EqualityClause(originIdElement, EqualityClause.EQUALS, itemIdElement));

            OrCombiner orCombiner = new OrCombiner();
            orCombiner.add(
                    new EqualityClause(folderPathElement, EqualityClause.EQUALS, planningFolderPath.getFolderPathString()));
            orCombiner.add(new EqualityClause(folderPathElement, EqualityClause.LIKE,
                    planningFolderPath.getFolderPathString() + "." + "%"));
            relationshipQuery.addWhere(orCombiner);

            query.addWhere(new InClause(query.getFieldElement("id"), relationshipQuery, true));
        }

        // Column registration matches the tracker variant so callers can treat both results alike.
        ArtifactDetailList artifactDetailList = (ArtifactDetailList) query.execute(new ArtifactDetailList());
        artifactDetailList.addColumnIfNeeded("statusId");
        artifactDetailList.addColumnIfNeeded("planningFolderTitle");
        artifactDetailList.addColumnIfNeeded("folderId");
        artifactDetailList.addColumnIfNeeded("dependencyParent");
        artifactDetailList.addColumnIfNeeded("reportedInReleaseTitle");
        artifactDetailList.addColumnIfNeeded("resolvedInReleaseTitle");
        artifactDetailList.addColumnIfNeeded("teamTitle");

        // The dependency source again depends on removeFromListIfChild: row ids when rows were not
        // pruned, the folder path otherwise.
        if (includeColumn(selectedColumns, "dependencyChildren")) {
            if (!removeFromListIfChild) {
                processDependencies(artifactDetailList, rbacRequired, projectKey, includeDependenciesFromSubFolders,
                        includeClosedArtifacts, teamKey, filterArtifactsWithNoTeam);
            } else {
                processDependencies(projectKey, planningFolderPath, artifactDetailList, rbacRequired,
                        includeDependenciesFromSubFolders, includeClosedArtifacts, teamKey, filterArtifactsWithNoTeam);
            }

            artifactDetailList.addColumnIfNeeded("dependencyChildren");

            if (addRankInfo) {
                artifactDetailList.addColumnIfNeeded("rank");
            }
        }
        return artifactDetailList;
    }

    /**
     * Same as the full project execute, except that with rank retrieval and a planning folder id
     * it orders by the rank column instead of adding ItemRankPostProcessor. planningFolderId only
     * decides whether that ordering is added.
     */
    public static ArtifactDetailList executeWithNewRank(ProjectKey projectKey, Filter filters, boolean recursive,
            boolean rbacRequired, Set selectedColumns, int limit, Boolean enableNestLoopFlag,
            boolean useProjectKeyOnlyForPlanningFolder, boolean pfTitleFullPath, boolean retreiveTrackerSpecificInfo,
            boolean showPackageInReleaseTitle, boolean retreiveRankInfo, String planningFolderId,
            Filter filtersForRankInfo, boolean includeArtifactsFromSubPlanningFolders, boolean includeClosedArtifacts,
            TeamKey teamKey, boolean filterItemsWithNoTeam) throws SearchQuerySyntaxException,
            RBACPermissionDeniedException, NoSuchObjectException {
        CoreService coreService = ServiceUtil.getCoreService();
        ProjectPath projectPath = (projectKey == null ? null : coreService.getProjectPath(projectKey));
        Query query = getBaseQuery(projectKey, rbacRequired, projectPath, selectedColumns, filters, true,
                pfTitleFullPath, showPackageInReleaseTitle, true, retreiveRankInfo);

        addTrackerExtraInfo(selectedColumns, retreiveTrackerSpecificInfo, query);
        if (retreiveRankInfo && planningFolderId != null) {
            FieldElement rank = query.getFieldElement("rank");
            // Uses the single-argument addOrderByColumn, unlike the planning variant, which passes
            // a second argument of 0.
            query.addOrderByColumn(rank);
        }

        //restrict to the project, and its subprojects when recursive
        if (projectPath != null && (!useProjectKeyOnlyForPlanningFolder)) {
            // As in execute, useProjectKeyOnlyForPlanningFolder suppresses the project path
            // restriction, and recursive widens it to subprojects.
            query.addProjectOrSubprojectCondition("projectPathString", projectPath.getProjectPathString(), recursive,
                    rbacRequired);
        }

        query.setLimit(limit);

        if (enableNestLoopFlag != null) {
            query.setEnableNestLoopFlag(enableNestLoopFlag.booleanValue());
        }

        ArtifactDetailList artifactDetailList = (ArtifactDetailList) query.execute(new ArtifactDetailList());
        artifactDetailList.addColumnIfNeeded("dependencyChildren");
        artifactDetailList.addColumnIfNeeded("reportedInReleaseId");
        artifactDetailList.addColumnIfNeeded("resolvedInReleaseId");
        artifactDetailList.addColumnIfNeeded("reportedInReleaseTitle");
        artifactDetailList.addColumnIfNeeded("resolvedInReleaseTitle");
        artifactDetailList.addColumnIfNeeded("planningFolderTitle");
        artifactDetailList.addColumnIfNeeded("teamTitle");
        artifactDetailList.addColumnIfNeeded("dependencyParent");

        // A null column set triggers the dependency lookup; a set containing "*" but not
        // dependencyChildren does not.
        if (selectedColumns == null || selectedColumns.contains("dependencyChildren")) {
            artifactDetailList.setColumnNames(artifactDetailList.getColumnNames());
            processDependencies(artifactDetailList, rbacRequired, projectKey, includeArtifactsFromSubPlanningFolders,
                    includeClosedArtifacts, teamKey, filterItemsWithNoTeam);
        }

        return artifactDetailList;
    }
}
