/*
 * Looks up a task group's title for a folder path. The segment before the first slash must pass
 * the menu check. After that, the group data is read from the task service under the caller's
 * session key and the title is returned.
 */
package com.galroto.ctf.saturn.client.apps.project.taskmgr;

import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.TaskMidMenu;
import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.taskmgr.TaskGroupDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetTaskGroupName
    implements Command<String, GetTaskGroupNameResponse>
{
    @Inject
    private TaskMidMenu mTaskMidMenu;

    public Class<String> getInputClass()
    {
        return String.class;
    }

    public GetTaskGroupNameResponse execute(UserSessionKey sessionKey, UserDO currentUserData, String folderPath, Session session)
    {
        // As in GetTaskAssignToUsers, "a/b" checks "a", and a path without a slash throws
        // StringIndexOutOfBoundsException here.
        String folderName = folderPath.substring(0, folderPath.indexOf("/"));

        // A failed check returns null and skips the group lookup.
        if (!mTaskMidMenu.get(sessionKey, currentUserData, folderName))
        {
            return null;
        }

        TaskService taskMgr = ServiceUtil.getTaskService();

        TaskGroupDO taskGroupData = taskMgr.getTaskGroupData(
                FolderPath.createFolderPathFromString(folderPath),
                new UserSessionKey[]{sessionKey});

        GetTaskGroupNameResponse result = new GetTaskGroupNameResponse();

        // Only the title is sent; the response's serializer writes it as a bare JSON value.
        result.setTaskGroupName(taskGroupData.getTitle());

        return result;
    }
}
