/*
 * Command that assigns one license type to a selection of users and returns the usernames whose
 * update failed. The selection has two modes. In the first, the request lists the usernames to
 * change. In select-all mode, every user the provider returns for the session is loaded and
 * narrowed by the request's filter, and the listed usernames become exclusions. Permission is
 * checked first: null means refused, and an empty list means every update succeeded.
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
import com.galroto.ctf.saturn.client.apps.permission.users.ChangeUserLicensePermission;
import com.galroto.ctf.saturn.common.SortAndFilterProvider;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class ChangeUsersLicense implements Command<ChangeUsersLicenseRequest, List<String>>
{
    @Inject
    private ChangeUserLicensePermission mChangeLicenseUserButton;

    @Inject
    private UserService mUserService;

    /**
     * The helper has a wildcard type, so execute casts it to the raw type to call applyFilters;
     * the filter and user list are therefore passed without type checks.
     */
    @Inject
    private FilterHelper<User, SimpleUser, Field, ?> mFilterHelper;

    @Inject
    @SortAndFilterType("Users")
    private SortAndFilterProvider<Field, User> mSortAndFilterProvider;

    @Override
    public Class<ChangeUsersLicenseRequest> getInputClass()
    {
        return ChangeUsersLicenseRequest.class;
    }

    @Override
    public List<String> execute(UserSessionKey sessionKey, UserDO currentUserData, ChangeUsersLicenseRequest changeUsersLicenseRequest,
            Session session)
    {
        if (!mChangeLicenseUserButton.get(sessionKey, currentUserData, null))
        {
            return null;
        }
        List<String> usersWithErrors;
        // In select-all mode the selected usernames change meaning: they are excluded rather than
        // targeted.
        if (changeUsersLicenseRequest.getSelectedUsersInfo().getSelectAll())
        {
            // Loads every user for the session GUID before filtering, so the filter can only
            // narrow the set the provider returns.
            SortAndFilter<Field, User> users = mSortAndFilterProvider.findAll(sessionKey.getGuid());
            users = ((FilterHelper) mFilterHelper).applyFilters(changeUsersLicenseRequest.getSelectedUsersInfo().getFilter(), users);
            usersWithErrors = changeLicense(changeUsersLicenseRequest, users, sessionKey);
        }
        else
        {
            usersWithErrors = changeLicenseToSomeUsers(changeUsersLicenseRequest, sessionKey);
        }
       
        return usersWithErrors;
    }

    /**
     * Change license to some users
     * 
     * @param changeUsersLicenseRequest
     * @param sessionKey
     */
    private List<String> changeLicenseToSomeUsers(ChangeUsersLicenseRequest changeUsersLicenseRequest, UserSessionKey sessionKey)
    {
        List<String> usersWithErrors = new ArrayList<String>();
        for (String username : changeUsersLicenseRequest.getSelectedUsersInfo().getUsers())
        {
            try
            {
                // The license list holds exactly one value, taken from getMercuryLicenseType() of
                // the requested type. Any exception, checked or unchecked, is caught, so one
                // failing user does not stop the batch.
                mUserService.setLicense(username, Arrays.asList(new String[] { changeUsersLicenseRequest.getLicenseType()
                        .getMercuryLicenseType().getValue() }), new String[] { sessionKey.getGuid() });
            }
            catch (Exception e)
            {
                usersWithErrors.add(username);
            }
        }
        return usersWithErrors;
    }

    /**
     * Change license to all the users except users from (changeUsersLicenseRequest.getSelectedUsersInfo().getUsers()).
     * 
     * @param changeUsersLicenseRequest
     * @param users
     * @param sessionKey
     */
    private List<String> changeLicense(ChangeUsersLicenseRequest changeUsersLicenseRequest, SortAndFilter<Field, User> users,
            UserSessionKey sessionKey)
    {
        List<String> usersWithErrors = new ArrayList<String>();
        // The map is used only as a set of usernames to skip, and a duplicate in the exclusion
        // list becomes one entry. Example: with exclusions [a, b] and filtered users a and c,
        // setLicense is called once, for c.
        Map<String, String> usersToRemove = new HashMap<String, String>();
        for (String username : changeUsersLicenseRequest.getSelectedUsersInfo().getUsers())
        {
            usersToRemove.put(username, username);
        }
        for (User u : users)
        {
            if (usersToRemove.get(u.getUsername()) == null)
            {
                try
                {
                    mUserService.setLicense(u.getUsername(), Arrays.asList(new String[] { changeUsersLicenseRequest.getLicenseType()
                            .getMercuryLicenseType().getValue() }), new String[] { sessionKey.getGuid() });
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
