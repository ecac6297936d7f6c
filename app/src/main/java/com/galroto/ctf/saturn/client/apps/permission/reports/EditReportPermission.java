/*
 * Works out, as a Boolean display flag, whether the current user may edit reports in the project
 * named by the path string. The method rejects a missing user or an invalid license. It then reads
 * the project's locked flag and the user's membership from the core service. It allows editing
 * only in an unlocked project for members, super users, or holders of the page folder CREATE_PAGE
 * operation.
 */
package com.galroto.ctf.saturn.client.apps.permission.reports;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.PageAppFolderType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class EditReportPermission implements DisplayComponent<Boolean, String> {

	@Inject
	CoreService coreService;

	@Inject
	private AccessControlService accessControlService;

	@Override
	public Class<String> getInputType() {
		return String.class;
	}

	@Override
	public Boolean get(UserSessionKey sessionKey, UserDO currentUser,
			String projectPathString) {
		// Disabling edit report permission for unregistered users
		if (currentUser == null) {
			return false;
		}
		// When the license is invalid, false is returned before any project lookup.
		if (!accessControlService.isLicenseValid(sessionKey)) {
			return false;
		}
		// Starts as true, so a NoSuchObjectException from the project lookup leaves the project
		// treated as locked.
		boolean locked = true;
		ProjectPath projectPath = ProjectPath.fromMercury(projectPathString);
		try {
			ProjectKey projectKey = coreService.getProjectKey(projectPath,
					sessionKey);
			ProjectDO currentProjectDO = coreService.getProjectData(projectKey,
					sessionKey);
			locked = currentProjectDO.getLocked();
		} catch (NoSuchObjectException e) {
		}

		boolean isProjectMember = false;
		// Fetched again for the membership check, since the earlier key is local to the try block.
		ProjectKey projectKey = coreService.getProjectKey(projectPath,
				sessionKey);
		try {
			// NoSuchObjectException or InvalidUsernameException is swallowed here, and the user is
			// treated as a non-member.
			isProjectMember = coreService.isProjectMember(projectKey,
					currentUser.getUsername(), sessionKey);
		} catch (NoSuchObjectException | InvalidUsernameException e) {
		}
		boolean isReportAdmin = accessControlService
				.hasGeneralPermissionIgnoringLicense(projectPath,
						PageAppFolderType.CATEGORY_CREATE.CREATE_PAGE,
						sessionKey);
		// A locked project always yields false. Otherwise, one of membership, super user status,
		// or CREATE_PAGE is enough.
		return (!locked && (isProjectMember || currentUser.getIsSuperUser() || isReportAdmin));
	}
}
