/*
 * Returns one page of groups for a list view, together with the total number that matched. The
 * filter helper translates the request's filter map into a service filter. Each matching row
 * becomes a SimpleGroup, and the sort helper orders the whole list before the pagination helper
 * cuts out the window given by offset and limit. A null group list or a search syntax error yields
 * a null response.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.common.field.Field;
import com.galroto.ctf.group.service.GroupService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.comparators.FilterHelper;
import com.galroto.ctf.saturn.client.apps.comparators.PaginationHelper;
import com.galroto.ctf.saturn.client.apps.comparators.SortHelper;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.group.GroupRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetGroupsList implements Command<GetGroupsListRequest, GetGroupsListResponse> {

    @Inject
    private GroupService groupService;

    /**
     * The helpers are declared with wildcard type parameters, so the calls below go through raw
     * casts.
     */
    @Inject
    private FilterHelper<GroupRow, SimpleGroup, Field, ?> mFilterHelper;
    @Inject
    private SortHelper<GroupRow, SimpleGroup, Field, ?> mSortHelper;

    @Inject
    private PaginationHelper mPaginationHelper;

    @Override
    public Class<GetGroupsListRequest> getInputClass() {
        return GetGroupsListRequest.class;
    }

    @Override
    public GetGroupsListResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
                                         GetGroupsListRequest input, Session session) {
        GetGroupsListResponse result = null;
        try {
            // The raw cast lets the request's typed filter map be passed to the helper whatever
            // its wildcard parameter is.
            GroupList groupDataList = groupService.listGroups(((FilterHelper) mFilterHelper).filter(input.getFilter()), sessionKey);
            // A null group list leaves the result null, the same value returned for a search
            // syntax error.
            if (groupDataList != null) {
                result = new GetGroupsListResponse();
                List<SimpleGroup> currentGroupList = populateGroupsList(groupDataList, input);
                result.setGroupList(mPaginationHelper.getPaginatedList(input.getOffset(), input.getLimit(), currentGroupList));
                // The count comes from the full sorted list before paging. For example, 25 matches
                // with offset 20 and limit 10 give a count of 25, whatever page size the
                // pagination helper returns.
                result.setCount(currentGroupList.size());
            }
        } catch (SearchQuerySyntaxException searchQuerySyntaxException) {
            return null;
        }
        return result;
    }

    private List<SimpleGroup> populateGroupsList(GroupList<GroupRow> groupDataList, GetGroupsListRequest input) {
        List<SimpleGroup> result = new ArrayList<SimpleGroup>();
        for (GroupRow group : groupDataList) {
            SimpleGroup simpleGroup = new SimpleGroup();
            simpleGroup.setFullName(group.getFullName());
            simpleGroup.setDescription(group.getDescription());
            simpleGroup.setId(group.getId().getGuid());
            // The creation type depends only on the full name matching "All Users" exactly; any
            // other name is marked user-created.
            if ("All Users".equals(simpleGroup.getFullName())) {
                simpleGroup.setCreationType(GroupCreationType.SystemCreated);
            } else {
                simpleGroup.setCreationType(GroupCreationType.UserCreated);
            }
            result.add(simpleGroup);
        }
        ((SortHelper) mSortHelper).sort(result, input.getSort());
        return result;
    }

}
