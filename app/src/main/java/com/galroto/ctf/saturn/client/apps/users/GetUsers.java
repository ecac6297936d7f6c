/*
 * Returns one page of users for a user picker of a given type, scoped to a project path. execute
 * maps the picker type name to a configuration through getUserPickerConfiguration and may put the
 * nobody user first. It then queries the user service, using a full-name contains filter when
 * search text is given, and cuts the page with filterPageUserList. The request's filter string
 * chooses whether each User's id carries the username or the user guid.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.client.common.UserPickerConfiguration;
import com.jalvinex.sf.client.common.UserPickerUtil;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.services.core.ProjectMemberListFilter;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserPickerFilter;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetUsers implements Command<GetUsersRequest, GetUsersResponse> {

    /**
     * These are the picker type names that are accepted; getUserPickerConfigValue maps each one to
     * a configuration number.
     */
    private static final String MULTIPLE_PROJECT_NOBODY =
                                      "multipleProjectNobody";
    private static final String MULTIPLE_PROJECT_CREATORS =
                                      "multipleProjectCreators";
    private static final String MULTIPLE_PROJECT_ROLE_PERMISSION =
                                      "multipleProjectRolePermission";

    /**
     * These are the values of the request filter that select which field fills User.id.
     */
    private static final String USER_ID = "id";
    private static final String USER_NAME = "name";

    @Inject
    private UserService userService;

    @Override
    public Class<GetUsersRequest> getInputClass() {
        return GetUsersRequest.class;
    }

    @Override
    public GetUsersResponse execute(UserSessionKey sessionKey,
            UserDO currentUserData, GetUsersRequest userRequest,
            Session session) {
        GetUsersResponse response = new GetUsersResponse();
        ProjectPath projectPath = ProjectPath.fromMercury(userRequest.getProjectPath());
        try {
            UserPickerConfiguration pickerConfig =
                                        getUserPickerConfiguration(userRequest.getUserPickerType());
            // An unknown picker type name ends the call here with InvalidUserPickerType and no
            // users.
            if (pickerConfig == null) {
                response.setResponseType(GetUsersResponseType.InvalidUserPickerType);
                return response;
            }

            List<com.galroto.ctf.saturn.client.apps.users.User> userList =
                                                                      new ArrayList<com.galroto.ctf.saturn.client.apps.users.User>();

            FilterOrCombiner filters = null;
            // Non-empty search text becomes an OR combiner holding a single contains match on full
            // name; without search text, filters stays null.
            if (userRequest.getSearchText() != null &&
                    userRequest.getSearchText().length() > 0) {
                filters = new FilterOrCombiner();
                filters.add(StringFilter.newContainsFilter(ProjectMemberListFilter.FULL_NAME,
                        userRequest.getSearchText()));
            } else if (pickerConfig.getAllowNobody() &&
                    userRequest.getOffset() == 1) {
                // Add Nobody user
                UserDO nobodyUserData =
                             userService.getNobodyUserData(sessionKey);
                // Nobody is offered only when there is no search text, the configuration allows it
                // and the offset is 1, the first page. It is added ahead of the page and left out
                // of the total, so page one may hold limit plus one entries.
                userList.add(getUser(nobodyUserData.getUsername(),
                        nobodyUserData.getFullName()));
            }

            UserPickerFilter userPickerFilter =
                                 UserPickerUtil.getUserPickerFilter(pickerConfig,
                                         projectPath);           
            UserList<UserRow> userRowList =
                                  userService.getUserPickerList(userPickerFilter,
                                          filters,
                                          sessionKey);
            // The total comes from the full result, before paging.
            int totalUserCnt = userRowList.size();
            List<UserRow> filteredList = filterPageUserList(userRequest.getOffset(), userRequest.getLimit(), userRowList);
            // An empty filter or "name" puts the username in id, and "id" puts the user guid
            // there. Any other value adds no rows, leaving only nobody if it was added.
            if (StringUtil.isEmpty(userRequest.getFilter()) ||
                    USER_NAME.equalsIgnoreCase(userRequest.getFilter())) {
                for (UserRow userRow : filteredList) {
                    userList.add(getUser(userRow.getUsername(),
                            userRow.getFullName()));
                }
            } else if (USER_ID.equalsIgnoreCase(userRequest.getFilter())) {
                for (UserRow userRow : filteredList) {
                    userList.add(getUser(userRow.getId().getGuid(),
                            userRow.getFullName()));
                }
            }
            response.setUsers(userList);
            response.setCount(totalUserCnt);
        } catch (SearchQuerySyntaxException e) {
            response.setResponseType(GetUsersResponseType.Error);
        }
        return response;
    }
    
    /**
     * Offsets are 1-based pages. With 15 rows and limit 10, offset 2 gives from 10 and to 20,
     * clamped to 15, so rows 10 to 14 are returned. Offset 5 gives from 40 and to 15, so from
     * drops to 15 and the result is empty. Offset 0 gives from -10, raised to 0, and to 0, also
     * empty.
     */
    public List<UserRow> filterPageUserList(int pageOffset, int pageLimit, UserList<UserRow> userRowList){
        int fromIndex = (pageOffset - 1) * pageLimit;
        int toIndex = pageOffset * pageLimit;
        if (fromIndex < 0) {
            fromIndex = 0;
        }

        if (toIndex > userRowList.size()) {
            toIndex = userRowList.size();
        }
        if (fromIndex > toIndex) {
            fromIndex = toIndex; // Get empty result
        }
        return userRowList.subList(fromIndex, toIndex);
    }

    private User getUser(String userId, String userName) {
        User user = new User();
        user.setId(userId);
        user.setName(userName);
        return user;
    }

    /**
     * Returns null when the type name is unknown. Otherwise it builds a configuration id from the
     * mapped number using fixed form and element names, then looks up the configuration.
     */
    private UserPickerConfiguration
            getUserPickerConfiguration(String pickerType) {
        long pickerId = getUserPickerConfigValue(pickerType);
        if (pickerId < 0) {
            return null;
        }
        String pickerConfigId =
                       UserPickerUtil.getConfigurationId("dummy_form",
                               "dummy_element",
                               pickerId,
                               null);
        return UserPickerUtil.getConfiguration(pickerConfigId);
    }

    /**
     * Maps a user picker type to its configuration value, or -1 if unknown.
     */
    private long getUserPickerConfigValue(String configStr) {
        if (MULTIPLE_PROJECT_NOBODY.equals(configStr)) {
            return 259L;
        } else if (MULTIPLE_PROJECT_CREATORS.equals(configStr)) {
            return 42L;
        } else if (MULTIPLE_PROJECT_ROLE_PERMISSION.equals(configStr)) {
            return 514L;
        } else {
            return -1L;
        }

    }
}
