/*
 * Returns one page of a project's members as username and full-name pairs for the caller's
 * session. execute resolves the project path to a key and project data through CoreService,
 * optionally narrows members by full-name text, cuts out the requested page and hands it to
 * getUsersList, which builds and sorts the pairs.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectMemberList;
import com.jalvinex.sf.server.services.core.ProjectMemberListFilter;
import com.jalvinex.sf.server.services.core.ProjectMemberRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class ListUsers implements Command<ListUsersRequest, ListUsersResponse> {

    @Inject
    private CoreService coreService;

    @Override
    public Class<ListUsersRequest> getInputClass() {
        return ListUsersRequest.class;
    }

    @Override
    public ListUsersResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
            ListUsersRequest projectMembersRequestData, Session session) {
        // With no user data the caller gets null instead of an Error response.
        if (currentUserData == null) {
            return null;
        }

        ListUsersResponse response = new ListUsersResponse();
        ProjectPath projectPath = ProjectPath.fromMercury(projectMembersRequestData.getProjectPath());
        try {
            ProjectKey projectKey = coreService.getProjectKey(projectPath, sessionKey);
            ProjectDO projectDO = coreService.getProjectData(projectKey, sessionKey);

            FilterOrCombiner filters = null;

            // Locked projects skip the whole member lookup, so the response keeps its defaults:
            // null type, count 0, empty list.
            if (!projectDO.getLocked()) {
                // Empty or null search text leaves filters null, so every member is returned;
                // otherwise one contains-match on full name is wrapped in an OR combiner.
                if (projectMembersRequestData.getSearchText() != null
                        && projectMembersRequestData.getSearchText().length() > 0) {
                    filters = new FilterOrCombiner();
                    filters.add(StringFilter.newContainsFilter(ProjectMemberListFilter.FULL_NAME,
                            projectMembersRequestData.getSearchText()));
                }

                ProjectMemberList memberList = coreService.getProjectMembers(projectKey, filters, true,
                        sessionKey);
                ProjectMemberList filteredList = new ProjectMemberList();
                // The offset is a 1-based page number; keep only the members of that page
                for (int i = 0; i < memberList.size(); i++) {
                    // Example: offset 2 and limit 10 keep indices 10 through 19; offset 0 keeps
                    // nothing, since the upper bound becomes 0.
                    if (i >= (projectMembersRequestData.getOffset() - 1) * projectMembersRequestData.getLimit()
                            && i < (projectMembersRequestData.getOffset() * projectMembersRequestData.getLimit())) {
                        filteredList.add((UserRow) memberList.get(i));
                    }
                }

                List<KeyValue> listUsers = getUsersList(filteredList);

                response.setResponseType(ListUsersResponseType.Success);
                // Count is the size of the whole filtered member list, not of the page.
                response.setCount(memberList.size());
                response.setListUsers(listUsers);
            }
        } catch (NoSuchObjectException | SearchQuerySyntaxException e) {
            response.setResponseType(ListUsersResponseType.Error);
        }
        return response;
    }

    /**
     * Sorting happens after paging, so names are ordered only within the returned page, not across
     * pages; the sort ignores case and, being stable, keeps service order for equal names.
     */
    public List<KeyValue> getUsersList(ProjectMemberList memberList) {
        List<KeyValue> listUsers = new ArrayList<>();
        KeyValue keyValue;
        // Rows come back untyped and are cast to ProjectMemberRow to read username and full name.
        for (Iterator<?> iter = memberList.iterator(); iter.hasNext();) {
            ProjectMemberRow projectMemberRow = (ProjectMemberRow) iter.next();

            keyValue = new KeyValue();
            keyValue.setKey(projectMemberRow.getUsername());
            keyValue.setValue(projectMemberRow.getFullName());
            listUsers.add(keyValue);
        }
        Collections.sort(listUsers, new Comparator<KeyValue>() {
            @Override
            public int compare(KeyValue user1, KeyValue user2) {
                return user1.getValue().compareToIgnoreCase(user2.getValue());
            }
        });
        return listUsers;
    }

}
