/*
 * Lists the groups of the user named in the request, one page at a time, for a caller permitted to
 * see that user's groups. The request filter is turned into a query by the filter helper and
 * applied by the group service. The returned rows are then copied into SimpleGroup objects, sorted
 * in memory and cut to the requested page. The count reports all matching groups, not the page
 * size. Permission failure, an invalid username or a bad search query all yield null.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.field.Field;
import com.galroto.ctf.group.service.GroupService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.comparators.FilterHelper;
import com.galroto.ctf.saturn.client.apps.comparators.PaginationHelper;
import com.galroto.ctf.saturn.client.apps.comparators.SortHelper;
import com.galroto.ctf.saturn.client.apps.permission.users.GetUserGroupsListPermission;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.group.GroupRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Gets a list of groups associated with the specified user.
 */
@Dependent
public class GetUserGroupsList implements
		Command<GetUserGroupsListRequest, GetUserGroupsListResponse> {

	@Inject
	private GetUserGroupsListPermission mGetUserGroupsListPermission;

	@Inject
	private FilterHelper<GroupRow, SimpleGroup, Field, ?> mFilterHelper;

	@Inject
	private SortHelper<GroupRow, SimpleGroup, Field, ?> mSortHelper;

	@Inject
	private PaginationHelper mPaginationHelper;

	@Override
    public Class<GetUserGroupsListRequest> getInputClass() {
		return GetUserGroupsListRequest.class;
	}

	@Override
	public GetUserGroupsListResponse execute(UserSessionKey sessionKey,
			UserDO currentUserData, GetUserGroupsListRequest input,
			Session session) {
		try {
			final GroupService groupService = ServiceUtil.getGroupService();
			GetUserGroupsListResponse result = null;
			// Permission is checked against the target username, so the same caller may be allowed
			// for some users and refused for others.
			if (!mGetUserGroupsListPermission.get(sessionKey, currentUserData,
					input.getUsername())) {
				return null;
			}

			GroupList<GroupRow> groupDataList = groupService.getUserGroups(
					input.getUsername(), ((FilterHelper) mFilterHelper).filter(input
							.getFilter()), new UserSessionKey[] { sessionKey });

			// A null group list from the service leaves result null, so the caller gets null
			// instead of an empty response.
			if (groupDataList != null) {
				result = new GetUserGroupsListResponse();

				List<SimpleGroup> currentGroupList = populateGroupsList(
						groupDataList, input);

				result.setGroupList(mPaginationHelper.getPaginatedList(input
						.getOffSet(), input.getLimit(), currentGroupList));
				// Count is taken from the full sorted list before paging; with 25 matching groups,
				// count is 25 whatever page was returned.
				result.setCount(currentGroupList.size());
			}

			return result;
		} catch (InvalidUsernameException e) {
			return null;
		} catch (SearchQuerySyntaxException e) {
			return null;
		}

	}

	/**
	 * This method is to get list of groups and populate them in simple group
	 * Objects.
	 */
	private List<SimpleGroup> populateGroupsList(
			GroupList<GroupRow> groupDataList, GetUserGroupsListRequest input) {
		final List<SimpleGroup> result = new ArrayList<SimpleGroup>();

		for (GroupRow group : groupDataList) {
			SimpleGroup simpleGroup = new SimpleGroup();

			simpleGroup.setFullName(group.getFullName());
			simpleGroup.setDescription(group.getDescription());
			// The id is the GUID string of the group key, not the key object.
			simpleGroup.setId(group.getId().getGuid());

			result.add(simpleGroup);
		}

		((SortHelper) mSortHelper).sort(result, input.getSort());
		return result;
	}

}
