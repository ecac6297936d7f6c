/*
 * Supplies candidates for @mention autocomplete in a tracker: active users who may view it and
 * whose full name or username contains the typed text. execute builds the combined filter,
 * resolves the tracker and project from the folder path string, and queries access control. It
 * then converts each row through getUserList and getUserData into User objects. Lookup and query
 * errors are logged, and an otherwise empty response is returned instead of an exception.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserListFilter;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetAtMentionUserList implements Command<GetAtMentionUserListRequest, GetAtMentionUserListResponse> {

    @Inject
    AccessControlService accessControlService;

    @Inject
    CoreService coreService;

    @Override
    public Class<GetAtMentionUserListRequest> getInputClass() {
        return GetAtMentionUserListRequest.class;
    }

    /**
     * Shared by every instance and used only to log failures in execute.
     */
    private static Logger smLogger = Logger.getLogger(GetAtMentionUserList.class);

    @Override
    public GetAtMentionUserListResponse execute(UserSessionKey pSession, UserDO pCurrentUserData, GetAtMentionUserListRequest pInput, Session pWrapper) {

        GetAtMentionUserListResponse response = new GetAtMentionUserListResponse();

        try {

            UserList<UserRow> userList = null;

            FilterOrCombiner userFilter = new FilterOrCombiner();
            // Both contains-filters use the same text, so a row matches on either field.
            userFilter.add(StringFilter.newContainsFilter(UserListFilter.FULL_NAME, pInput.getFilter()));
            userFilter.add(StringFilter.newContainsFilter(UserListFilter.USERNAME, pInput.getFilter()));

            // All three parts must hold: the name or username match, a status of exactly "Active",
            // and a username other than "scmadmin".
            FilterCombiner filterCombiner = new FilterAndCombiner(new Filter[]{userFilter, StringFilter.newEqualsFilter(UserListFilter.STATUS, "Active"), StringFilter.newNotEqualsFilter(UserListFilter.USERNAME, "scmadmin")});

            FolderPath folderPath = FolderPath.createFolderPathFromString(pInput.getFolderPath());
            // The cast requires the path to name a tracker; any other key type throws
            // ClassCastException, which the catches below do not handle.
            TrackerKey trackerKey = (TrackerKey) coreService.getObjectKey(folderPath, pSession);
            ProjectKey projectKey = coreService.getProjectKey(folderPath.getProjectPath(), pSession);

            // Unlike the assigned-to list, this query asks for view permission rather than edit
            // permission.
            userList = accessControlService.listUsersWithPermissionOnObject(trackerKey, projectKey, folderPath, ArtifactType.CATEGORY_VIEW.VIEW, filterCombiner, false, true, true, false, true, true, -1, 9, pSession);

            if (userList == null) {
                userList = new UserList<UserRow>();
            }

            response.setUserList(getUserList(userList, pSession));

        } catch (NoSuchObjectException e) {
            // On any of these failures setUserList is never called, so the caller gets the
            // response as constructed.
            smLogger.error("Error while fetching @mention users autocomplete ", e);
        } catch (SearchQuerySyntaxException e) {
            smLogger.error("Error while fetching @mention users autocomplete ", e);
        } catch (InvalidUsernameException e) {
            smLogger.error("Error while fetching @mention users autocomplete ", e);
        }

        return response;
    }

    private List<User> getUserList(UserList<UserRow> userList, UserSessionKey pSession) throws InvalidUsernameException {
        List<User> users = new ArrayList<User>();
        for (UserRow userRow : userList) {
            users.add(getUserData(userRow.getId().getGuid(), userRow.getFullName(), userRow.getUsername(), userRow.getEmail()));
        }

        return users;
    }

    /**
     * Unlike the assigned-to variant, no permission flag is set on the User.
     */
    private User getUserData(String id, String fullName, String userName, String email) {

        User user = new User();
        user.setId(id);
        user.setName(fullName);
        user.setUserName(userName);
        user.setEmail(email);

        return user;
    }

}
