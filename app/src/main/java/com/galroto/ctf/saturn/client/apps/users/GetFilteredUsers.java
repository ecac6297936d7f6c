/*
 * Turns a comma-separated list of usernames into key/value pairs for display. The filter string is
 * split into usernames and becomes an IN filter on the username column, which the injected user
 * service runs. SearchUsers.getUsersList then converts the resulting rows. The service's
 * placeholder nobody user is appended by hand, with a localized label, when the filter string
 * mentions it. A search syntax error is logged and reported as the Error response type instead of
 * being thrown.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserListFilter;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetFilteredUsers implements Command<GetFilteredUsersRequest, GetFilteredUsersResponse> {

    private static final Logger smLogger = Logger.getLogger(GetFilteredUsers.class);
    @Inject
    private UserService userService;

    @Override
    public Class<GetFilteredUsersRequest> getInputClass() {
        return GetFilteredUsersRequest.class;
    }

    @Override
    public GetFilteredUsersResponse execute(UserSessionKey sessionKey, UserDO currentUserData, GetFilteredUsersRequest requestData, Session session) {
        GetFilteredUsersResponse response = new GetFilteredUsersResponse();
        try {
            String filterValues = requestData.getFilterValues();
            // When StringUtil reports the filter string empty, no query runs, and the response
            // comes back with both its list and its type left null.
            if (!StringUtil.isEmpty(filterValues)) {
            	// Entries are not trimmed, so "a, b" yields "a" and " b", and the second keeps its
            	// leading space inside the IN filter.
            	String[] usernames = filterValues.split(",");
                StringFilter filter = StringFilter.newInFilter(UserListFilter.USERNAME, usernames);
                UserList<UserRow> filteredUserList = userService.listUsers(filter, false, sessionKey);
                List<KeyValue> listUsers = SearchUsers.getUsersList(filteredUserList);

                // The nobody username is fetched on every call. The check lowercases only the
                // filter string and matches any substring, so an entry such as "nobody2" also adds
                // the nobody entry.
                String nobody = userService.getNobodyUserData(sessionKey).getUsername();
                if (filterValues.toLowerCase().contains(nobody)) {
                    KeyValue keyValue = new KeyValue();
                    keyValue.setKey(nobody);
                    keyValue.setValue(MessageUtil.renderCommonString(session.getHttpServletRequest(), "common.nobody.text"));
                    listUsers.add(keyValue);
                }
                response.setListUsers(listUsers);
                response.setResponseType(GetFilteredUsersResponseType.Success);
            }
        } catch (SearchQuerySyntaxException e) {
            smLogger.error("Error while fetching users: " + e.getMessage());
            response.setResponseType(GetFilteredUsersResponseType.Error);
        }
        return response;
    }

}
