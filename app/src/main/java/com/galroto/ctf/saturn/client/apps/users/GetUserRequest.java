/*
 * Looks up one pending user request by the request ID given as input and returns its details to a
 * caller with the request-viewing permission. The ID string is wrapped in a RequestKey for the
 * user service, the request fields are copied into a GetUserRequestResponse, and the license type
 * comes from the site mode. Missing permission or an unknown request returns null.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.SiteModeUnsetException;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.users.GetUserRequestPermission;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserRequestDO;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Get details of a pending user request based on the supplied request ID.
 */
@Dependent
public class GetUserRequest implements
		Command<String, GetUserRequestResponse> {

	@Inject
	private GetUserRequestPermission mGetUserRequestPermission;
	@Inject
	private UserService userService;
	@Inject
	private AccessControlService accessControlService;

	@Override
    public Class<String> getInputClass() {
		return String.class;
	}

	@Override
	public GetUserRequestResponse execute(UserSessionKey sessionKey,
			UserDO currentUserData, String input, Session session) {

		// The response is built before the permission check, but it is discarded whenever null is
		// returned.
		final GetUserRequestResponse result = new GetUserRequestResponse();
		try {

			if (!mGetUserRequestPermission.get(sessionKey, currentUserData,
					null)) {
				return null;
			}

            UserRequestDO requestDO = userService.getUserRequestData(new RequestKey(input),
                    new UserSessionKey[] { sessionKey });

			result.setUsername(requestDO.getUsername());
			result.setEmailAddress(requestDO.getEmail());
			result.setRestrictedUser(requestDO.getIsRestrictedUser());
			result.setSiteAdmin(requestDO.getIsSuperUser());
			result.setFullName(requestDO.getFullName());
			// Mapped by name; Enum.valueOf throws IllegalArgumentException if the service status
			// has no matching UserRequestStatus constant.
			result.setRequestStatus(UserRequestStatus.valueOf(
                    requestDO.getRequestStatus().toString()));
			result.setLastModifiedBy(requestDO.getLastModifiedBy());
			result.setLastModifiedDate(requestDO.getLastModifiedDate().getTime());

			try {
				// The site mode string must match a LicenseType constant name; when no site mode
				// is set, ALM is used instead.
				result.setLicenseType(LicenseType.valueOf(accessControlService
						.getSiteMode(new UserSessionKey[] { sessionKey })));
			} catch (SiteModeUnsetException e) {
				result.setLicenseType(LicenseType.ALM);
			}

			return result;
		} catch (NoSuchObjectException e) {
			return null;
		}
	}

}
