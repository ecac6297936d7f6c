/*
 * Command that sets one status on a selection of users and returns the usernames that could not be
 * updated. It first rejects statuses the permission class disallows, then checks the caller's
 * permission for that status. It then either updates an explicit username list or, in select-all
 * mode, loads and filters all users and updates each one not named in the list. Each update stands
 * alone, so failures are collected rather than thrown.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.common.field.Field;
import com.galroto.ctf.common.pagination.SortAndFilter;
import com.galroto.ctf.common.pagination.SortAndFilterType;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.comparators.FilterHelper;
import com.galroto.ctf.saturn.client.apps.permission.users.ChangeUsersStatusPermission;
import com.galroto.ctf.saturn.common.SortAndFilterProvider;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class ChangeUsersStatus implements Command<ChangeUsersStatusRequest, List<String>>
{
    @Inject
    private ChangeUsersStatusPermission mChangeUsersStatusPermission;

    @Inject
    private UserService mUserService;

    @Inject
    private FilterHelper<User, SimpleUser, Field, ?> mFilterHelper;

    @Inject
    @SortAndFilterType("Users")
    private SortAndFilterProvider<Field, User> mSortAndFilterProvider;

    @Override
    public Class<ChangeUsersStatusRequest> getInputClass()
    {
        return ChangeUsersStatusRequest.class;
    }

    /**
     * Changes the status of the selected users and returns the usernames that could not be changed.
     */
    @Override
    public List<String> execute(UserSessionKey sessionKey, UserDO currentUserData, ChangeUsersStatusRequest changeUsersStatusRequest,
            Session session)
    {
        Status status = changeUsersStatusRequest.getStatus();
        // A disallowed status is reported as a failure for every listed user before any permission
        // check, and nothing is updated. In select-all mode this returns only the listed
        // usernames, which are the exclusions, not the users that would have been changed.
        if(!ChangeUsersStatusPermission.isStatusAllowed(status))
        {
            return changeUsersStatusRequest.getSelectedUsersInfo().getUsers();
        }
        
        // The requested status is passed as the permission target, so the permission can depend on
        // which status is being set; null signals refusal.
        if (!mChangeUsersStatusPermission.get(sessionKey, currentUserData, status))
        {
            return null;
        }
        List<String> usersWithErrors;
        if (changeUsersStatusRequest.getSelectedUsersInfo().getSelectAll())
        {
            SortAndFilter<Field, User> users = mSortAndFilterProvider.findAll(sessionKey.getGuid());
            // The raw cast is needed to call applyFilters through the wildcard-typed field.
            users = ((FilterHelper) mFilterHelper).applyFilters(changeUsersStatusRequest.getSelectedUsersInfo().getFilter(), users);
            usersWithErrors = changeStatus(changeUsersStatusRequest, users, sessionKey);
        }
        else
        {
            usersWithErrors = changeStatusToSomeUsers(changeUsersStatusRequest, sessionKey);
        }

        return usersWithErrors;

    }

    /**
     * Change status to some users
     * 
     * @param changeUsersStatusRequest
     */
    private List<String> changeStatusToSomeUsers(ChangeUsersStatusRequest changeUsersStatusRequest, UserSessionKey sessionKey)
    {
        List<String> usersWithErrors = new ArrayList<String>();
        for (String username : changeUsersStatusRequest.getSelectedUsersInfo().getUsers())
        {
            try
            {
                // Any exception from the service, checked or unchecked, marks this username as
                // failed, and the loop moves on.
                mUserService.setStatus(username, changeUsersStatusRequest.getStatus().getCtfStatus().getValue(),
                        new String[] { sessionKey.getGuid() });
            }
            catch (Exception e)
            {
                usersWithErrors.add(username);
            }
        }
        return usersWithErrors;
    }

    /**
     * Change the status of all users except from users of (changeUsersStatusRequest.getSelectedUsersInfo().getUsers()).
     */
    private List<String> changeStatus(ChangeUsersStatusRequest changeUsersStatusRequest, SortAndFilter<Field, User> users,
            UserSessionKey sessionKey)
    {
        // Set of usernames to skip: a filtered user is updated only when it is not in this map.
        // Example: in select-all mode with users a, b and c and the list [b], setStatus is called
        // for a and c.
        Map<String, String> usersToRemove = new HashMap<String, String>();
        List<String> usersWithErrors = new ArrayList<String>();
        for (String username : changeUsersStatusRequest.getSelectedUsersInfo().getUsers())
        {
            usersToRemove.put(username, username);
        }
        for (User u : users)
        {
            if (usersToRemove.get(u.getUsername()) == null)
            {
                try
                {
                    mUserService.setStatus(u.getUsername(), changeUsersStatusRequest.getStatus().getCtfStatus().getValue(),
                            new String[] { sessionKey.getGuid() });
                }
                catch (Exception e)
                {
                    usersWithErrors.add(u.getUsername());
                }
            }
        }
        return usersWithErrors;
    }
}
