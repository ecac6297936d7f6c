/*
 * Saves taskboard preferences for a project named in the request. It first resolves the project
 * from the request's path. When the license has expired, it also checks the user's permission. It
 * then turns empty effort field names into null and asks the taskboard service to store the
 * preference. Outcomes are reported through the response's type, with each caught service
 * exception mapped to its own response type.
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

@Dependent
public class CreateTaskboardPreference implements
    Command<TaskboardPreferenceDetails, CreateTaskboardPreferenceResponse>
{
  /******************************************************************************
   * Modules
   ******************************************************************************/
  @Inject
  private TaskboardService taskboardService;

  @Inject
  private CoreService coreService;

  @Inject
  private AccessControlService accessControlService;

  /******************************************************************************
   * Methods
   ******************************************************************************/
  @Override
  public Class<TaskboardPreferenceDetails> getInputClass()
  {
    return TaskboardPreferenceDetails.class;
  }

  @Override
  public CreateTaskboardPreferenceResponse execute(UserSessionKey sessionKey,
      UserDO currentUserData, TaskboardPreferenceDetails taskboardPreferenceRequest, Session session)
  {
    CreateTaskboardPreferenceResponse response = new CreateTaskboardPreferenceResponse();

    try
    {
      // Admin permission is only consulted when the license has expired. The session key is passed
      // as a one-element array, as these service methods take it.
      boolean hasProjectAdminPermision = accessControlService
          .hasGeneralPermissionIgnoringLicense(ProjectPath
                  .fromMercury(taskboardPreferenceRequest.getProjectPath()),
              ProjectType.CATEGORY_ADMIN.ADMIN, new UserSessionKey[] {sessionKey});
      
      // The project key from this lookup is used for the project data fetch and, through its GUID,
      // for the final create call. A project these lookups cannot find ends in one of the
      // exceptions below that map to InvalidProject.
      ProjectKey projectKey = coreService.getProjectKey(ProjectPath
          .fromMercury(taskboardPreferenceRequest.getProjectPath()), new UserSessionKey[] {sessionKey});
      ProjectDO projectDO = coreService.getProjectData(projectKey, new UserSessionKey[] {sessionKey});

      // With an expired license, the user is refused unless they are a project admin and the
      // project is unlocked. With a valid license this check always passes. Example: expired
      // license, admin, locked project gives NoPermission.
      if (accessControlService
          .hasLicenseExpired(new UserSessionKey[] {sessionKey})
          && (!hasProjectAdminPermision || projectDO.getLocked()))
      {
        response.setResponseType(CreateTaskboardPreferenceResponseType.NoPermission);
      }
      else
      {
        // A value that StringUtil.isEmpty reports as empty is sent as null; anything else is
        // passed on unchanged.
        String taskEffortField =
            StringUtil.isEmpty(taskboardPreferenceRequest.getTaskEffortField()) ? null :
                taskboardPreferenceRequest.getTaskEffortField();

        //Treat empty string as null here
        Map<String, String> backlogEfforts = taskboardPreferenceRequest.getBacklogTrackerDetail();
        // Putting new values under keys that already exist leaves the key set unchanged, so the
        // loop can update the map while iterating it. Example: {A: "", B: "points"} becomes {A:
        // null, B: "points"}.
        for(String trackerId: backlogEfforts.keySet()) {
          if (StringUtil.isEmpty(backlogEfforts.get(trackerId))) {
            backlogEfforts.put(trackerId, null);
          }
        }

        // Only the session GUID string is passed here, unlike the earlier lookups that take the
        // key itself. Tracker, status and effort problems found by the service come back as the
        // exceptions caught below.
        taskboardService.createTaskboardPreference(
            projectKey.getGuid(),
            taskboardPreferenceRequest.getTaskTrackerId(), taskEffortField,
            backlogEfforts, taskboardPreferenceRequest.getTaskboardStatuses(),
            new String[] {sessionKey.getGuid()});

        response
            .setResponseType(CreateTaskboardPreferenceResponseType.TaskboardPreferenceCreatedOk);
      }
    }
    catch (NoSuchObjectException e)
    {
      response.setResponseType(CreateTaskboardPreferenceResponseType.InvalidProject);
    }
    catch (InvalidProjectException e)
    {
      response.setResponseType(CreateTaskboardPreferenceResponseType.InvalidProject);
    }
    catch (InvalidTrackerException e)
    {
      response.setResponseType(CreateTaskboardPreferenceResponseType.InvalidTracker);
    }
    catch (InvalidTrackerStatusException e)
    {
      response.setResponseType(CreateTaskboardPreferenceResponseType.InvalidStatus);
    }
    catch (InvalidTrackerEffortException e)
    {
      response.setResponseType(CreateTaskboardPreferenceResponseType.InvalidEffort);
    }
    catch (TaskboardNotConfiguredException e)
    {
      response
          .setResponseType(CreateTaskboardPreferenceResponseType.TaskboardNotConfigured);
    }
    catch (InvalidTaskboardPreferenceException e)
    {
      // The message must match one of these strings exactly, case included; any other text falls
      // to InvalidSetting.
      switch(e.getMessage())
      {
        case "No task tracker":
          response.setResponseType(CreateTaskboardPreferenceResponseType.NoTaskTracker);
          break;
        case "No backlog tracker":
          response.setResponseType(CreateTaskboardPreferenceResponseType.NoBacklogTracker);
          break;
        case "Minimum task statuses":
          response.setResponseType(CreateTaskboardPreferenceResponseType.NoMinStatus);
          break;
        default:
          response.setResponseType(CreateTaskboardPreferenceResponseType.InvalidSetting);
      }
    }
    catch (PermissionDeniedException e)
    {
      // A permission failure in any service call gives the same NoPermission result as the
      // expired-license check above.
      response.setResponseType(CreateTaskboardPreferenceResponseType.NoPermission); 
    }

    return response;
  }
}
