/*
 * Returns the number of pending user requests, but only to callers who hold the permission to
 * approve requests; others get null.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.users.ApproveUserRequestPermission;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Gets the count of pending user requests.
 */
@Dependent
public class GetUserRequestsCount implements Command<Void, Integer> {

	@Inject
	private ApproveUserRequestPermission mApproveUserRequestPermission;
	@Inject
	private UserService userService;

	@Override
    public Class<Void> getInputClass() {
		// Input is Void, so no input type is declared and null is returned.
		return null;
	}

	@Override
	public Integer execute(UserSessionKey sessionKey,
			UserDO currentUserData, Void input, Session session) {

		if (!mApproveUserRequestPermission.get(sessionKey, currentUserData,
				null)) {
			return null;
		}

        // The count comes straight from the user service, keyed by the caller's session GUID.
        return userService.getPendingUserRequestsCount(new String[] { sessionKey.getGuid() });
	}
}
