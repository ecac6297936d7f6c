/*
 * Serves a read of one task for the client. Once the menu check on the project path passes, it
 * loads the pending task data by folder path and task id. It then copies the task's fields into a
 * GetTaskResponse, turned into strings or epoch milliseconds. getCurrentAssignedUser turns the
 * stored assignee username into a user GUID, using the access control service's list of users who
 * may edit the task. The class keeps only injected services, so calls share no state.
 */
package com.galroto.ctf.saturn.client.apps.project.taskmgr;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.TaskMidMenu;
import com.galroto.ctf.task.service.TaskService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.taskmgr.TaskDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.PathHelper;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TaskKey;
import com.jalvinex.sf.server.types.TaskType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Iterator;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetTask
    implements Command<GetTaskRequest, GetTaskResponse>
{
    @Inject
    private TaskMidMenu mTaskMidMenu;
    @Inject
    private UserService userService;
    @Inject
    private AccessControlService accessControlService;

    public Class<GetTaskRequest> getInputClass()
    {
        return GetTaskRequest.class;
    }

    public GetTaskResponse execute(UserSessionKey sessionKey, UserDO currentUserData, GetTaskRequest input, Session session)
    {

        // A false result from the menu check ends the call with null instead of a response, before
        // any task data is read.
        if (!mTaskMidMenu.get(sessionKey, currentUserData, input.getProjectPath()))
        {
            return null;
        }

        GetTaskResponse result = new GetTaskResponse();
        TaskService taskMgr = ServiceUtil.getTaskService();
        // The item path is the folder path and task id joined by a slash, e.g. folder "a/b" and id
        // "t1" give "a/b/t1"; the project path is used only for the checks.
        String fullPath = input.getFolderPath() + "/" + input.getTaskId();
        TaskDO currenTask = taskMgr.getPendingTaskData(ItemPath.createItemPathFromString(fullPath), new UserSessionKey[]{sessionKey});
        // Actual hours come from the task's required hours, the same field UpdateTask writes
        // actual hours into, so the value round-trips.
        result.setActualHours(String.valueOf(currenTask.getRequiredHours()));
        result.setEstimatedHours(String.valueOf(currenTask.getEstimatedHours()));
        // Dates go out as epoch milliseconds and a missing date leaves the field unset; UpdateTask
        // reads zero or less as no date.
        if (currenTask.getStartDate() != null) {
            result.setStartDate(currenTask.getStartDate().getTime());
        }
        if (currenTask.getEndDate() != null) {
            result.setEndDate(currenTask.getEndDate().getTime());
        }
        result.setPriority(String.valueOf(currenTask.getPriority()));
        result.setStatus(currenTask.getStatus());
        result.setTaskDescription(currenTask.getDescription());
        // The assignee is resolved only when the stored username is non-empty; otherwise assignTo
        // stays unset.
        if (!currenTask.getAssignedTo().isEmpty()) {
            result.setAssignTo(getCurrentAssignedUser(currenTask.getAssignedTo(), sessionKey, input.getTaskId(), input.getProjectPath()));
        }
        result.setTaskName(currenTask.getTitle());
        result.setTaskCalendar(currenTask.getIncludeWeekends());
        // UpdateTask parses the returned version and sets it on the task before saving; a
        // VersionMismatchException there becomes Error.
        result.setVersion(currenTask.getVersion());

        return result;
    }

    /**
     * Returns the assignee's GUID, or an empty string when the task is unassigned, the task object
     * is not found, the username is unknown or the user lacks edit permission. The member list is
     * searched first, and the direct permission check runs only when no row matches.
     */
    private String getCurrentAssignedUser(String currentAssignedUser,
                                          UserSessionKey sessionKey,
                                          String taskId,
                                          String projectPath)
    {
        String userId = "";
        UserList memberList;
        try
        {
            // Editors of the task id are listed before the assignee is inspected, so a
            // NoSuchObjectException yields an empty string for every assignee, unassigned ones
            // included.
            memberList = accessControlService.listUsersWithPermissionOnObject(taskId,
                                                                              TaskType.CATEGORY_EDIT.EDIT,
                                                                              false,
                                                                              false,
                                                                              true,
                                                                              true,
                                                                              false,
                                                                              false,
                                                                              new UserSessionKey[]{sessionKey});
        }
        catch (NoSuchObjectException e1)
        {
            return userId;
        }

        // Null, empty and the literal "nobody" all count as unassigned and leave userId empty.
        if (currentAssignedUser == null || "".equals(currentAssignedUser)
            || "nobody".equals(currentAssignedUser))
        {
            // No-op
        }
        else
        {
            boolean foundUser = false;
            // Matching is case-sensitive; the first row whose username equals the assignee wins
            // and ends the loop.
            for (Iterator iterator = memberList.iterator(); iterator.hasNext();)
            {
                UserRow userRow = (UserRow) iterator.next();
                if (currentAssignedUser.equals(userRow.getUsername()))
                {
                    userId = userRow.getId().getGuid();
                    foundUser = true;
                    break;
                }
            }

            if (!foundUser)
            {
                try
                {
                    // The assigned user is not among the listed members; check the edit permission directly.
                    boolean hasPermission = accessControlService.hasPermission(
                            currentAssignedUser,
                            PathHelper.getProjectPath(ProjectPath.fromMercury(projectPath)),
                            TaskType.CATEGORY_EDIT.EDIT,
                            new TaskKey(taskId),
                            new UserSessionKey[]{sessionKey});

                    // The user record is fetched whether or not the permission check passed, so an
                    // unknown username returns an empty string through the catch below either way.
                    UserDO userAssigned = userService.getUserData(
                            currentAssignedUser,
                            new UserSessionKey[]{sessionKey});

                    if (hasPermission)
                    {
                        userId = userAssigned.getId().getGuid();
                    }
                }
                catch (InvalidUsernameException e)
                {
                    return userId;
                }
            }
        }
        return userId;
    }
}
