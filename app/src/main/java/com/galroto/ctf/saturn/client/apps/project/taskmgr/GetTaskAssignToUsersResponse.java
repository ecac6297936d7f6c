/*
 * Carries the assignable users built by GetTaskAssignToUsers; the setter keeps the list it is
 * given.
 */
package com.galroto.ctf.saturn.client.apps.project.taskmgr;

import java.util.List;

public class GetTaskAssignToUsersResponse
{
    private List<UserData> mUsers;

    public List<UserData> getUsers()
    {
        return mUsers;
    }

    public void setUsers(List<UserData> users)
    {
        mUsers = users;
    }
}
