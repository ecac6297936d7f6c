/*
 * Lists pending user requests for callers allowed to approve them, one page at a time. Unlike the
 * group listing, the service returns every request. Filtering, sorting and paging all happen in
 * memory here on the converted UserRequest list. The count reflects the filtered list before
 * paging.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.common.field.Field;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.comparators.FilterHelper;
import com.galroto.ctf.saturn.client.apps.comparators.PaginationHelper;
import com.galroto.ctf.saturn.client.apps.comparators.SortHelper;
import com.galroto.ctf.saturn.client.apps.permission.users.ApproveUserRequestPermission;
import com.jalvinex.sf.common.user.UserDataConverter;
import com.jalvinex.sf.server.services.core.UserRequestList;
import com.jalvinex.sf.server.services.core.UserRequestRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Gets a list of users requests waiting approval.
 */
@Dependent
public class GetUserRequestsList implements
		Command<GetUserRequestsListRequest, GetUserRequestsListResponse> {

	@Inject
	private ApproveUserRequestPermission mApproveUserRequestPermission;
	@Inject
	private SortHelper<com.galroto.ctf.common.server.user.domain.User, UserRequest, Field, ?> mSortHelper;
	@Inject
	private UserService mUserService;
	@Inject
	private FilterHelper<com.galroto.ctf.common.server.user.domain.User, UserRequest, Field, ?> mFilterHelper;
	@Inject
	private PaginationHelper mPaginationHelper;

	@Override
    public Class<GetUserRequestsListRequest> getInputClass() {
		return GetUserRequestsListRequest.class;
	}

	@Override
	public GetUserRequestsListResponse execute(UserSessionKey sessionKey,
			UserDO currentUserData, GetUserRequestsListRequest input,
			Session session) {
		if (!mApproveUserRequestPermission.get(sessionKey, currentUserData,
				null)) {
			return null;
		}

		// The service result is converted to a UserRequestList of rows before each row is copied
		// into a UserRequest.
		UserRequestList<UserRequestRow> userRequests = UserDataConverter
				.convertToUserRequestList(mUserService
						.listUserRequests(new String[] { sessionKey.getGuid() }));

		List<UserRequest> userRequestList = new ArrayList<UserRequest>();
		GetUserRequestsListResponse result = new GetUserRequestsListResponse();

		for (UserRequestRow row : userRequests) {
			UserRequest userRequest = new UserRequest();
			// Id is the GUID string of the row key; apply date is the long from the creation
			// date's getTime().
			userRequest.setId(row.getId().getGuid());
			userRequest.setFullName(row.getFullName());
			userRequest.setEmail(row.getEmail());
			userRequest.setApplyDate(row.getCreatedDate().getTime());
			userRequestList.add(userRequest);
		}
		((FilterHelper) mFilterHelper).filter(input.getFilter(), userRequestList);
		((SortHelper) mSortHelper).sort(userRequestList, input.getSort());
		// Count is taken after filtering but before paging: with 40 requests of which 12 match the
		// filter, count is 12 whatever page is returned.
		result.setCount(userRequestList.size());
		result.setUserRequestList(mPaginationHelper.getPaginatedList(input
				.getOffSet(), input.getLimit(), userRequestList));
		return result;
	}

}
