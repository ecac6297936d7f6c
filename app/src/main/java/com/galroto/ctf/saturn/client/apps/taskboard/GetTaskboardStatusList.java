/*
 * Builds the list of taskboard statuses for a project. Each status is the id and display value of
 * one status-field value on the task tracker named in the project's taskboard preference. execute
 * checks project view permission and then tracker view permission, and validates the preference
 * before reading the status field. Configuration problems are mapped to specific response types
 * instead of being thrown.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.InvalidTaskboardPreferenceException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.TaskboardNotConfiguredException;
import com.galroto.ctf.common.server.taskboard.domain.TaskboardPreference;
import com.galroto.ctf.common.server.taskboard.domain.TaskboardStatusPreference;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.taskboard.service.TaskboardService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Dependent scope means each injection point gets its own instance.
 */
@Dependent
public class GetTaskboardStatusList implements Command<String, GetTaskboardStatusListResponse>
{
    @Inject
    private TaskboardService taskboardService;
    @Inject
    private CoreService coreService;
    @Inject
    private AccessControlService accessControlService;

    /**
     * The command input is the raw project path string.
     */
    @Override
    public Class<String> getInputClass()
    {
        return String.class;
    }

    /**
     * Returns null without project view permission. An empty or null project path returns a
     * response whose type and statuses are both null.
     */
    @Override
    public GetTaskboardStatusListResponse execute(
            UserSessionKey sessionKey,
            UserDO currentUserData,
            String projectPath,
            Session session)
    {
        GetTaskboardStatusListResponse response = new GetTaskboardStatusListResponse();
        TaskboardPreference taskboardPreference = null;
        if (!StringUtil.isEmpty(projectPath)) {
            List<TaskboardStatus> taskboardStatuses = new ArrayList<TaskboardStatus>();
            try {
                boolean hasTrackerViewPermission = this.accessControlService.hasGeneralPermission(ProjectPath.fromMercury(projectPath),
                        TrackerAppFolderType.CATEGORY_VIEW.VIEW, sessionKey);
                if (hasTrackerViewPermission) {
                    String projectId = this.coreService
                            .getProjectKey(ProjectPath.fromMercury(projectPath), sessionKey).toString();
                    // The project key's toString, not getGuid, is used as the project id for this
                    // lookup.
                    taskboardPreference = this.taskboardService.getTaskboardPreferenceByProjectId(projectId, sessionKey.getGuid());
                    // A project with no preference skips straight to Success with an empty status
                    // list.
                    if (null != taskboardPreference) {
                        // A second permission check, on the task tracker itself, is made before
                        // any of its fields are read.
                        if (taskboardPreference.getTaskTrackerId() != null) {
                            if (!TaskboardUtil.hasTrackerViewPermission(sessionKey, taskboardPreference.getTaskTrackerId(), ProjectPath
                                    .fromMercury(projectPath))) {
                                response
                                        .setResponseType(GetTaskboardStatusListResponseType.NoPermissionTaskboardTracker);
                                return response;
                            }
                        }
                        // Validate taskboard preferences
                        TaskboardUtil.validateTaskboardPreference(taskboardPreference);
                        FolderKey trackerKey = coreService.getFolderKey
                                (taskboardPreference.getTaskTrackerId(),
                                sessionKey);
                        FieldService fieldService = ServiceUtil.getFieldService();
                        // Loads the field named "status" of the task tracker. Its values are the
                        // only statuses that can appear in the result.
                        FieldDO statusFieldDO = fieldService.getFieldData(trackerKey, "status", sessionKey);
                        // get list of fieldValues
                        FieldValueDO[] fieldValues = statusFieldDO.getFieldValues();
                        List<? extends TaskboardStatusPreference> taskStatusList = taskboardPreference
                                .getTaskboardStatusPreferences();
                        // Output follows the order of the preferences, and a preferred status with
                        // no matching field value is dropped. Example: preferences [S2, S9] and
                        // field values [S1, S2, S3] give [S2 with its value].
                        for (TaskboardStatusPreference taskboardStatusPreference : taskStatusList) {
                            // A new object is built for each preference but added only when a
                            // field value id matches. The break keeps only the first match.
                            TaskboardStatus taskboardStatus = new TaskboardStatus();
                            for (FieldValueDO fieldValue : fieldValues) {
                                if (taskboardStatusPreference.getTaskStatus().equals(fieldValue.getId().getGuid())) {
                                    taskboardStatus.setId(fieldValue.getId().getGuid());
                                    taskboardStatus.setDesc(fieldValue.getValue());
                                    taskboardStatuses.add(taskboardStatus);
                                    break;
                                }
                            }
                        }
                    }
                    response.setTaskboardStatuses(taskboardStatuses);
                    response.setResponseType(GetTaskboardStatusListResponseType.Success);
                } else {
                    return null;// No views permission.
                }
            } catch (InvalidProjectException e) {
                response.setResponseType(GetTaskboardStatusListResponseType.InvalidProject);
            } catch (TaskboardNotConfiguredException e) {
                response.setResponseType(GetTaskboardStatusListResponseType.TaskboardNotConfigured);
            } catch (InvalidTaskboardPreferenceException e) {
                // Maps the exception message to a response type. Any other message leaves the
                // response type null.
                switch (e.getMessage()) {
                    case "No task tracker":
                        response.setResponseType(GetTaskboardStatusListResponseType.NoTaskTracker);
                        break;
                    case "No backlog tracker":
                        response.setResponseType(GetTaskboardStatusListResponseType.NoBacklogTracker);
                        break;
                    case "Minimum task statuses":
                        response.setResponseType(GetTaskboardStatusListResponseType.NoMinStatus);
                        break;
                }
            } catch (NoSuchObjectException e) {
                // A missing tracker, field or other object is reported as a generic Error.
                response.setResponseType(GetTaskboardStatusListResponseType.Error);
            }
        }
        return response;
    }
}
