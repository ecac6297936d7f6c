/*
 * Builds the site profile of the user named by the input string for a permitted caller. It reads
 * the user record and then that user's login record through the injected user service, both keyed
 * by the caller's session GUID, and copies selected values into a GetSiteProfileResponse. Missing
 * base permission or a rejected username returns null.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.server.user.domain.UserLogin;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.users.GetSiteProfilePermission;
import com.galroto.ctf.saturn.client.apps.permission.users.ViewFullUserProfilePermission;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetSiteProfile implements
		Command<String, GetSiteProfileResponse> {

	@Inject
	private GetSiteProfilePermission mGetSiteProfilePermission;
	@Inject
	private ViewFullUserProfilePermission mViewFullUserProfilePermission;
	@Inject
	private UserService userService;

	@Override
    public Class<String> getInputClass() {
		return String.class;
	}

	@Override
	public GetSiteProfileResponse execute(UserSessionKey sessionKey,
			UserDO currentUserData, String input, Session session) {

		try {
			// The base check passes null as the target, so it does not depend on which user is
			// asked for; the full-profile check further down passes the username.
			if (!mGetSiteProfilePermission.get(sessionKey, currentUserData,
					null)) {
				return null;
			}

			final GetSiteProfileResponse result = new GetSiteProfileResponse();

            final com.galroto.ctf.common.server.user.domain.User user = userService.getUserData(input,
                    new String[] { sessionKey.getGuid() });

            // Status is mapped by constant name, so Enum.valueOf throws IllegalArgumentException
            // if the service status has no same-named Status constant.
            result.setStatus(Status.valueOf(user.getStatus().toString()));


            // The license type is always ALM.
			result.setLicenseType(LicenseType.valueOf("ALM"));

			// Site admin is set only for callers allowed the full profile; otherwise it stays null
			// in the response rather than false.
			if (mViewFullUserProfilePermission.get(sessionKey, currentUserData,
					input)) {
                result.setSiteAdmin(user.isSuperUser());
            }
            result.setRestrictedUser(user.isRestrictedUser());
            result.setDateCreated(user.getDateCreated().getTime());

            final UserLogin userLogin = userService
                    .getUserLogin(user.getSurrogateId(), new String[] { sessionKey.getGuid() });

            // Last login stays null when there is no login record or its last login is unset.
            if (userLogin != null && userLogin.getLastLogin() != null) {
                result.setLastLogin(userLogin.getLastLogin().getTime());
            }

			return result;
		} catch (InvalidUsernameException e) {
			return null;
		}
	}

}
