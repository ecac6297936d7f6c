/*
 * Deletes user groups, either the groups named by id or every group matching a filter minus a set
 * of exclusions. execute first checks a general delete permission at the root project path. It
 * then takes the filtered path when the request's select-all flag is set, and the named-group path
 * otherwise. Both paths delete one group at a time and record each group's outcome by full name in
 * a DeleteGroupsResponse. Both stop at the first permission denial.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.IllegalUserModificationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.field.Field;
import com.galroto.ctf.group.service.GroupService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.comparators.FilterHelper;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.group.GroupRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.GroupType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class DeleteGroups implements Command<DeleteGroupsRequest, DeleteGroupsResponse> {

    @Inject
    private AccessControlService accessControlService;

    @Inject
    private GroupService groupService;

    /**
     * Converts the request's filter map into the query form that groupService.listGroups takes.
     */
    @Inject
    private FilterHelper<GroupRow, SimpleGroup, Field, ?> mFilterHelper;

    @Override
    public Class<DeleteGroupsRequest> getInputClass() {
        return DeleteGroupsRequest.class;
    }

    @Override
    public DeleteGroupsResponse execute(UserSessionKey pSession, UserDO pCurrentUserData, DeleteGroupsRequest input, Session pWrapper) {

        // A denial here returns before any deletion, and the response then holds PermissionDenied
        // mapped to an empty list.
        if (!accessControlService.hasGeneralPermission(ProjectPath.ROOT_PROJECT_PATH, GroupType.CATEGORY_DELETE.DELETE, pSession)) {

            DeleteGroupsResponse response = new DeleteGroupsResponse();
            response.addResponseType(DeleteGroupsResponseType.PermissionDenied);
            return response;
        }

        // With select-all set, the ids in the request's groups list are exclusions rather than
        // targets (see deleteAllGroups).
        if (input.getSelectAll()) {

            GroupList groupDataList;
            try {
                // The raw cast lets the request's map be passed to a helper declared with wildcard
                // type parameters. A malformed filter is rethrown wrapped in SfSystemException.
                groupDataList = groupService.listGroups(((FilterHelper) mFilterHelper).filter(input.getFilter()), pSession);
            } catch (SearchQuerySyntaxException e) {
                throw new SfSystemException(e);
            }

            return deleteAllGroups(pSession, input, groupDataList);
        }

        return deleteSelectedGroups(pSession, input);
    }

    private DeleteGroupsResponse deleteSelectedGroups(UserSessionKey pSession, DeleteGroupsRequest input) {

        DeleteGroupsResponse response = new DeleteGroupsResponse();

        // delete groups
        for (String groupId : input.getGroups()) {

            GroupKey groupKey = new GroupKey(groupId);
            String fullName = null;

            try {

                // The name is read before deleting so that each outcome can be reported by full
                // name.
                fullName = groupService.getGroupData(groupKey, pSession).getFullName();
                groupService.deleteGroup(groupKey, pSession);
                response.addGroup(DeleteGroupsResponseType.GroupsDeletedOk, fullName);

            } catch (NoSuchObjectException e) {
                // If the lookup itself failed, fullName is still null, so the raw id is reported
                // instead.
                response.addGroup(DeleteGroupsResponseType.NoSuchObject, fullName == null ? groupId : fullName);
            } catch (RBACPermissionDeniedException e) {
                // Ends the loop early. Groups deleted in earlier iterations stay deleted and
                // remain listed under GroupsDeletedOk.
                response.addResponseType(DeleteGroupsResponseType.PermissionDenied);
                return response;
            } catch (IllegalUserModificationException e) {
                response.addGroup(DeleteGroupsResponseType.IllegalUserModification, fullName);
            }
        }

        return response;

    }

    private DeleteGroupsResponse deleteAllGroups(UserSessionKey pSession, DeleteGroupsRequest input, GroupList<GroupRow> pGroupDataList) {

        DeleteGroupsResponse response = new DeleteGroupsResponse();

        // The map serves as a set of ids to skip, with key and value holding the same id. For
        // example, groups ["g1"] with listed groups g1, g2 and "All Users" deletes only g2.
        Map<String, String> groupsSelected = new HashMap<String, String>();
        for (String group : input.getGroups()) {
            groupsSelected.put(group, group);
        }

        for (GroupRow group : pGroupDataList) {
            // exclude groups selected and All-Users group.

            if (groupsSelected.get(group.getId().getGuid()) == null && !"All Users".equals(group.getFullName())) {

                try {

                    groupService.deleteGroup(group.getId(), pSession);
                    response.addGroup(DeleteGroupsResponseType.GroupsDeletedOk, group.getFullName());

                } catch (NoSuchObjectException e) {
                    response.addGroup(DeleteGroupsResponseType.NoSuchObject, group.getFullName());
                } catch (RBACPermissionDeniedException e) {
                    // Return immediately, we won't be able to complete the operation successfully.
                    response.addResponseType(DeleteGroupsResponseType.PermissionDenied);
                    return response;
                } catch (IllegalUserModificationException e) {
                    response.addGroup(DeleteGroupsResponseType.IllegalUserModification, group.getFullName());
                }
            }
        }

        return response;
    }
}
