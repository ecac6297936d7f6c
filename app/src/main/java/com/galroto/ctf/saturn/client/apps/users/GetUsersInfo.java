/*
 * Resolves a list of user identifiers into User entries carrying name, email and guid. execute
 * first takes the nobody user out of the requested list, since nobody is matched by username. It
 * then queries the user service with an IN filter on username or user id, as the request filter
 * says, and maps each returned row the same way. A null or empty list produces a Success response
 * with no users set.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserListFilter;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetUsersInfo implements
        Command<GetUsersInfoRequest, GetUsersInfoResponse> {

    private static final String USER_ID = "id";
    private static final String USER_NAME = "name";

    @Inject
    private UserService userService;

    @Override
    public Class<GetUsersInfoRequest> getInputClass() {
        return GetUsersInfoRequest.class;
    }

    @Override
    public GetUsersInfoResponse execute(UserSessionKey sessionKey,
            UserDO currentUserData,
            GetUsersInfoRequest userRequest,
            Session session) {
        GetUsersInfoResponse response = new GetUsersInfoResponse();
        try {
            if (userRequest.getUserIds() != null &&
                    userRequest.getUserIds().size() > 0) {
                List<com.galroto.ctf.saturn.client.apps.users.User> userList =
                                                                          new ArrayList<com.galroto.ctf.saturn.client.apps.users.User>();

                UserDO nobodyUserData =
                             userService.getNobodyUserData(sessionKey);
                // remove deletes the first occurrence of the nobody username from the request's
                // own list, so it is not passed to the IN filter. The check uses the username
                // whatever the filter mode.
                boolean hasNobodyUser =
                              userRequest.getUserIds().remove(nobodyUserData.getUsername());
                if (hasNobodyUser) {
                    userList.add(getUser(nobodyUserData.getUsername(),
                            nobodyUserData.getFullName(),
                            nobodyUserData.getEmail(),
                            nobodyUserData.getId().getGuid()));
                }
                String[] userIds =
                         userRequest.getUserIds().toArray(new String[userRequest.getUserIds().size()]);
                StringFilter filter = null;
                // Any filter value other than "name" or "id" (case-insensitive) leaves filter
                // null. The query still runs, but neither mapping loop below adds rows, so only
                // nobody can appear.
                if (USER_NAME.equalsIgnoreCase(userRequest.getFilter())) {
                    filter =
                    StringFilter.newInFilter(UserListFilter.USERNAME, userIds);
                } else if (USER_ID.equalsIgnoreCase(userRequest.getFilter())) {
                    filter = StringFilter.newInFilter(UserListFilter.ID, userIds);
                }

                UserList<UserRow> filteredUserList =
                                          userService.listUsers(filter,
                                                  false,
                                                  sessionKey);
                // In name mode id holds the username; in id mode it holds the guid, the same value
                // as userId.
                if (USER_NAME.equalsIgnoreCase(userRequest.getFilter())) {
                    for (UserRow userRow : filteredUserList) {
                        userList.add(getUser(userRow.getUsername(),
                                userRow.getFullName(),
                                userRow.getEmail(),
                                userRow.getId().getGuid()));
                    }
                } else if (USER_ID.equalsIgnoreCase(userRequest.getFilter())) {
                    for (UserRow userRow : filteredUserList) {
                        userList.add(getUser(userRow.getId().getGuid(),
                                userRow.getFullName(),
                                userRow.getEmail(),
                                userRow.getId().getGuid()));
                    }
                }
                response.setUsers(userList);
            }
            // Success is set whether or not any ids were supplied; only a search syntax error
            // reports Error.
            response.setResponseType(GetUsersInfoResponseType.Success);
        } catch (SearchQuerySyntaxException e) {
            response.setResponseType(GetUsersInfoResponseType.Error);
        }
        return response;
    }

    /**
     * id is the identifier the caller used, while both callers pass the user guid as dbUserId.
     */
    private User getUser(String userId, String userName, String email,
            String dbUserId) {
        User user = new User();
        user.setId(userId);
        user.setUserId(dbUserId);
        user.setName(userName);
        user.setEmail(email);
        return user;
    }

}
