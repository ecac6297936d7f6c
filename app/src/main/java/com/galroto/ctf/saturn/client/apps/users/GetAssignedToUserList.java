/*
 * Returns the users offered as choices for a tracker's assigned-to field, matched against a search
 * text. execute resolves the tracker from the request's folder id, reads the "assignedTo" field's
 * settings, and picks one of two user queries based on that field's user filter. getUserList and
 * getUserData then turn each row into a User marked as having permission. A matching search text
 * can also add the nobody user. Lookup and query errors are rethrown as SfSystemException.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.tracker.service.TrackerService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.field.FieldDO;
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
public class GetAssignedToUserList implements Command<GetAssignedToUserListRequest, GetAssignedToUserListResponse> {

    @Inject
    AccessControlService accessControlService;

    @Inject
    CoreService coreService;

    @Inject
    FieldService fieldService;

    @Inject
    UserService userService;
    @Inject
    TrackerService trackerService;

    @Override
    public Class<GetAssignedToUserListRequest> getInputClass() {
        return GetAssignedToUserListRequest.class;
    }

    @Override
    public GetAssignedToUserListResponse execute(UserSessionKey pSession, UserDO pCurrentUserData, GetAssignedToUserListRequest input, Session pWrapper) {

        GetAssignedToUserListResponse response = new GetAssignedToUserListResponse();

        try {

            TrackerKey trackerKey = new TrackerKey(input.getFolderId());
            // The field's user filter and role filters decide which of the two queries runs below.
            FieldDO fieldDO = fieldService.getFieldData(trackerKey, "assignedTo", pSession);

            UserList<UserRow> userList = null;
            FolderPath folderPath = coreService.getFolderPath(trackerKey, pSession);
            ProjectKey projectKey = coreService.getProjectKey(folderPath.getProjectPath(), pSession);

            // With an empty or null search text no query runs and the result is an empty list.
            if (!StringUtil.isEmpty(input.getFilter())) {
                // This setting restricts the choices to users who hold edit permission on the
                // tracker. The search text is matched against full name or email, and either one
                // is enough.
                if ("user_edit_permission".equals(fieldDO.getUserFilter())) {

                    FilterOrCombiner filterCombiner = new FilterOrCombiner();
                    filterCombiner.add(StringFilter.newContainsFilter(UserListFilter.FULL_NAME, input.getFilter()));
                    filterCombiner.add(StringFilter.newContainsFilter(UserListFilter.EMAIL, input.getFilter()));

                    userList = accessControlService.listUsersWithPermissionOnObject(trackerKey, projectKey, folderPath, ArtifactType.CATEGORY_EDIT.EDIT, filterCombiner, true, false, true, false, true, false, -1, -1, pSession);
                } else {
                    // Otherwise users are drawn from the roles configured on the field, with the
                    // search text passed through to the service.
                    userList = userService.listUsersByRoles(folderPath.getFolderPathString(), folderPath.getProjectPathString(), fieldDO.getFieldRoleFilters(), input.getFilter(), pSession);
                }
            }

            // Covers both the skipped-query case and a null result from either service.
            if (userList == null) {
                userList = new UserList<UserRow>();
            }

            List<User> users = getUserList(userList, pSession);

            // This is a case-insensitive substring test: "None", "NONE" and "nonexistent" all
            // match, and each appends the nobody user after the real matches.
            if (!StringUtil.isEmpty(input.getFilter()) && input.getFilter().toLowerCase().contains("none")) {
                UserDO user = userService.getNobodyUserData(pSession);
                // The display name comes from the localized message "common.nobody.text" for the
                // current HTTP request, not from the user record, and the email is left null.
                String nobodyUserFullName = MessageUtil.renderCommonString(pWrapper.getHttpServletRequest(), "common.nobody.text");
                users.add(getUserData(user.getId().getGuid(), nobodyUserFullName, user.getUsername(), null, true));
            }

            response.setUserList(users);

        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);

        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }

        return response;
    }

    private List<User> getUserList(UserList<UserRow> userList, UserSessionKey pSession) {
        List<User> users = new ArrayList<User>();
        for (UserRow userRow : userList) {
            // Every row is marked as having permission; no per-user check is made here.
            users.add(getUserData(userRow.getId().getGuid(), userRow.getFullName(), userRow.getUsername(), userRow.getEmail(), true));
        }

        return users;
    }

    private User getUserData(String id, String fullName, String userName, String email, boolean hasPermission) {

        User user = new User();
        user.setId(id);
        user.setName(fullName);
        user.setUserName(userName);
        user.setEmail(email);
        user.setHasPermission(hasPermission);

        return user;
    }

}
