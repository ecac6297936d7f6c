/*
 * Handles a request to save a project's taskboard configuration: the task tracker, the task effort
 * field, the backlog trackers with their effort fields, and the status list. The caller must hold
 * project admin permission, the license must not have expired and the project must not be locked.
 * Blank inputs are then turned into null and everything is passed to TaskboardService. Each
 * expected service exception is reported as a SetTaskboardPreferenceResponseType in the returned
 * response instead of being thrown, so the client always receives a response object.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.InvalidTaskboardPreferenceException;
import com.galroto.ctf.common.exceptions.InvalidTrackerEffortException;
import com.galroto.ctf.common.exceptions.InvalidTrackerException;
import com.galroto.ctf.common.exceptions.InvalidTrackerStatusException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.TaskboardNotConfiguredException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.taskboard.service.TaskboardService;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Handler to process the request for SetTaskboardPreference.
 */
@Dependent
public class SetTaskboardPreference implements Command<TaskboardPreferenceDetails, SetTaskboardPreferenceResponse> {
    @Inject
    private TaskboardService taskboardService;
    @Inject
    private CoreService coreService;
    @Inject
    private AccessControlService accessControlService;

    @Override
    public Class<TaskboardPreferenceDetails> getInputClass() {
        return TaskboardPreferenceDetails.class;
    }

    @Override
    public SetTaskboardPreferenceResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
                                                  TaskboardPreferenceDetails taskboardPreferenceRequest, Session session) {

        SetTaskboardPreferenceResponse response = new SetTaskboardPreferenceResponse();

        try {
            // The admin check ignores the license, so expiry is tested separately below. Both
            // failures end in the same NoPermission result.
            boolean hasProjectAdminPermision = accessControlService.hasGeneralPermissionIgnoringLicense(
                    ProjectPath.fromMercury(taskboardPreferenceRequest.getProjectPath()),
                    ProjectType.CATEGORY_ADMIN.ADMIN, new UserSessionKey[]{sessionKey});
            ProjectKey projectKey = coreService.getProjectKey(
                    ProjectPath.fromMercury(taskboardPreferenceRequest.getProjectPath()), new UserSessionKey[]{sessionKey});
            // Project data is fetched only for its locked flag.
            ProjectDO projectDO = coreService.getProjectData(projectKey, new UserSessionKey[]{sessionKey});

            // Expired license, missing admin permission and a locked project all give
            // NoPermission, so the client cannot tell which one failed. Nothing has been saved at
            // this point.
            if (accessControlService.hasLicenseExpired(sessionKey)
                    || !hasProjectAdminPermision
                    || projectDO.getLocked()) {
                response.setResponseType(SetTaskboardPreferenceResponseType.NoPermission);
                return response;
            }

            // A null or empty effort field is sent to the service as null rather than as an empty
            // string.
            String taskEffortField = null;
            if (!StringUtil.isEmpty(taskboardPreferenceRequest.getTaskEffortField())) {
                taskEffortField = taskboardPreferenceRequest.getTaskEffortField();
            }

            // This is the request object's own map, and it is changed in place. If the request
            // carries no map, the loop throws NullPointerException, which none of the catch blocks
            // handle.
            Map<String, String> backlogEfforts = taskboardPreferenceRequest.getBacklogTrackerDetail();

            for(String trackerId : backlogEfforts.keySet()) {
                if (StringUtil.isEmpty(backlogEfforts.get(trackerId))) {
                    // Replacing the value of an existing key does not change the map's structure,
                    // so doing it while iterating keySet is allowed. For example, {"t1": "", "t2":
                    // "effort"} becomes {"t1": null, "t2": "effort"}.
                    backlogEfforts.put(trackerId, null);
                }
            }

            // The session GUID is passed as a one-element array, matching the array form used for
            // the other service calls.
            taskboardService.setTaskboardPreference(projectKey.getGuid(),
                    taskboardPreferenceRequest.getTaskTrackerId(),
                    taskEffortField, backlogEfforts,
                    taskboardPreferenceRequest.getTaskboardStatuses(),
                    new String[]{sessionKey.getGuid()});

            response.setResponseType(SetTaskboardPreferenceResponseType.TaskboardPreferenceUpdatedOk);
        } catch (NoSuchObjectException ice) {
            response.setResponseType(SetTaskboardPreferenceResponseType.Error);
        } catch (InvalidTrackerException ite) {
            response.setResponseType(SetTaskboardPreferenceResponseType.InvalidTracker);
        } catch (InvalidProjectException ipe) {
            response.setResponseType(SetTaskboardPreferenceResponseType.InvalidProject);
        } catch (InvalidTrackerStatusException itse) {
            response.setResponseType(SetTaskboardPreferenceResponseType.InvalidStatus);
        } catch (InvalidTrackerEffortException itee) {
            response.setResponseType(SetTaskboardPreferenceResponseType.InvalidEffort);
        } catch (TaskboardNotConfiguredException tne){
            response.setResponseType(SetTaskboardPreferenceResponseType.TaskboardNotConfigured);
        } catch (InvalidTaskboardPreferenceException itde) {
            // The exception message selects the response type. These three strings are the ones
            // thrown by TaskboardUtil.validateTaskboardPreference, and any other message falls
            // back to InvalidSetting. A null message makes the switch throw NullPointerException.
            switch (itde.getMessage()) {
                case "No task tracker":
                    response.setResponseType(SetTaskboardPreferenceResponseType.NoTaskTracker);
                    break;
                case "No backlog tracker":
                    response.setResponseType(SetTaskboardPreferenceResponseType.NoBacklogTracker);
                    break;
                case "Minimum task statuses":
                    response.setResponseType(SetTaskboardPreferenceResponseType.NoMinStatus);
                    break;
                default:
                    response.setResponseType(SetTaskboardPreferenceResponseType.InvalidSetting);
                    break;
            }
        } catch (PermissionDeniedException pde){
            response.setResponseType(SetTaskboardPreferenceResponseType.NoPermission);
        }
        return response;
    }
}
