/*
 * Lists the users who may be picked as a task's assignee in one folder. The part of the folder
 * path before the first slash must pass the menu check. After that, users with edit permission on
 * the folder are read from the access control service and returned as value/label pairs. Lookup
 * failures are rethrown wrapped in SfSystemException.
 */
package com.galroto.ctf.saturn.client.apps.project.taskmgr;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.TaskMidMenu;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.TaskType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetTaskAssignToUsers
    implements Command<String, GetTaskAssignToUsersResponse>
{
    @Inject
    private TaskMidMenu mTaskMidMenu;
    @Inject
    private AccessControlService accessControlService;

    public Class<String> getInputClass()
    {
        return String.class;
    }

    public GetTaskAssignToUsersResponse execute(UserSessionKey sessionKey, UserDO currentUserData, String folderPath, Session session)
    {
        // Only the prefix up to the first slash is checked, e.g. "a/b/c" gives "a"; a path with no
        // slash makes indexOf return -1 and substring throw StringIndexOutOfBoundsException.
        String folderName = folderPath.substring(0, folderPath.indexOf("/"));

        // A false check returns null and no users are looked up.
        if (!mTaskMidMenu.get(sessionKey, currentUserData, folderName))
        {
            return null;
        }

        GetTaskAssignToUsersResponse result = new GetTaskAssignToUsersResponse();

        List<UserData> users = new ArrayList<UserData>();

        try
        {
            UserList userList = accessControlService.listUsersWithGeneralPermissionNoDefaultAccess(
                    TaskType.CATEGORY_EDIT.EDIT,
                    FolderPath.createFolderPathFromString(folderPath),
                    null,
                    true,
                    true,
                    new UserSessionKey[]{sessionKey});

            // Each row becomes one entry, in list order, with the user's id as the value and the
            // full name as the label.
            for (Object user : userList)
            {
                UserRow userRow = (UserRow) user;
                UserData aUser = new UserData();
                aUser.setValue(userRow.getId().toString());
                aUser.setLabel(userRow.getFullName());
                users.add(aUser);
            }
        }
        catch (NoSuchObjectException e)
        {
            throw new SfSystemException(e);
        }
        catch (SearchQuerySyntaxException e)
        {
            throw new SfSystemException(e);
        }

        result.setUsers(users);

        return result;
    }
}
