package com.jalvinex.sf.client.util;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.types.EnumPlanningFolderType;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.apps.projectboards.PlanningBoardArtifactColumn;
import com.jalvinex.sf.client.apps.tracker.TrackerUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.preferences.PlanningBoardColumnSetting;
import com.jalvinex.sf.common.planning.PlanningFolderUtils;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.FolderRow;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.core.PathList;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.planning.PlanningConstants;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.planning.PlanningFolderRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.services.tracker.InvalidRankException;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.services.tracker.TrackerList;
import com.jalvinex.sf.server.services.tracker.TrackerRow;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PlanningAppFolderKey;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.json.simple.JSONObject;

public class PlanningFolderUtil {

    /**
     * This is a helper utility to fetch information from the JSONObject that appears in UI
     */
    public enum ArtifactRankKeys {

        /**
         * All three constants read their own JSON key through the same lookup. Only the key name
         * differs.
         */
        ACTUAL_ARTIFACT("actualArtifactId") {
            @Override
            public ArtifactKey getArtifactKey(JSONObject data) {
                return getArtifactKeyFromName(data);
            }
        },
        PREVIOUS_ARTIFACT("previousArtifactId") {
            @Override
            public ArtifactKey getArtifactKey(JSONObject data) {
                return getArtifactKeyFromName(data);
            }
        },
        NEXT_ARTIFACT("nextArtifactId") {
            @Override
            public ArtifactKey getArtifactKey(JSONObject data) {
                return getArtifactKeyFromName(data);
            }
        };

        private String mKey;

        ArtifactRankKeys(String key)  {
            this.mKey = key;
        }

        public String getKey() {
            return this.mKey;
        }

        public abstract ArtifactKey getArtifactKey(JSONObject data);

        public ArtifactKey getArtifactKeyFromName(JSONObject data) {
            // A missing JSON key yields null rather than an exception. A present value must be a
            // String, or the cast fails.
            return (data.get(this.getKey()) == null) ? null : new ArtifactKey((String)data.get(this.getKey()));
        }


    }

    /**
     * Rank an artifact on the planning board's cards
     *
     * @param request
     *            the request
     * @param data
     *            the json object
     * @param planningFolderKey
     *            the planning folder key
     * @throws NoSuchObjectException
     * @throws InvalidRankException
     */
    public static void rankArtifact(HttpServletRequest request, JSONObject data, PlanningFolderKey planningFolderKey)
            throws NoSuchObjectException, InvalidRankException {


        TrackerService trackerApp = ServiceUtil.getTrackerService();

        // Any of the three keys may be null when the UI data omits it. The tracker service
        // receives them as they are.
        trackerApp.setArtifactRank(
                ArtifactRankKeys.ACTUAL_ARTIFACT.getArtifactKey(data),
                ArtifactRankKeys.PREVIOUS_ARTIFACT.getArtifactKey(data),
                ArtifactRankKeys.NEXT_ARTIFACT.getArtifactKey(data),
                planningFolderKey,
                new UserSessionKey[]{SessionManager.getUserSessionKey(request)});
    }

    /**
     * Move and rank an artifact on the planning board's cards
     *
     * @param request
     *            the request
     * @param data
     *            the JSONObject
     * @param destinationPlanningFolderKey
     *            the destination planning folder key
     */
    public static void moveAndRankArtifact(HttpServletRequest request, JSONObject data,
            PlanningFolderKey destinationPlanningFolderKey, String destinationTeamId) throws NoSuchObjectException, InvalidRankException,
            VersionMismatchException, FieldValueLengthException, PlanningFolderRuleViolationException,
            RBACPermissionDeniedException {


        TrackerService trackerApp = ServiceUtil.getTrackerService();

        // The user must have the CategoryEdit permission on the artifact being moved.
        AccessControl.checkPermission(request, ArtifactType.CATEGORY_EDIT.EDIT,
                ArtifactRankKeys.ACTUAL_ARTIFACT.getArtifactKey(data));

        // move and rank the artifact.
        trackerApp.moveAndRankArtifact(
                ArtifactRankKeys.ACTUAL_ARTIFACT.getArtifactKey(data),
                ArtifactRankKeys.PREVIOUS_ARTIFACT.getArtifactKey(data),
                ArtifactRankKeys.NEXT_ARTIFACT.getArtifactKey(data),
                destinationPlanningFolderKey,
                destinationTeamId,
                new UserSessionKey[]{SessionManager.getUserSessionKey(request)});
    }



    /**
     * Get the list of artifacts in the board columns
     *
     * @param columnSettings
     *            the list of column settings
     * @param sessionKey
     *            session key
     * @param projectPath
     *            the project path
     * @return PlanningBoardArtifactcolumn
     * @throws NoSuchObjectException
     *             when the planning folder does not exist.
     * @throws RBACPermissionDeniedException
     *             when the user does not have any permissions on the planning folder.
     * @throws PermissionDeniedException
     *             when the user does not have any permissions on the planning folder.
     * @throws SearchQuerySyntaxException
     *             when there is an exception thrown from the search method
     */
    public static List<PlanningBoardArtifactColumn> getArtifactsInPlanningColumns(
            List<PlanningBoardColumnSetting> columnSettings, UserSessionKey sessionKey, HttpServletRequest request,
            ProjectPath projectPath) throws NoSuchObjectException, RBACPermissionDeniedException,
            SearchQuerySyntaxException, PermissionDeniedException {

        List<PlanningBoardArtifactColumn> artifactColumns = new ArrayList<PlanningBoardArtifactColumn>();
        // The result has one entry per column setting, in the same order, so callers can match
        // columns to settings by index.
        for (PlanningBoardColumnSetting setting: columnSettings) {
            // check if the column setting has the planning folder set
            if (!StringUtil.isEmpty(setting.getPlanningFolderPath())) {
                // get the  planning folder key
                PlanningFolderKey folderKey = getPlanningFolderKey(projectPath, setting.getPlanningFolderPath(),
                        sessionKey);

                // get the artifact list
                artifactColumns.add(
                        getArtifactsInAPlanningColumn(folderKey, setting.getTeamId(), sessionKey,
                        request, setting.includeClosedArtifacts()));
            } else {
                // the planning folder is not present. so we insert an empty list
                PlanningBoardArtifactColumn artifactColumn = new PlanningBoardArtifactColumn();
                artifactColumn.setArtifactList(new ArtifactDetailList());
                artifactColumn.setPfTrackerUnit(new TrackerUnitDO());
                artifactColumns.add(artifactColumn);
            }
        }
        return artifactColumns;
    }

    /**
     * Get the list of artifacts in the specified column
     * @param planningFolderKey the planning folder key
     * @param teamId teamId the team id
     * @param sessionKey the user session key
     * @param request the http request
     * @param includeClosedArtifacts whether to include or exclude closed artifacts
     * @return the PlanningBoardArtifact column object that gets filled in with data
     * @throws NoSuchObjectException when the planning folder does not exist.
     * @throws RBACPermissionDeniedException when the user does not have the permissions
     * @throws SearchQuerySyntaxException when there is a issue with the search query syntax
     * @throws PermissionDeniedException when the user does not have the permissions
     */
    public static PlanningBoardArtifactColumn getArtifactsInAPlanningColumn(PlanningFolderKey planningFolderKey,
            String teamId, UserSessionKey sessionKey, HttpServletRequest request, boolean includeClosedArtifacts)
            throws NoSuchObjectException, RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException {


        PlanningBoardArtifactColumn artifactColumn = new PlanningBoardArtifactColumn();
        boolean arrivedToLimit = false;

        TrackerService trackerApp = ServiceUtil.getTrackerService();
        boolean filterArtifactsWithNoTeam = false;
        TeamKey teamKey = null;

        // The team id "None", in any case, means only artifacts with no team. An empty or null id
        // means no team filter at all. Any other value is used as a team key.
        if(!StringUtil.isEmpty(teamId) && !teamId.equalsIgnoreCase("None")) {
            teamKey = new TeamKey(teamId);
        } else if ("None".equalsIgnoreCase(teamId)) {
            filterArtifactsWithNoTeam = true;
        }

        // Get the list of artifacts here for this particular column
        ArtifactDetailList<ArtifactDetailRow> artifactList = trackerApp.listArtifactsInPlanningFolder(
                planningFolderKey, teamKey, filterArtifactsWithNoTeam,
                TrackerUtil.getBoardViewColumns(), null,
                true, true, false, includeClosedArtifacts, new UserSessionKey[] {sessionKey});

        // Get the batch Size for this request
        int batchSize = getBatchSize(sessionKey, request);

        // The count is taken before trimming, so it is the full number of artifacts in the folder
        // even when the list below is cut to the batch size.
        artifactColumn.setArtifactCount(artifactList.size());

        // trim the list to the batch size and flag it as truncated
        if (artifactList.size() > batchSize) {
            // This clears the tail of the backing list in place, so artifactList itself keeps only
            // the first batchSize rows. For example, 120 artifacts with a batch size of 50 keep 50
            // rows, are flagged truncated and report a count of 120.
            artifactList.subList(batchSize, artifactList.size()).clear();
            arrivedToLimit = true;
        } else {
            arrivedToLimit = false;
        }

        artifactList.setIsTruncated(arrivedToLimit);

        // we need to get the tracker unit so we can display efforts and points
        TrackerUnitDO pfTrackerUnit = TrackerUtil.getTrackerUnitForPlanningFolder(sessionKey, planningFolderKey);

        artifactColumn.setArtifactList(artifactList);
        artifactColumn.setPfTrackerUnit(pfTrackerUnit);

        // fetch the column information along with the artifact list
        setColumnInformationData(planningFolderKey, teamId, sessionKey, artifactColumn);

        return artifactColumn;
    }

    /**
     * Get the column information for this planning column
     * @param planningFolderKey the planning folder key
     * @param teamId the team id
     * @param sessionKey the user session key
     * @return PlanningBoardArtifactColumn column data that is filled in with information
     * @throws RBACPermissionDeniedException when the user does not have permission on the user session key
     * @throws NoSuchObjectException when the planning folder does not exist.
     */
    public static PlanningBoardArtifactColumn getPlanningColumnInformation(
            PlanningFolderKey planningFolderKey, String teamId, UserSessionKey sessionKey)
            throws RBACPermissionDeniedException, NoSuchObjectException {

        PlanningBoardArtifactColumn artifactColumn = new PlanningBoardArtifactColumn();

        // fetch the column information
        setColumnInformationData(planningFolderKey, teamId, sessionKey, artifactColumn);

        return artifactColumn;
    }

    /**
     * Set the column information data in the artifact column.
     *
     * This method fetches the points consumed and the points max capacity from the planning folder
     *
     * @param planningFolderKey the planning folder key
     * @param teamId the team id
     * @param sessionKey the user session key
     * @param artifactColumn the artifact column. This gets filled in with data
     * @throws RBACPermissionDeniedException when the user does not have permission on the user session key
     * @throws NoSuchObjectException when the object cannot be found
     */
    private static void setColumnInformationData(PlanningFolderKey planningFolderKey, String teamId,
            UserSessionKey sessionKey, PlanningBoardArtifactColumn artifactColumn)
            throws RBACPermissionDeniedException, NoSuchObjectException {
        PlanningFolderService planningApp = ServiceUtil.getPlanningFolderService();

        PlanningFolderDO planningFolderDO = planningApp.getPlanningFolderData(planningFolderKey,
                new UserSessionKey[] {sessionKey});

        TrackerService trackerService = ServiceUtil.getTrackerService();

        // Points come from the team's artifacts in the folder, while the capacity comes from the
        // folder itself. This lets the column show used points against capacity.
        int points = trackerService.getTotalPointsForTeamInPlanningFolder(planningFolderKey , teamId,
                new UserSessionKey[] {sessionKey});
        artifactColumn.setCurrentPoints(points);
        artifactColumn.setPointsCapacity(planningFolderDO.getPointsCapacity());
    }

    /**
     * Get the planning folder key given the project path folder path and the session key
     * @param projectPath the project path
     * @param folderPath the planning folder path
     * @param sessionKey the user session key
     * @return the planning folder key object
     */
    public static PlanningFolderKey getPlanningFolderKey(ProjectPath projectPath, String folderPath,
            UserSessionKey sessionKey) {

        FolderPath planningFolderPath = new FolderPath(projectPath, folderPath);
        // The cast assumes the path resolves to a planning folder key.
        PlanningFolderKey planningFolderKey = (PlanningFolderKey) getCoreService().getFolderKey(planningFolderPath,
                new UserSessionKey[] {sessionKey});
        return planningFolderKey;
    }

    /**
     * Get the batch size for fetching the artifacts in the planning folder
     * @param sessionKey the user session key
     * @param request the http request
     * @return the batch size limit
     */
    public static int getBatchSize(UserSessionKey sessionKey, HttpServletRequest request) {
        int batchSize = 0;
        // When the request is for the swim lane.
        // we need to get the batch limit for swim lane
        // otherwise get the batch size for the planning folder tree view, which depends on IE6/IE7.
        boolean isPlanningFolderBoardSwimLane = RequestUtil.isPlanningFolderBoardSwimLane(request);
        // Swim lane requests use the swim lane limit. All other requests use the tree-view batch
        // size, which also depends on whether the browser is IE6 or IE7.
        if (isPlanningFolderBoardSwimLane) {
            batchSize = TrackerUtil.getPlanningBoardSwimLaneLimit(sessionKey);
        } else {
            boolean isIE6orIE7 = RequestUtil.isIE6or7(request);
            batchSize = TrackerUtil.getBatchSizePlanningFolderTreeView(sessionKey, isIE6orIE7);
        }

        return batchSize;
    }

    /**
     * Get the core service.
     * 
     * @return CoreService
     */
    private static CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }

    /**
     * Validate if the planning Folder is active or closed.
     * @param projectPath the project path
     * @param selectedPlanningFolderPath the planning folder path
     * @param sessionKey the user session key
     * @throws InvalidPathException thrown when the planning folder is closed
     */
    public static void validatePlanningFolder(String projectPath, String selectedPlanningFolderPath
            , UserSessionKey sessionKey) throws InvalidPathException {

        FolderPath planningFolderPath;
        planningFolderPath = new FolderPath(projectPath, selectedPlanningFolderPath);

        PlanningFolderService planningApp = ServiceUtil.getPlanningFolderService();
        PlanningFolderDO planningFolder = planningApp.getPlanningFolderData(planningFolderPath,
                new UserSessionKey[]{sessionKey});
        // Only a status equal to "Closed", ignoring case, is rejected. Every other status passes.
        if (planningFolder.getStatus().equalsIgnoreCase("Closed")) {
            throw new InvalidPathException(planningFolder.getPath());
        }
    }

    /**
     * Get the list of trackers which the user has edit permissions
     * @param request the http request
     * @param sessionKey the user session key
     * @return the list of tracker ids that has the categoryedit permission
     */
    public static List<String> getUserTrackerPermissionList(HttpServletRequest request, UserSessionKey sessionKey) {
        List<String> editPermTrackers = new ArrayList<String>();
        // On a lookup or permission failure this returns null rather than an empty list, so
        // callers must handle null separately from "no editable trackers".
        try {
            TrackerService trackerApp = ServiceUtil.getTrackerService();
            TrackerList<TrackerRow> trackerDetailsList = trackerApp.listTrackers(RequestUtil.getProjectKey(request),
                    new UserSessionKey[] {sessionKey});

            // collect the ids of the trackers on which the user has the CategoryEdit permission
            for (TrackerRow tracker : trackerDetailsList) {
                FolderPath trackerPath = getCoreService().getFolderPath(new TrackerKey(tracker.getId()),
                        new UserSessionKey[] {sessionKey});
                if (ServiceUtil.getAccessControlService().hasGeneralPermission(
                        RequestUtil.getProjectPath(request), ArtifactType.CATEGORY_EDIT.EDIT, trackerPath,
                        new UserSessionKey[] {sessionKey})) {
                    // Tracker GUID strings are collected, not TrackerKey objects.
                    editPermTrackers.add(tracker.getId().getGuid());
                }
            }
            return editPermTrackers;
        } catch (NoSuchObjectException e) {
            return null;
        } catch (RBACPermissionDeniedException rpde) {
            return null;
        }
    }

    /**
     * Get the updated efforts or points taking the unit tracker multiplier into consideration.
     * @param value the number of points or efforts
     * @param unitTrackerMultiplier the unit tracker multiplier for the tracker unit
     * @return the formatted updated number of efforts or points
     */
    public static String updateValueAccordingToUnitMiltiplier(int value, int unitTrackerMultiplier) {

        // "###.##" keeps at most two fraction digits and has no grouping separator, so 150 / 60
        // gives "2.5" and 100 / 3 gives "33.33". The output uses the default locale's decimal
        // separator.
        DecimalFormat df1 = new DecimalFormat("###.##");

        // If the multiplier is more than 1 then we need to divide the value with the multiplier
        if (unitTrackerMultiplier > 1) {
            return df1.format((double) value/unitTrackerMultiplier);
        }
        return df1.format(value);
    }

    /**
     * @param request
     * @param errors
     * @param dateAsString
     * @param fieldName
     * @param key
     * @param datePattern
     *
     * @return date object converted from given string
     */
    public static Date convertStringDateToDate(HttpServletRequest request, ActionErrors errors,
            String dateAsString,String fieldName, String key, String datePattern) {
        Date date = null;
        // An empty date string returns null without an error. A parse failure also returns null
        // but records an error under fieldName with datePattern as its argument. Callers can tell
        // the two apart only through errors.
        if (!StringUtil.isEmpty(dateAsString)) {
            try {
                date = DateUtil.convertStringToRoundedDate(dateAsString, false, request, false);
            } catch (ParseException e) {
                errors.add(fieldName, new ActionError(key, datePattern));
            }
        }
        return date;
    }

    /**
     * Validates the start date and end date.
     *
     * @param errors
     * @param startDate
     * @param endDate
     * @param validateParentDate
     * @param parentStartDate
     * @param parentEndDate
     * @param pfType
     */
    public static void validateDates(ActionErrors errors, Date startDate, Date endDate, boolean validateParentDate,
            Date parentStartDate, Date parentEndDate, EnumPlanningFolderType pfType ) {

        // Iteration folders need dates. This records the error but does not return, so the checks
        // below can add more errors for the same input.
        if (EnumPlanningFolderType.Iteration.equals(pfType) && startDate == null && endDate == null) {
                errors.add("startDate", new ActionError("errors.iteration_date_empty"));

         }
        // With parent validation, the early returns only cover three cases: every date empty, own
        // dates empty whatever the parent range, or no parent range with strictly ordered own
        // dates. Every other combination falls through to the checks below.
        if (validateParentDate) {
            if (startDate == null && endDate == null
                    && parentStartDate == null && parentEndDate == null){
                return;
            } else if (startDate == null && endDate == null) {
                return;
            } else if(startDate != null && endDate != null && parentStartDate == null && parentEndDate == null
                    && startDate.before(endDate)){
                return;
            }
        }
        else if (startDate == null && endDate == null) {
            return;
        }
        // From here on, one missing date records a single error and stops, so the ordering and
        // parent checks only run when both dates are present.
        if (endDate == null) {
            errors.add("endDate", new ActionError("errors.end_date_empty"));
            return;
        }
        if (startDate == null) {
            errors.add("startDate", new ActionError("errors.start_date_empty"));
            return;
        }
        // Equal start and end dates pass this check, because before() is strict.
        if (endDate.before(startDate)) {
            errors.add("endDate", new ActionError("errors.startdate_greater"));
        }
        // A parent bound that is null is skipped, so each side of the parent range is checked on
        // its own.
        if(validateParentDate){
            if(parentStartDate != null && startDate.before(parentStartDate)){
                errors.add("startDate", new ActionError("parent_start_date_smaller.error"));
            }
            if(parentEndDate != null && endDate.after(parentEndDate)){
                errors.add("endDate", new ActionError("parent_end_date_greater.error"));
            }
        }
    }

    /**
     * @param sessionKey
     * @param planningFolderPath
     * @return the full display path of the planning folder, or an empty string if the path is null
     */
    public static String generatePlanningFolderDisplay(UserSessionKey sessionKey, FolderPath planningFolderPath) {
        // A null path renders as an empty string without calling the core service.
        if (planningFolderPath == null) {
            return "";
        }

        PathList paths = getCoreService().listAncestors(planningFolderPath, new UserSessionKey[] {sessionKey} );

        return RequestUtil.getFolderFullDisplayPath(paths);
    }

    /**
     * @param sessionKey
     * @param planningFolderPath
     * @return the planning folder path parts for display
     */
    public static String[] generateNewPfPathForDisplay(UserSessionKey sessionKey, FolderPath planningFolderPath) {
        PathList paths = null;
        // With a null path, null ancestors are passed on to getNewPfPathForDisplay.
        if (planningFolderPath != null) {
            paths = getCoreService().listAncestors(planningFolderPath, new UserSessionKey[] {sessionKey} );
        }
        return RequestUtil.getNewPfPathForDisplay(paths);
    }

    /**
     * @param folderPath Return true if it is the root planning folder
     * @return whether this is a root planning folder
     */
    public static boolean isRootPlaningFolder(FolderPath folderPath) {
        // This is an exact match on "planning", the same path string that getRootPlanningFolder
        // and getRootPlanningFolderPath use.
        return "planning".equals(folderPath.getFolderPathString());
    }

    /**
     * @param folderPath Return true if it is a planning folder
     * @return whether this is a planning folder
     */
    public static boolean isPlanningFolder(FolderPath folderPath) {
        // This is a prefix test, so the root "planning" path and every path string beginning with
        // "planning" count.
        return folderPath.getFolderPathString().startsWith("planning");
    }

    /**
     * @param folderPath
     * @return whether this is the trackers folder
     */
    public static boolean isTrackersFolder(FolderPath folderPath) {
        return "tracker".equals(folderPath.getFolderPathString());
    }

    /**
     * @param sessionKey
     * @param projectPath
     * @return the planning-app folder key
     */
    public static FolderKey getPlanningAppFolderKey(UserSessionKey sessionKey, ProjectPath projectPath) {
        FolderPath planningAppFolderPath = PlanningApplication.getApplicationFolder(projectPath);
        return (FolderKey) getCoreService().getObjectKey(planningAppFolderPath, new UserSessionKey[] {sessionKey});
    }

    /**
     * @param request
     * @param sessionKey
     * @param projectPath
     * @return virtual root planning folder row object
     */
    public static PlanningFolderRow createVirtualRootPlanningFolderRow(HttpServletRequest request, UserSessionKey sessionKey, ProjectPath projectPath) {
        // The virtual root row takes the planning-app folder key as its id, not a planning folder
        // key.
        String planningAppId = PlanningFolderUtil.getPlanningAppFolderKey(sessionKey, projectPath).getGuid();
        FolderRow rootPlanningFolder = getRootPlanningFolder(request, projectPath, planningAppId); //just dummy root folder
        PlanningFolderRow planningFolderRow = new PlanningFolderRow();
        planningFolderRow.setTitle(rootPlanningFolder.getTitle());
        planningFolderRow.setPathString(rootPlanningFolder.getPathString());
        planningFolderRow.setId(rootPlanningFolder.getId());
        planningFolderRow.setParentFolderId(rootPlanningFolder.getParentFolderId());
        planningFolderRow.setParentFolderPathString(rootPlanningFolder.getParentFolderPathString());
        return planningFolderRow;
    }

    /**
     * @param request
     * @param projectPath
     * @param planningAppId
     * @return a folder row representing root planning folder
     */
    private static FolderRow getRootPlanningFolder(HttpServletRequest request, ProjectPath projectPath, String planningAppId) {
        FolderRow rootPlanningFolder = new FolderRow();
        // The id wraps the planning-app folder GUID in a PlanningAppFolderKey, so the root can be
        // told apart from real planning folders by key type.
        rootPlanningFolder.setId(new PlanningAppFolderKey(planningAppId));
        rootPlanningFolder.setParentFolderId(new PlanningFolderKey("plan0000"));
        rootPlanningFolder.setTitle(getRootPlanningFolderTitle(request));
        rootPlanningFolder.setParentFolderPathString(projectPath.getPathString());
        // The path string matches isRootPlaningFolder, so the row is recognised as the root.
        rootPlanningFolder.setPathString("planning");
        return rootPlanningFolder;
    }

    /**
     * @param request
     * @return the title of the root planning folder
     */
    public static String getRootPlanningFolderTitle(HttpServletRequest request) {
        return MessageUtil.renderString(request, PlanningApplication.getName(), "planning.root_planning_folder.title");
    }

    /**
     * @param projectPath
     * @return path of root planning folder
     */
    public static FolderPath getRootPlanningFolderPath(ProjectPath projectPath) {
        return new FolderPath(projectPath, "planning");
    }

    /**
     * Check if planning folder exists.
     * It throws NoSuchObjectException exception if the planning folder does not exist.
     * @param sessionKey
     * @param planningFolderKey
     * @throws NoSuchObjectException
     */
    public static void assertPlanningFolderExists(UserSessionKey sessionKey, PlanningFolderKey planningFolderKey) throws NoSuchObjectException {
        // The returned data is discarded. This call is made only for the NoSuchObjectException it
        // throws when the folder is missing.
        getCoreService().getFolderData(planningFolderKey, new UserSessionKey[]{sessionKey});
    }

    /**
     * Returns field values of status field associated with planning-folder app
     * @param request
     * @param fields
     * @return list of status field values associated with planning-folder applicaton
     * @throws NoSuchObjectException
     */
    public static FieldUtil.FieldValueDisplay[] getStatusFieldValues (HttpServletRequest request, FieldDO[] fields)
    throws NoSuchObjectException {
        FieldDO statusField = PlanningFolderUtils.getStatusField(fields);
        // If the field set has no status field, this fails with an unchecked exception rather than
        // returning an empty list.
        if (statusField == null) {
            throw new IllegalStateException("Not able to find the status field");
        }
        return FieldUtil.getFieldValueDisplayStrings(statusField.getFieldValues(), false, RequestUtil.getUserLocale(request));
    }

    /**
     * Returns validate value of status field
     * @param sessionKey
     * @param fields
     * @param status
     * @return validate value of the status field
     * @throws NoSuchObjectException
     */
    public static String validateStatusValue (UserSessionKey sessionKey, FieldDO[] fields, String status) throws NoSuchObjectException {
        // An empty status is passed through as empty. A non-empty status that matches no field
        // value, including a null status, returns null.
        if ("".equals(status)) {
            return "";
        }
        String validatedStatus = null;
        FieldDO statusField = PlanningFolderUtils.getStatusField(fields);
        for (int i=0; i<statusField.getFieldValues().length; i++) {
            // The match is exact and case-sensitive against the stored field value.
            if ((statusField.getFieldValues()[i].getValue()).equals(status)) {
                validatedStatus = status;
                break;
            }
        }
        return validatedStatus;
    }

    /**
     * @param request
     * @return the default value of status field
     * @throws NoSuchObjectException
     * @throws FieldException
     */
    public static String getDefaultStatusValue (HttpServletRequest request) throws NoSuchObjectException, FieldException {
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
        ProjectPath projectPath = RequestUtil.getProjectPath(request);
        FolderPath appFolderPath = PlanningApplication.getApplicationFolder(projectPath);

        FolderKey folderId = RequestUtil.getFolderKey(request);
        FieldDO[] planningFolderFields = ServiceUtil.getFieldService().getAllFields
            (getCoreService().getExistingFolderKey(appFolderPath, new UserSessionKey[]{sessionKey}), new UserSessionKey[]{sessionKey});

        FieldDO statusField = PlanningFolderUtils.getStatusField(planningFolderFields);

        if (statusField == null) {
            // folderId is read from the request and used only to identify the folder in this
            // exception.
            throw new FieldException(folderId, "Status");
        }

        FieldValueDO[] statusFieldValues = statusField.getFieldValues();
        // The first value flagged as default is returned. Null means no value is flagged.
        for (FieldValueDO statusFieldValue : statusFieldValues) {
            if (statusFieldValue.getIsDefault()) {
                return statusFieldValue.getValue();
            }
        }
        return null;
    }

    /**
     * Returns the Status fieldDO associated with the planning-folder app.
     * @param request
     */
    public static FieldDO getStatusField(HttpServletRequest request){
        FieldDO statusField = null;
        ProjectPath projectPath = RequestUtil.getProjectPath(request);
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
        FieldDO[] planningFolderFields = getAllFields(sessionKey, projectPath);
        // There is no break here, so if several fields are named "Status" the last one wins. Null
        // is returned when none matches.
        for(FieldDO field:planningFolderFields){
            if("Status".equals(field.getName())){
                statusField = field;
            }
        }
        return statusField;
    }

    /**
     * Parse capacity string value to int and validate. Returns -1 if the value is empty or not a number.
     * @param capacity
     * @param capacityType
     * @param errors
     * @param property
     * @return the parsed capacity int value
     */
    public static int parseAndValidateCapacity(String capacity, PlanningConstants.CapacityType capacityType, ActionErrors errors, String property, String errorMessage){
        // An empty string returns -1 with no error recorded, so an empty capacity is accepted.
        if(capacity.isEmpty()){
            return -1;
        }
        // The value is assigned before the range check throws, so an out-of-range number comes
        // back as parsed, with an error recorded. For example, "10000" as points capacity returns
        // 10000. Only unparsable text returns -1 with an error.
        int intCapacity = -1;
        try {
            intCapacity = Integer.parseInt(capacity);
            // Efforts must be within 0 to 999999 and points within 0 to 9999. Any other capacity
            // type accepts every int, including negatives.
            if(PlanningConstants.CapacityType.EFFORTS_CAPACITY.equals(capacityType)){
                if (intCapacity < 0 || intCapacity > 999999) {
                    throw new NumberFormatException();
                }
            } else if(PlanningConstants.CapacityType.POINTS_CAPACITY.equals(capacityType)){
                if(intCapacity < 0 || intCapacity > 9999){
                    throw new NumberFormatException();
                }
            }

        } catch (Exception e){
            errors.add(property, new ActionError(errorMessage));
        }
        return intCapacity;
    }

    /**
     * Returns a list of active status ids
     * @param sessionKey
     * @param projectPath
     * @return the list of active status ids
     */
    public static List<ObjectKey> getActiveStatusIds(UserSessionKey sessionKey, ProjectPath projectPath){
        List<ObjectKey> activeIds = new ArrayList<ObjectKey>();
        FieldDO[] planningFolderFields = getAllFields(sessionKey, projectPath);
        FieldDO statusFields = PlanningFolderUtils.getStatusField(planningFolderFields);
        for(FieldValueDO fieldValueDO : statusFields.getFieldValues()){
            // Only values whose value class is "Visible" count as active.
            if("Visible".equals(fieldValueDO.getValueClass())){
                activeIds.add(fieldValueDO.getId());
            }
        }
        return activeIds;
    }

    /**
     * Returns a list of active status value
     * @param sessionKey
     * @param projectPath
     * @return the list of active status value
     */
    public static List<String> getActiveStatusList(UserSessionKey sessionKey, ProjectPath projectPath){
        List<String> activeStatuses = new ArrayList<String>();
        FieldDO[] planningFolderFields = getAllFields(sessionKey, projectPath);
        FieldDO statusFields = PlanningFolderUtils.getStatusField(planningFolderFields);
        // Same "Visible" rule as getActiveStatusIds, but this collects the display values instead
        // of the ids.
        for(FieldValueDO fieldValueDO : statusFields.getFieldValues()){
            if("Visible".equals(fieldValueDO.getValueClass())){
                activeStatuses.add(fieldValueDO.getValue());
            }
        }
        return activeStatuses;
    }
    /**
     * Get all fieldDO for the planning folder App.
     * @param sessionKey
     * @param projectPath
     * @return fieldDO[]
     */
    private static FieldDO[] getAllFields(UserSessionKey sessionKey, ProjectPath projectPath) {
        FolderKey folderKey = PlanningFolderUtil.getPlanningAppFolderKey(sessionKey, projectPath);
        FieldService fieldService = ServiceUtil.getFieldService();
        FieldDO[] planningFolderFields;
        try {
            // A missing app folder is turned into the unchecked SfSystemException, so callers of
            // this helper declare no checked exceptions.
            planningFolderFields = fieldService.getAllFieldsWithNulls(folderKey, new UserSessionKey[]{sessionKey});
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        return planningFolderFields;
    }

    public static Map<String,String> getBurndownViewModes(HttpServletRequest request) {
        // A HashMap keeps no order, so the two view modes may come out in either order.
        Map<String,String> options = new HashMap<String,String>();
        options.put(PlanningConstants.BurndownViewMode.EFFORT.toString(), MessageUtil.renderString(request, "planning", "create_planning_folder.folder.burndownViewMode.effort"));
        options.put(PlanningConstants.BurndownViewMode.POINTS.toString(), MessageUtil.renderString(request, "planning", "create_planning_folder.folder.burndownViewMode.points"));

        return options;
    }
    
    /**
     * Validates the parent planning folder start date and end date against the child planning folder start and end dates.
     * 
     * @param errors
     * @param parentStartDate
     * @param parentEndDate
     * @param childStartDate
     * @param childEndDate
     */
    public static void validateParentFolderDates(ActionErrors errors, Date parentStartDate, Date parentEndDate, Date childStartDate, Date childEndDate) {

        // These early returns mirror validateDates: all dates empty, a strictly ordered child
        // range with no parent range, or a strictly ordered parent range with no child dates.
        if (parentStartDate == null && parentEndDate == null && childStartDate == null && childEndDate == null) {
            return;
        } else if (parentStartDate == null && parentEndDate == null && childStartDate != null && childEndDate != null
                && childStartDate.before(childEndDate)) {
            return;
        } else if (parentStartDate != null && parentEndDate != null && childStartDate == null && childEndDate == null
                && parentStartDate.before(parentEndDate)) {
            return;
        }
        // The parent range must be complete from here on. The child dates are optional, and each
        // one is compared only when it is present.
        if (parentEndDate == null) {
            errors.add("endDate", new ActionError("errors.end_date_empty"));
            return;
        }
        if (parentStartDate == null) {
            errors.add("startDate", new ActionError("errors.start_date_empty"));
            return;
        }
        if (parentEndDate.before(parentStartDate)) {
            errors.add("endDate", new ActionError("errors.startdate_greater"));
        }

        // The parent must cover the child. A parent that starts after the child's start, or ends
        // before the child's end, is reported.
        if (childStartDate != null && parentStartDate.after(childStartDate)) {
            errors.add("startDate", new ActionError("child_start_date_smaller.error"));
        }
        if (childEndDate != null && parentEndDate.before(childEndDate)) {
            errors.add("endDate", new ActionError("child_end_date_greater.error"));
        }
    }
}
