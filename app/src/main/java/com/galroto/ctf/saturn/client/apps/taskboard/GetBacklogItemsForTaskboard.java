/*
 * Serves a JSON endpoint that builds a taskboard for one planning folder: the backlog artifacts in
 * it, each with its tasks grouped by the statuses set in the project's taskboard preference.
 * execute checks view permissions and validates the preference and the team. It then saves the
 * include-closed setting and the recently visited entries, and fetches backlog and task rows. It
 * narrows those rows to the configured trackers and annotates each artifact through
 * setAdditionalFieldDetailsMap before grouping. The checked exceptions it catches become response
 * types instead of propagating, and handleException decodes preference errors by their message
 * text.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.InvalidTaskboardPreferenceException;
import com.galroto.ctf.common.exceptions.InvalidTeamException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.TaskboardNotConfiguredException;
import com.galroto.ctf.common.server.taskboard.domain.TaskboardBacklogPreference;
import com.galroto.ctf.common.server.taskboard.domain.TaskboardPreference;
import com.galroto.ctf.common.server.taskboard.domain.TaskboardStatusPreference;
import com.galroto.ctf.common.server.uservault.domain.UserVaultData;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.field.FieldData;
import com.galroto.ctf.dataobject.tracker.TrackerData;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.saturn.client.apps.common.JSONServlet;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.taskboard.functions.BacklogPreferenceToTrackerKey;
import com.galroto.ctf.saturn.client.apps.taskboard.predicates.FilterSimpleArtifactByParent;
import com.galroto.ctf.saturn.client.apps.taskboard.predicates.FilterSimpleArtifactByStatus;
import com.galroto.ctf.saturn.client.apps.tracker.SimpleArtifact;
import com.galroto.ctf.saturn.client.apps.tracker.predicates.FilterArtifactRowByTrackerKey;
import com.galroto.ctf.taskboard.service.TaskboardService;
import com.galroto.ctf.team.service.TeamService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.galroto.ctf.uservault.service.UserVaultService;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.jalvinex.sf.client.apps.tracker.TrackerUtil;
import com.jalvinex.sf.client.common.preferences.PreferenceType;
import com.jalvinex.sf.client.common.preferences.TaskboardPreferences;
import com.jalvinex.sf.client.common.preferences.TaskboardSettings;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Gets the backlog items of a planning folder with their tasks (if any), grouped by task status.
 * The response's hierarchy looks like this
 * GetBacklogItemsForTaskboardResponse
 * |-- items: BacklogItem
 *     |-- taskStatuses: TaskItem
 *         |-- tasks
 */
@WebServlet("/ctf-api/taskboard/getBacklogItemsForTaskboard")
public class GetBacklogItemsForTaskboard extends JSONServlet<GetBacklogItemsForTaskboardRequest, GetBacklogItemsForTaskboardResponse> {
    private static final Logger smLogger = Logger.getLogger(GetBacklogItemsForTaskboard.class);

    private static final long serialVersionUID = 2818667379551296897L;

    /**
     * Injected services; TeamService and FieldService are instead fetched from ServiceUtil inside
     * execute.
     */
    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    @Inject
    private CoreService coreService;

    @Inject
    private AccessControlService accessControlService;
    @Inject
    private TrackerService trackerService;
    @Inject
    private TaskboardService taskboardService;
    @Inject
    private UserVaultService userVaultService;

    public GetBacklogItemsForTaskboard() {
        super(GetBacklogItemsForTaskboardRequest.class);
    }

    /**
     * Returns null when the user lacks general tracker view permission in the project. It returns
     * a bare response with no type when no preference exists or no planning folder path is given.
     * Otherwise it returns a response whose type names the outcome; only the Success path fills
     * items and the task tracker id.
     */
    @Override
    public GetBacklogItemsForTaskboardResponse execute(HttpServletRequest req, HttpServletResponse resp, GetBacklogItemsForTaskboardRequest request, Session session) {
        GetBacklogItemsForTaskboardResponse response = new GetBacklogItemsForTaskboardResponse();
        try {
            TaskboardPreference taskboardPreference;
            boolean includeClosedArtifacts = false;
            String teamId = request.getTeamId();
            UserSessionKey sessionKey = SessionManager.getUserSessionKey(req);
            ProjectPath projectPath = ProjectPath.fromMercury(request.getProjectPath());

            // The project-wide view check runs before the project key or preference is looked up,
            // so a user without it gets null without further lookups.
            boolean hasTrackerViewPermission = accessControlService.hasGeneralPermission(projectPath, TrackerAppFolderType.CATEGORY_VIEW.VIEW, sessionKey);
            includeClosedArtifacts = request.isIncludeClosedArtifacts();
            if (!hasTrackerViewPermission)
                return null;
            ProjectKey projectKey = coreService.getProjectKey(projectPath, sessionKey);
            // The preference is looked up by project guid and session guid; a null result ends the
            // request at the next check with an empty response.
            taskboardPreference = taskboardService.getTaskboardPreferenceByProjectId(projectKey.getGuid(), sessionKey.getGuid());

            if (taskboardPreference == null || StringUtil.isEmpty(request.getPlanningFolderPath())) {
                return response;
            }

            // This check runs only when a task tracker is configured; lacking view on it ends the
            // request with NoPermissionTaskboardTracker before anything is saved.
            if (taskboardPreference.getTaskTrackerId() != null) {
                if (!TaskboardUtil.hasTrackerViewPermission(sessionKey, taskboardPreference.getTaskTrackerId(), projectPath)) {
                    response.setResponseType(GetBacklogItemsForTaskboardResponseType.NoPermissionTaskboardTracker);
                    return response;
                }
            }
            // Any InvalidTaskboardPreferenceException raised here is caught below and mapped by
            // handleException to NoTaskTracker, NoBacklogTracker or NoMinStatus from its message.
            TaskboardUtil.validateTaskboardPreference(taskboardPreference);
            //Create a planning folder path
            FolderPath planningFolderPath = new FolderPath(projectPath,  request.getPlanningFolderPath());
            //Save the include closed artifacts setting in the user preferences
            TaskboardPreferences sessionPrefs = TaskboardPreferences.getPreferences(req, PreferenceType.TASK_BOARD, projectKey.getGuid(), "tracker");
            // The include-closed flag is stored in the user's taskboard preferences before the
            // backlog permission check, so it is kept even when the request later returns
            // NoPermissionTaskboardTracker or an error.
            TaskboardSettings settings = sessionPrefs.getTaskboardSettings();
            settings.setIncludeClosedArtifacts(includeClosedArtifacts);
            sessionPrefs.saveUserPreferences(req);

            //Get all the data from API
            TrackerKey taskTrackerKey = new TrackerKey(taskboardPreference.getTaskTrackerId());
            // Holds the tracker ids of all configured backlog trackers, in preference order; they
            // are reused for the permission check, the row filter and the tracker filter.
            List<String> backlogTrackerKeys = taskboardPreference.getTaskboardBacklogPreferences().stream().map(BacklogPreferenceToTrackerKey.INSTANCE).collect(Collectors.toList());
            // Passes if the user can view at least one backlog tracker; an empty backlog list
            // yields false and the NoPermissionTaskboardTracker result at the end.
            boolean hasBacklogTrackerPermission = hasBacklogTrackerPermission(sessionKey, backlogTrackerKeys, projectPath);
            if (hasBacklogTrackerPermission) {
                ConfigurationDO configDO = configurationHelperBean.getConfiguration();
                Locale locale = RequestUtil.getLocale(req, configDO);

                // An InvalidPathException from anywhere in this try becomes the InvalidPath
                // response.
                PlanningFolderKey planningFolderKey = (PlanningFolderKey) coreService.getFolderKey(planningFolderPath, sessionKey);
                PlanningFolderUtil.validatePlanningFolder(request.getProjectPath(), request.getPlanningFolderPath(), sessionKey);

                TeamKey teamKey = null;
                //Check for Team
                if (!StringUtil.isEmpty(teamId) && !teamId.equalsIgnoreCase("None")) {
                    TeamService teamService = ServiceUtil.getTeamService();
                    try {
                        teamService.getTeamData(teamId, sessionKey.getGuid());
                    } catch (NoSuchObjectException e) {
                        throw new InvalidTeamException();
                    }
                    catch (PermissionDeniedException e) {
                        throw new InvalidTeamException();
                    }
                    teamKey = new TeamKey(teamId);
                }
                // Recently visited entries are recorded on every request that reaches here; with
                // no team an empty string is stored as the team. Permission, project and lookup
                // failures are ignored, so they never block the board.
                try {
                    // Saving the recently visited features in user vault
                    userVaultService.updateRecentlyVisited(UserVaultData.RECENTLY_VISITED_PLANNING_FOLDER, planningFolderKey.getGuid(), projectKey.getGuid(), sessionKey.getGuid());
                    if (teamKey != null) {
                        userVaultService.updateRecentlyVisited(UserVaultData.RECENTLY_VISITED_TEAM, teamId, projectKey.getGuid(), sessionKey.getGuid());
                    } else {
                        userVaultService.updateRecentlyVisited(UserVaultData.RECENTLY_VISITED_TEAM, "", projectKey.getGuid(), sessionKey.getGuid());
                    }
                } catch (PermissionDeniedException | InvalidProjectException | NoSuchObjectException e) {
                    // ignored
                }


                // Backlog rows come from the whole planning folder, narrowed by team when one is
                // given, and take the request's include-closed flag. Task rows are read for the
                // task tracker in the same folder and do not take that flag.
                ArtifactDetailList<ArtifactDetailRow> backlogList = trackerService.listArtifactsInPlanningFolder(planningFolderKey, teamKey, false, TrackerUtil.getBoardViewColumns(), null, true, true, false, includeClosedArtifacts, sessionKey);
                ArtifactDetailList<ArtifactDetailRow> taskList = trackerService.listArtifactsInPlanningFolderForTracker(planningFolderKey, taskTrackerKey, TrackerUtil.getBoardViewColumns(), true, false, true, sessionKey);


                FieldService fieldService = ServiceUtil.getFieldService();
                // Maps each status value guid of the task tracker's status field to its display
                // value. Status preferences store guids, while the status filter below is given
                // the display value.
                FieldDO statusFieldDO = fieldService.getFieldData(taskTrackerKey, "status", sessionKey);
                Map<String, String> statusFieldMap = new HashMap<>();
                for (FieldValueDO field : statusFieldDO.getFieldValues()) {
                    statusFieldMap.put(field.getId().getGuid(), field.getValue());
                }

                // get all Simple Artifacts
                FilterArtifactRowByTrackerKey<ArtifactDetailRow> byKey = new FilterArtifactRowByTrackerKey<>(backlogTrackerKeys);
                // Removes, in place, every row whose tracker is not a configured backlog tracker,
                // so only those rows become backlog items.
                Iterables.removeIf(backlogList, Predicates.not(byKey));

                List<SimpleArtifact> backlogArtifacts = TrackerUtil.getSimpleArtifact(backlogList, false, sessionKey);
                List<SimpleArtifact> taskArtifacts = TrackerUtil.getSimpleArtifact(taskList, false, sessionKey);

                // Get the trackers for board view
                List<TrackerData> trackersList = trackerService.getTrackersForBoards(projectKey, true, sessionKey);
                // filter the tracker details only for selected backlog and task tracker details
                trackersList.removeIf(tracker -> !tracker.getId().equals(taskTrackerKey.getGuid()) && !backlogTrackerKeys.contains(tracker.getId()));
                List<TrackerUnitDO> trackerUnitList = trackerService.getUnitSystem(projectKey, sessionKey);
				
				// Holds tracker id to effort field id, but only for trackers with a non-empty
				// configured field. The task entry is put last, so if the task tracker is also a
				// backlog tracker its task effort field wins. A tracker without an entry gets
				// showSizeField false.
				Map<String, String> trackerEffortMap = new HashMap<>();  //Contains trackerId -> effortField map
				//Add effort field details of backlog trackers
				for (TaskboardBacklogPreference backlogPreference: taskboardPreference.getTaskboardBacklogPreferences()) {
				    if (!StringUtil.isEmpty(backlogPreference.getBacklogSizeField()))
					   {
                        
						trackerEffortMap.put(backlogPreference.getBacklogTrackerId(), backlogPreference.getBacklogSizeField());
					}
				}

				//Add effort field of task tracker
				if (!StringUtil.isEmpty(taskboardPreference.getTaskEffortField()))
				   {
                       trackerEffortMap.put(taskboardPreference.getTaskTrackerId(),  taskboardPreference.getTaskEffortField());
				   }
				   
				// Tasks are annotated once up front because the same task objects are shared into
				// the status buckets below.
				for (SimpleArtifact taskArtifact : taskArtifacts) {
				    setAdditionalFieldDetailsMap(taskArtifact, trackersList, trackerUnitList, trackerEffortMap, locale);
                }

                // filter for tasks for each backlog
                List<BacklogItem> backlogItemList = new ArrayList<BacklogItem>();
                // Each backlog artifact becomes one BacklogItem with one TaskItem per status
                // preference, in preference order, even when a bucket is empty. With 2 backlogs
                // and 3 statuses, 6 buckets are built, and each one rescans every task.
                for (SimpleArtifact backlogArtifact: backlogArtifacts) {
                    BacklogItem backlogItem = new BacklogItem();
                    setAdditionalFieldDetailsMap(backlogArtifact, trackersList, trackerUnitList, trackerEffortMap, locale);

                    backlogItem.setBacklog(backlogArtifact);

                    List<TaskItem> taskStatuses = new ArrayList<TaskItem>();
                    for (TaskboardStatusPreference statusPreference: taskboardPreference.getTaskboardStatusPreferences()) {
                        // Now within each id = backlogArtifact.Id, filter on status
                        TaskItem taskItem = new TaskItem();
                        // A status guid missing from the task tracker's status field gives a null
                        // display value here.
                        String statusValue = statusFieldMap.get(statusPreference.getTaskStatus());
                        taskItem.setStatusId(statusPreference.getTaskStatus());
                        taskItem.setStatus(statusValue);

                        // A task lands in this bucket only if both the parent filter on the
                        // backlog id and the status filter on the display value accept it.
                        taskItem.setTasks(Lists.newArrayList(Iterables.filter(taskArtifacts, Predicates.and(new FilterSimpleArtifactByParent(backlogArtifact.getId()), new FilterSimpleArtifactByStatus(statusValue)))));
                        taskStatuses.add(taskItem);
                    }
                    backlogItem.setTaskStatuses(taskStatuses);
                    backlogItemList.add(backlogItem);
                }
                response.setItems(backlogItemList);
                response.setTaskTrackerId(taskboardPreference.getTaskTrackerId());
                response.setResponseType(GetBacklogItemsForTaskboardResponseType.Success);
                return response;
            }
            // Reached only when none of the backlog trackers is viewable.
            response.setResponseType(GetBacklogItemsForTaskboardResponseType.NoPermissionTaskboardTracker);
            return response;
        } catch (InvalidPathException e) {
            response.setResponseType(GetBacklogItemsForTaskboardResponseType.InvalidPath);
            smLogger.error("Invalid planning folder path" + request.getPlanningFolderPath());
            return response;
        } catch (InvalidTeamException e) {
            response.setResponseType(GetBacklogItemsForTaskboardResponseType.InvalidTeam);
            smLogger.error("Invalid Team" + request.getTeamId());
            return response;
        } catch (InvalidProjectException e) {
            response.setResponseType(GetBacklogItemsForTaskboardResponseType.InvalidProject);
            smLogger.error("Invalid Project: " + request.getProjectPath());
            return response;
        } catch (TaskboardNotConfiguredException e) {
            response.setResponseType(GetBacklogItemsForTaskboardResponseType.TaskboardNotConfigured);
            return response;
        } catch (InvalidTaskboardPreferenceException e) {
            handleException(e, response);
            return response;
        } catch (NoSuchObjectException | RBACPermissionDeniedException | SearchQuerySyntaxException | PermissionDeniedException  e) {
            smLogger.error("Invalid Taskboard Preference ." + e.getMessage());
            response.setResponseType(GetBacklogItemsForTaskboardResponseType.Error);
            return response;
        }
    }

    /**
     * Matches the exact exception message; any other message leaves the response type unset, so
     * the client gets a response with a null type.
     */
    private void handleException(InvalidTaskboardPreferenceException e, GetBacklogItemsForTaskboardResponse response) {
        switch (e.getMessage()) {
            case "No task tracker":
                response.setResponseType(GetBacklogItemsForTaskboardResponseType.NoTaskTracker);
                break;
            case "No backlog tracker":
                response.setResponseType(GetBacklogItemsForTaskboardResponseType.NoBacklogTracker);
                break;
            case "Minimum task statuses":
                response.setResponseType(GetBacklogItemsForTaskboardResponseType.NoMinStatus);
                break;
        }
    }

    /**
     * @param backlogOrTaskArtifact simpleArtifact
     * @param filteredTrackers list of filtered trackers details
     * @param trackerUnitList list of units used by trackers
     * @param trackerEffortMap Map of trackerId -> effort field
     * @param locale locale object
     */
    private void setAdditionalFieldDetailsMap(SimpleArtifact backlogOrTaskArtifact, List<TrackerData> filteredTrackers, List<TrackerUnitDO> trackerUnitList, Map<String, String> trackerEffortMap, Locale locale) {
        // Always sets showSizeField. It adds effortValue, and possibly effortLabel, only when the
        // tracker's configured effort field exists and is enabled.
        Map<String, Object> additionalFieldDetailsMap = new HashMap<>();
        TrackerUnitDO trackerUnit = null;

        // Relies on the artifact's folder id being the id of a tracker present in
        // filteredTrackers.
        TrackerData trackerDetail = filteredTrackers.stream().filter(tracker -> tracker.getId().equals(backlogOrTaskArtifact.getFolderId())).findFirst().get();
        List<FieldData> effortList = trackerDetail.getEffortFields();
        FieldData selectedEffort = null;
        try {
            // findFirst().get() throws NoSuchElementException when the tracker has no configured
            // effort field, or when that field matches none of the tracker's effort fields. The
            // catch below then leaves both selectedEffort and trackerUnit null, and the unit
            // lookup is skipped.
            selectedEffort = effortList.stream()
                                .filter(field -> (
                                                    (trackerEffortMap.get(backlogOrTaskArtifact.getFolderId()) != null) 
                                                    && (trackerEffortMap.get(backlogOrTaskArtifact.getFolderId()).equals(field.getId()))
                                                  )
                                           ).findFirst().get();

            // Iterables.find also throws NoSuchElementException when no unit has the tracker's
            // unit id; this leaves the effort selected but trackerUnit null.
            trackerUnit = Iterables.find(trackerUnitList, new Predicate<TrackerUnitDO>() {
                    @Override
                    public boolean apply(TrackerUnitDO input) {
                            return input.getId().getGuid().equals(trackerDetail.getTrackerUnitId());
                    }
            });
        } catch (NoSuchElementException e) {}

        // Without a unit the multiplier falls back to 1; for example, an estimated effort of 8 is
        // then passed to the conversion with multiplier 1.
        int baseUnitMultiplier = (trackerUnit == null) ? 1 : trackerUnit.getBaseUnitMultiplier();

        // Zeroes every disabled effort field on the artifact itself, whether selected or not,
        // before the artifact goes into the response.
        updateDisabledEffortValues(effortList, backlogOrTaskArtifact);

        if (selectedEffort != null && (!selectedEffort.isDisabled())) {
                additionalFieldDetailsMap.put("showSizeField", true);
                additionalFieldDetailsMap.put("effortValue", convertEffortField(backlogOrTaskArtifact, baseUnitMultiplier, selectedEffort.getName()));

                // The points field takes a localized label, and other fields use the tracker
                // unit's name; no effortLabel is set when no unit was found.
                if (selectedEffort.getName().equals("points")) {
                    additionalFieldDetailsMap.put("effortLabel", MessageUtil.renderCommonString(locale, "Artifact.points"));
                } else if (trackerUnit != null) {
                    additionalFieldDetailsMap.put("effortLabel", trackerUnit.getName());
                }
        } else {
            additionalFieldDetailsMap.put("showSizeField", false);
        }
        backlogOrTaskArtifact.setAdditionalFieldDetails(additionalFieldDetailsMap);
    }

    /**
     * Picks the artifact value named by the effort field. The three effort values are passed with
     * the unit multiplier to PlanningFolderUtil. Points are turned into a string unchanged, so 5
     * gives "5", and any other name yields null.
     */
    private String convertEffortField(SimpleArtifact backlogOrTaskArtifact, int baseUnitMultiplier, String effortFieldName) {
        String convertedEffortField = null;
        switch (effortFieldName) {
            case "estimatedEffort":
                convertedEffortField = PlanningFolderUtil.updateValueAccordingToUnitMiltiplier(backlogOrTaskArtifact.getEstimatedEffort(), baseUnitMultiplier);
                break;
            case "actualEffort":
                convertedEffortField = PlanningFolderUtil.updateValueAccordingToUnitMiltiplier(backlogOrTaskArtifact.getActualEffort(), baseUnitMultiplier);
                break;
            case "remainingEffort":
                convertedEffortField = PlanningFolderUtil.updateValueAccordingToUnitMiltiplier(backlogOrTaskArtifact.getRemainingEffort(), baseUnitMultiplier);
                break;
            case "points":
                convertedEffortField = Integer.toString(backlogOrTaskArtifact.getPoints());
                break;
            default:
                convertedEffortField = null;
        }
        return convertedEffortField;
    }


    /**
     * Sets the artifact's value to 0 for each disabled effort field with a known name; disabled
     * fields with other names, and all enabled fields, are left as they are.
     */
    private void updateDisabledEffortValues(List<FieldData> effortList, SimpleArtifact backlogOrTaskArtifact) {
        for (FieldData field: effortList) {
            if (field.isDisabled()) {
                switch (field.getName()) {
                    case "estimatedEffort":
                        backlogOrTaskArtifact.setEstimatedEffort(0);
                        break;
                    case "actualEffort":
                        backlogOrTaskArtifact.setActualEffort(0);
                        break;
                    case "remainingEffort":
                        backlogOrTaskArtifact.setRemainingEffort(0);
                        break;
                    case "points":
                        backlogOrTaskArtifact.setPoints(0);
                        break;
                }
            }
        }
    }

    /**
     * Returns true at the first backlog tracker the user may view and stops checking; an empty
     * collection returns false.
     */
    private boolean hasBacklogTrackerPermission(UserSessionKey sessionKey, Collection<String> backlogTrackerKeys,
                                                ProjectPath projectPath) {
        // check at least one of backlog tracker has view permission
        boolean hasBacklogTrackerPermission = false;
        String trackerId = null;
        for (String backlogTrackerId:backlogTrackerKeys) {
            trackerId = backlogTrackerId;
            hasBacklogTrackerPermission = TaskboardUtil.hasTrackerViewPermission(
                    sessionKey, trackerId, projectPath);
            if (hasBacklogTrackerPermission) {
                break;
            }
        }
        return hasBacklogTrackerPermission;
    }
}
