/*
 * Answers a request for a paged, filtered and sorted list of users, but only for a super user or a
 * caller the users menu check admits; anyone else gets null. execute builds a SortAndFilter query
 * from the provider, lets the injected filter and sort helpers apply the request's filter map and
 * sort list, and counts the matches. populateUserList then copies each matching User into a
 * SimpleUser, and the caller decides which optional fields are filled.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.common.field.Field;
import com.galroto.ctf.common.field.UserField;
import com.galroto.ctf.common.filter.BooleanFilterOperator;
import com.galroto.ctf.common.pagination.SortAndFilter;
import com.galroto.ctf.common.pagination.SortAndFilterType;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.comparators.FilterElement;
import com.galroto.ctf.saturn.client.apps.comparators.FilterHelper;
import com.galroto.ctf.saturn.client.apps.comparators.SortHelper;
import com.galroto.ctf.saturn.client.apps.permission.admin.UsersMidMenu;
import com.galroto.ctf.saturn.client.apps.permission.users.OrganizationInputField;
import com.galroto.ctf.saturn.common.SortAndFilterProvider;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetUsersList implements Command<GetUsersListRequest, GetUsersListResponse> {

	@Inject
	private UsersMidMenu mUsersMidMenu;
	
	@Inject
	private OrganizationInputField mOrganizationInputField;

	@Inject
	@SortAndFilterType("Users")
	private SortAndFilterProvider<Field, User> mSortAndFilterProvider;

	@Inject
	private FilterHelper<User, SimpleUser, Field, ?> mFilterHelper;

	@Inject
	private SortHelper<User, SimpleUser, Field, ?> mSortHelper;
	
	@Override
	public Class<GetUsersListRequest> getInputClass() {
		return GetUsersListRequest.class;
	}

	@Override
	public GetUsersListResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
			GetUsersListRequest input, Session session) {
		// A null currentUserData counts as not a super user, so the menu permission check alone
		// decides access.
		boolean isSuperUser = (currentUserData != null && currentUserData.getIsSuperUser());
		boolean hasUserListPermission = mUsersMidMenu.get(sessionKey, currentUserData, null);

		GetUsersListResponse result = null;

		// When neither test passes, result stays null and is returned as is, with no error
		// response.
		if (isSuperUser || hasUserListPermission) {
			Map<SimpleUserField, FilterElement<?>> filters = input.getFilter();

			SortAndFilter<Field, User> users = mSortAndFilterProvider.findAll(sessionKey.getGuid())
					.skip(input.getOffSet()).limit(input.getLimit());
			// The calls go through raw FilterHelper and SortHelper types, so the compiler does not
			// check the generic types of the arguments or of the returned query.
			users = ((FilterHelper) mFilterHelper).applyFilters(filters, users);
			// Inside this branch the test reduces to not being a super user: such callers never
			// see users whose SUPERUSER flag is true.
			if (!isSuperUser && hasUserListPermission) {
				users = users.filter(UserField.SUPERUSER, BooleanFilterOperator.EQUALS,
						Boolean.valueOf(false));
			}
			// The count is taken after every filter, including the super-user exclusion, and is
			// what the response reports as the total.
			int count = users.count();
			// A zero count skips sorting and returns an empty list with count 0.
			if (count != 0) {
				users = ((SortHelper) mSortHelper).applySorts(input.getSort(), users);
				users = users.skip(input.getOffSet()).limit(input.getLimit());
				result = populateUserList(sessionKey, currentUserData, users, count);
			} else {
				result = populateUserList(sessionKey, currentUserData, Collections.emptyList(), count);
			}
		}

		return result;
	}

	private GetUsersListResponse populateUserList(UserSessionKey sessionKey, UserDO currentUserData,
			Iterable<User> userList, int count) {

		// Organization is copied only when the organization field check passes for this caller;
		// otherwise it stays unset on every SimpleUser.
		boolean includeOrganization = mOrganizationInputField.get(sessionKey, currentUserData, null);
		boolean isSuperUser = currentUserData != null && currentUserData.getIsSuperUser();

		GetUsersListResponse result = new GetUsersListResponse();

		List<SimpleUser> users = new ArrayList<>();

		for (User user : userList) {
			SimpleUser simpleUser = new SimpleUser();
			simpleUser.setUsername(user.getUsername());
			simpleUser.setFullName(user.getFullName());
			simpleUser.setEmail(user.getEmail());
			if (includeOrganization) {
				simpleUser.setOrganization(user.getCompanyName());
			}

			simpleUser.setStatus(Status.valueOf(user.getStatus()));
			// Each user gets a one-element list built from the ALM value, whatever the user's own
			// licensing.
			simpleUser.setLicenseType(Arrays.asList(
					com.galroto.ctf.common.server.types.LicenseType.valueOf(
							com.galroto.ctf.common.server.types.LicenseType.ALM.getValue())));
			simpleUser.setRestrictedUser(user.isRestrictedUser());

			// Only a super user caller learns which listed users are site admins; for other
			// callers the flag is left unset.
			if (isSuperUser) {
				simpleUser.setSiteAdmin(user.isSuperUser());
			}

			users.add(simpleUser);
		}

		result.setUserList(users);
		result.setCount(count);

		return result;
	}
}
