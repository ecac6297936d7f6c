/*
 * Answers whether the current user holds one fixed operation on a folder whose id arrives as the
 * string input. The operation is set at construction; get resolves the folder key through the core
 * service and then asks the access control service, with the request's session key, about the
 * user's username.
 */
package com.galroto.ctf.saturn.client.apps.permission;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GenericFolderContextPermissionDisplayComponent implements DisplayComponent<Boolean, String> {

	@Inject
	private AccessControlService accessControlService;

	private Operation mPermission;

	public Class<String> getInputType() {
		return String.class;
	}

	public GenericFolderContextPermissionDisplayComponent(Operation permission) {
		mPermission = permission;
	}

	public Boolean get(UserSessionKey sessionKey, UserDO currentUser, String folderIdStr) {

		if (currentUser == null) {
			// Anonymous users never get folder permissions.
			return false;
		}

		CoreService coreService = ServiceUtil.getCoreService();

		boolean hasPermission = false;

		try {
			// An unknown folder or user throws one of the two caught exceptions and leaves
			// hasPermission false; other exceptions propagate to DisplayService, which logs them
			// and returns null.
			FolderKey folderKey = coreService.getFolderKey(folderIdStr, new UserSessionKey[] { sessionKey });

			hasPermission = accessControlService.hasPermission(currentUser.getUsername(), mPermission, folderKey, new UserSessionKey[] { sessionKey });

		} catch (NoSuchObjectException e) {
			// Unknown folder: no permission.
		} catch (InvalidUsernameException e) {
			// Unknown user: no permission.
		}

		return hasPermission;
	}
}
