package com.jalvinex.sf.server.apps.tracker;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.tracker.TrackerSummaryData;
import com.galroto.ctf.tracker.ejb.TrackerHelper;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.tracker.TrackerFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.ServiceUtilRestrictedIF;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.tracker.TrackerSummaryList;
import com.jalvinex.sf.server.services.tracker.TrackerSummaryRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PathHelper;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Static entry points that build and run tracker summary queries, returning rows of tracker id,
 * paths, title, description, icon and display position, optionally with artifact counts. Not
 * instantiable.
 */
public class TrackerSummaryListQuery {
    private static final Integer ZERO = 0;

    private TrackerSummaryListQuery() {
        super();
    }

    /**
     * Query the tracker summary list for the specified node.
     * 
     * @param projectKey the project key
     */
    public static TrackerSummaryList execute(ProjectKey projectKey) throws RBACPermissionDeniedException,
            NoSuchObjectException {

        // Throws NoSuchObjectException.
        CoreService coreService = ServiceUtil.getCoreService();
        // The result is discarded; the call is here so an unknown project fails with
        // NoSuchObjectException before any query is built.
        coreService.getProjectPath(projectKey);

        // A null path selects every tracker in the project, filtered in the query by VIEW
        // permission, with artifact counts.
        return execute(projectKey, TrackerType.CATEGORY_VIEW.VIEW, false, null);
    }

    /**
     * Query the tracker summary list for the specified node.
     * 
     * @param trackerKey the tracker key
     */
    public static TrackerSummaryList execute(TrackerKey trackerKey) throws RBACPermissionDeniedException,
            NoSuchObjectException {

        // Throws NoSuchObjectException.
        CoreService coreService = ServiceUtil.getCoreService();
        // Both the tracker's folder path and its owning project come from the key, so a tracker
        // key alone is enough to scope the query to that one tracker.
        FolderPath trackerPath = coreService.getFolderPath(trackerKey);
        ProjectKey projectKey = coreService.getFolderProjectKey(trackerKey);

        return execute(projectKey, TrackerType.CATEGORY_VIEW.VIEW, false, trackerPath);
    }

    /**
     * Query the tracker summary list for the specified node.
     * 
     * @param projectKey the project key
     * @param trackerPermission the permission required by the user on the tracker to view the table
     * @param skipArtifactCount whether to skip the artifact count or not
     * @param path the tracker path
     */
    private static TrackerSummaryList execute(ProjectKey projectKey, Operation trackerPermission,
            boolean skipArtifactCount, Path path) throws RBACPermissionDeniedException, NoSuchObjectException {

        // With a path, permission is checked once up front and the query is not filtered. Without
        // one, the filter is added to the query instead.
        boolean addPermissionCheckToQuery = true;
        FolderPath folderPath = null;
        if (path != null) {
            // path specified therefore must be a tracker
            folderPath = PathHelper.getFolderPath(path);

            // validate that the user has VIEW permission on the tracker
            AccessControlService access = ServiceUtil.getAccessControlService();
            // The single-tracker check always uses VIEW, whatever trackerPermission is.
            if (!access.hasPermission(folderPath.getProjectPath(), TrackerType.CATEGORY_VIEW.VIEW, folderPath)) {
                throw new RBACPermissionDeniedException(TrackerType.CATEGORY_VIEW.VIEW);
            }

            // The permission is already established for this one tracker, so the query needs no
            // permission filter.
            addPermissionCheckToQuery = false;
        }

        // Throws NoSuchObjectException.
        ProjectPath projectPath = ServiceUtil.getCoreService().getProjectPath(projectKey);

        com.jalvinex.sf.server.common.querygenerator.Query query = new com.jalvinex.sf.server.common.querygenerator.Query();

        // Get the tracker's id, its path, and it's project's id and path
        TrackerFields tracker = new TrackerFields();
        FieldElement trackerIdField = query.addMember(tracker.id(), "id");
        // Used only in the where clause, never selected.
        FieldElement projectIdField = query.addMember(tracker.extensionFolder().project().id(), "project_id");
        FieldElement projectPathField = query.addMember(tracker.extensionFolder().project().path(), "projectPath");
        FieldElement folderPathField = query.addMember(tracker.extensionFolder().path(), "folderPath");
        FieldElement folderTitleField = query.addMember(tracker.extensionFolder().title(), "title");
        FieldElement folderDescriptionField = query.addMember(tracker.extensionFolder().description(), "description");
        // Used only to filter out deleted trackers, never selected.
        FieldElement isDeleted = query.addMember(tracker.extensionFolder().deleted(), "deleted");

        // This is the tracker icon filename
        FieldElement trackerIconField = query.addMember(tracker.icon(), "icon");

        // This is the display position
        FieldElement displayPositionField = query.addMember(tracker.extensionFolder().displayPosition(),
                "displayPosition");

        // Specify which field values to return.
        query.addSelect(trackerIdField);
        query.addSelect(projectPathField);
        query.addSelect(folderPathField);
        query.addSelect(folderTitleField);
        query.addSelect(folderDescriptionField);
        query.addSelect(trackerIconField);
        query.addSelect(displayPositionField);

        // Specify selection criteria.
        // Omit deleted trackers.
        query.addWhere(new EqualityClause(isDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        // Select trackers on the same level.
        EqualityClause projectClause = new EqualityClause(projectIdField, EqualityClause.EQUALS, projectKey.getGuid());
        query.addWhere(projectClause);
        // If a specific folder is mentioned
        if (folderPath != null) {
            // Combined with the project clause, this narrows the result to the one tracker at this
            // folder path.
            EqualityClause folderClause = new EqualityClause(folderPathField, EqualityClause.EQUALS, folderPath.getFolderPathString());
            query.addWhere(folderClause);
        }

        // Ensure properly privileged.
        if (addPermissionCheckToQuery) {
            // Drops rows for trackers where the user lacks trackerPermission, so callers never see
            // trackers they cannot access.
            ServiceUtil.getAccessControlService().addPermissionCheckToQuery(query, tracker, projectPathField,
                    projectPath, trackerPermission);
        }

        // Execute the query.
        TrackerSummaryList legacyTrackerSummaryList = (TrackerSummaryList) query.execute(new TrackerSummaryList());

        // Add artifact counts if needed
        if (!skipArtifactCount) {
            // The helper is looked up through JNDI on each call that needs counts.
            TrackerHelper trackerHelper = getTrackerHelper();
            // The current user is passed on, so the counts are computed for that user.
            UserDO currentUser = ServiceUtilRestrictedIF.getAuthenticationService().getCurrentUserData(false);
            if (path != null) {
                // Only one tracker is asked for
                TrackerSummaryData summaryData = trackerHelper.getTrackerSummary(projectPath, folderPath, currentUser);
                // Assumes the query found the tracker, so row 0 is it. Only one row can match the
                // project and folder clauses.
                populateCountsData(summaryData, (TrackerSummaryRow) legacyTrackerSummaryList.get(0));
            } else {
                // All trackers of the project are asked for: fill in counts for each row found
                Map<String, TrackerSummaryData> summaryData =
                        trackerHelper.getTrackersSummary(projectPath, trackerPermission, currentUser);
                // Counts are matched to rows by folder path. Rows with no entry in the map keep
                // whatever counts the query left them.
                legacyTrackerSummaryList.forEach(o -> {
                    TrackerSummaryRow row = (TrackerSummaryRow) o;
                    if (summaryData.containsKey(row.getFolderPath())) {
                        populateCountsData(summaryData.get(row.getFolderPath()), row);
                    }
                });
            }
        }

        return legacyTrackerSummaryList;
    }

    /**
     * Copies open and closed totals and points, plus open counts for priorities 0 through 5, from
     * the helper's summary onto the row.
     */
    private static void populateCountsData(TrackerSummaryData trackerSummaryData,
            TrackerSummaryRow trackerSummaryRow) {

        trackerSummaryRow.setTotalClosed(trackerSummaryData.getClosed());
        trackerSummaryRow.setClosedPoints(trackerSummaryData.getClosedPoints());
        trackerSummaryRow.setTotalOpen(trackerSummaryData.getOpen());
        trackerSummaryRow.setOpenPoints(trackerSummaryData.getOpenPoints());

        trackerSummaryRow.setOpenPriority0(trackerSummaryData.getOpenPriority0());
        trackerSummaryRow.setOpenPriority1(trackerSummaryData.getOpenPriority1());
        trackerSummaryRow.setOpenPriority2(trackerSummaryData.getOpenPriority2());
        trackerSummaryRow.setOpenPriority3(trackerSummaryData.getOpenPriority3());
        trackerSummaryRow.setOpenPriority4(trackerSummaryData.getOpenPriority4());
        trackerSummaryRow.setOpenPriority5(trackerSummaryData.getOpenPriority5());
    }

    /**
     * Query the tracker summary list for the specified projects.
     * 
     * @param projectKeys the project keys
     * @param trackerPermission the permission required by the user on each tracker to view it
     */
    public static TrackerSummaryList execute(List<ProjectKey> projectKeys, Operation trackerPermission)
            throws RBACPermissionDeniedException, NoSuchObjectException {

        // Throws NoSuchObjectException.
        CoreService coreService = ServiceUtil.getCoreService();
        List<String> projectIdsList = new ArrayList<String>();
        List<ProjectPath> projectPathList = new ArrayList<ProjectPath>();
        // Every project is resolved before the query runs, so one unknown key fails the whole call
        // with NoSuchObjectException.
        for (ProjectKey projectKeyObj : projectKeys) {
            // Throws NoSuchObjectException.
            ProjectPath projectPath = coreService.getProjectPath(projectKeyObj);
            // Ids feed the IN clause. Paths feed the permission filter. Both lists have one entry
            // per key, in the same order.
            projectIdsList.add(projectKeyObj.getGuid());
            projectPathList.add(projectPath);
        }

        Query query = new Query();

        // Get the tracker's id, its path, and it's project's id and path
        TrackerFields tracker = new TrackerFields();
        FieldElement trackerIdField = query.addMember(tracker.id(), "id");
        FieldElement projectIdField = query.addMember(tracker.extensionFolder().project().id(), "project_id");
        FieldElement projectPathField = query.addMember(tracker.extensionFolder().project().path(), "projectPath");
        // Only this variant selects the project title, so rows from several projects can be told
        // apart.
        FieldElement projectTitleField = query.addMember(tracker.extensionFolder().project().title(), "projectTitle");
        FieldElement folderPathField = query.addMember(tracker.extensionFolder().path(), "folderPath");
        FieldElement folderTitleField = query.addMember(tracker.extensionFolder().title(), "title");
        FieldElement folderDescriptionField = query.addMember(tracker.extensionFolder().description(), "description");
        FieldElement isDeleted = query.addMember(tracker.extensionFolder().deleted(), "deleted");
        // This is the tracker icon filename
        FieldElement trackerIconField = query.addMember(tracker.icon(), "icon");
        // This is the display position
        FieldElement displayPositionField = query.addMember(tracker.extensionFolder().displayPosition(),
                "displayPosition");

        // Specify which field values to return.
        query.addSelect(trackerIdField);
        query.addSelect(projectPathField);
        query.addSelect(projectTitleField);
        query.addSelect(folderPathField);
        query.addSelect(folderTitleField);
        query.addSelect(folderDescriptionField);
        query.addSelect(trackerIconField);
        query.addSelect(displayPositionField);

        // Specify selection criteria.
        // Omit deleted trackers.
        query.addWhere(new EqualityClause(isDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        // Select trackers of the given projects.
        InClause projectClause = new InClause(projectIdField, projectIdsList);
        query.addWhere(projectClause);

        // Ensure properly privileged.
        ServiceUtil.getAccessControlService().addPermissionCheckToQuery(query, tracker, projectPathField,
                projectPathList.toArray(new ProjectPath[projectPathList.size()]), trackerPermission);

        // Execute the query.
        return (TrackerSummaryList) query.execute(new TrackerSummaryList());
    }

    /**
     * Query the tracker summary list for the specified node.
     * 
     * @param projectKey the project key
     * @param trackerPermission the permission required by the user on each tracker to view it
     * @param skipArtifactCount whether to skip the artifact count or not
     */
    public static TrackerSummaryList execute(ProjectKey projectKey, Operation trackerPermission,
            boolean skipArtifactCount) throws RBACPermissionDeniedException, NoSuchObjectException {

        // Throws NoSuchObjectException.
        CoreService coreService = ServiceUtil.getCoreService();
        // The result is discarded; the call makes an unknown project fail early with
        // NoSuchObjectException.
        coreService.getProjectPath(projectKey);

        // A null path means all trackers of the project, with the permission check done inside the
        // query.
        return (execute(projectKey, trackerPermission, skipArtifactCount, null));
    }

    private static TrackerHelper getTrackerHelper() {

        try {
            // NamingException is rethrown as the unchecked SfSystemException, so callers never
            // handle a lookup failure themselves.
            return ((TrackerHelper) new InitialContext()
                    .lookup("java:app/tracker/TrackerHelperBean!com.galroto.ctf.tracker.ejb.TrackerHelper"));
        } catch (NamingException e) {
            throw new SfSystemException(e);
        }
    }
}
