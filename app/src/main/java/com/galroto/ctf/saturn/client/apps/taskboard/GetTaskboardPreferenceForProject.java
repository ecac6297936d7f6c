/*
 * Command that takes a project path in Mercury form and returns that project's taskboard
 * configuration. execute checks tracker view permission, resolves the project key and asks
 * TaskboardService for the preference. When a preference exists, it copies the task tracker, task
 * effort field, backlog trackers and statuses into the response and then validates the preference.
 * The exceptions it catches become response types, so callers read the outcome from the response.
 * The two populate methods are public and work on any TaskboardPreference.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.InvalidTaskboardPreferenceException;
import com.galroto.ctf.common.exceptions.TaskboardNotConfiguredException;
import com.galroto.ctf.common.server.taskboard.domain.TaskboardBacklogPreference;
import com.galroto.ctf.common.server.taskboard.domain.TaskboardPreference;
import com.galroto.ctf.common.server.taskboard.domain.TaskboardStatusPreference;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.taskboard.service.TaskboardService;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * This class gets the taskboard preference by passing the given projectPath and
 * according to the execute method preference is retrieved and saved.
 *
 */
@Dependent
public class GetTaskboardPreferenceForProject
        implements Command<String, GetTaskboardPreferenceForProjectResponse> {

    @Inject
    private TaskboardService taskboardService;

    @Inject
    private CoreService coreService;

    @Inject
    private AccessControlService accessControlService;

    /**
     * Returns the {@link String} class.
     */
    @Override
    public Class<String> getInputClass() {
        // Declares String as the command input, matching the project path parameter of execute.
        return String.class;
    }

    /**
     * Gets the {@link TaskboardPreference} by using {@link
     * TaskboardService} and saves the information in the
     * ({@link GetTaskboardPreferenceForProjectResponse} object.
     */
    @Override
    public GetTaskboardPreferenceForProjectResponse execute(
            UserSessionKey sessionKey,
            UserDO currentUserData,
            String projectPath,
            Session session) {

        GetTaskboardPreferenceForProjectResponse response =
                new GetTaskboardPreferenceForProjectResponse();

        try {
            TaskboardPreference taskboardPreference = null;

            // Permission is checked before anything is fetched; the path is parsed here and parsed
            // again for the project key.
            boolean hasTrackerViewPermission = accessControlService.hasGeneralPermission(
                    ProjectPath.fromMercury(projectPath),
                    TrackerAppFolderType.CATEGORY_VIEW.VIEW, sessionKey);
            if (!hasTrackerViewPermission) {
                // Without view permission the caller receives null instead of a response object,
                // so callers must check for null before reading a response type.
                return null;
            }
            String projectId =
                    coreService.getProjectKey(
                            ProjectPath.fromMercury(projectPath),
                            sessionKey).toString();
            // The preference is looked up by the project key's string form and the session's GUID.
            taskboardPreference =
                    taskboardService.
                            getTaskboardPreferenceByProjectId(projectId,
                                    sessionKey.getGuid());
            // If the service returns null without throwing, the response comes back with no data
            // and no response type.
            if (taskboardPreference != null) {
                response.setProjectId(taskboardPreference.getProjectId());
                response.setTaskTrackerId(
                        taskboardPreference.getTaskTrackerId());
                // A task effort field that StringUtil.isEmpty reports as empty is sent as "".
                response.setTaskEffortField(
                        StringUtil.isEmpty(taskboardPreference.
                                getTaskEffortField()) ?
                                "" :
                                taskboardPreference.getTaskEffortField());

                response.setBacklogTrackerDetail(
                        populateBacklogTrackerDetails(taskboardPreference));
                response.setTaskboardStatuses(
                        populateStatuses(taskboardPreference));
                // Validation runs after the fields are filled, so when it throws, the response
                // keeps that data along with the error type. TaskboardPreferenceFetchOk is set
                // only after validation passes.
                TaskboardUtil.validateTaskboardPreference(taskboardPreference);

                response.setResponseType(
                        GetTaskboardPreferenceForProjectResponseType.
                                TaskboardPreferenceFetchOk);
            }
        } catch (InvalidProjectException e) {
            response.setResponseType(
                    GetTaskboardPreferenceForProjectResponseType.InvalidProject);

        } catch (InvalidTaskboardPreferenceException e) {
            // The response type is chosen by exact message text; for example "No backlog tracker"
            // gives NoBacklogTracker, and any other message leaves the response type unset.
            switch(e.getMessage()) {
                case "No task tracker" :
                    response.setResponseType(
                        GetTaskboardPreferenceForProjectResponseType.
                                NoTaskTracker);
                    break;
                case "No backlog tracker" :
                    response.setResponseType(
                        GetTaskboardPreferenceForProjectResponseType.
                                NoBacklogTracker);
                    break;
                case "Minimum task statuses" :
                    response.setResponseType(
                        GetTaskboardPreferenceForProjectResponseType.
                                NoMinStatus);
                    break;
                default:
                    break;
            }
        }  catch (TaskboardNotConfiguredException e) {
            response.setResponseType(
                    GetTaskboardPreferenceForProjectResponseType.
                            TaskboardNotConfigured);

        }
        return response;
    }

    /**
     * Populates backlogId and backlogEffortField in the backlog tracker
     * details.
     *
     * @param taskboardPreference {@link TaskboardPreference}
     * @return {@link  Map<String, String>}
     */
    public Map<String, String> populateBacklogTrackerDetails(
            TaskboardPreference taskboardPreference) {
        // Maps each backlog tracker id to its size field, storing an empty size field as ""; for
        // example, tracker T1 with no size field becomes T1 -> "". A null preference set gives an
        // empty map, and if a tracker id repeats, the last pair in iteration order wins.
        Map<String, String> backlogTrackerDtls = new HashMap<>();
        Set<? extends TaskboardBacklogPreference> backlogPreferenceList =
                taskboardPreference.getTaskboardBacklogPreferences();
        if (backlogPreferenceList != null) {
            for (TaskboardBacklogPreference taskboardBacklogPreference : backlogPreferenceList) {

                String backlogTrackerId = taskboardBacklogPreference.
                        getBacklogTrackerId();
                String backlogEffortField = taskboardBacklogPreference.
                        getBacklogSizeField();
                backlogEffortField = StringUtil.isEmpty(backlogEffortField) ?
                        "" :
                        backlogEffortField;
                backlogTrackerDtls.put(
                        backlogTrackerId, backlogEffortField);
            }
        }

        return backlogTrackerDtls;
    }

    /**
     * Gets taskStatuses from taskboardPreference.
     *
     * @param taskboardPreference {@link TaskboardPreference}
     * @return {@link List<String>}
     */
    public List<String> populateStatuses(
            TaskboardPreference taskboardPreference) {
        // Returns task status names in the preference list's order, keeping duplicates; a null
        // list gives an empty list.
        List<String> statuses = new ArrayList<>();
        List<? extends TaskboardStatusPreference> taskStatusList =
                taskboardPreference.getTaskboardStatusPreferences();
        if (taskStatusList != null) {
            for (TaskboardStatusPreference taskboardStatusPreference : taskStatusList) {
                statuses.add(
                        taskboardStatusPreference.getTaskStatus());
            }
        }

        return statuses;
    }

}
