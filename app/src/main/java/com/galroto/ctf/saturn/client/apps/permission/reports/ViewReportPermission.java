/*
 * Grants report viewing to a user who is a project member, a super user, or holds page-creation
 * permission in the project. A null user is refused, and no license test is made here.
 */
package com.galroto.ctf.saturn.client.apps.permission.reports;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.permission.DisplayComponent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.PageAppFolderType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class ViewReportPermission implements DisplayComponent<Boolean, String> {
	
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
			String projectPathStr) {

		if (currentUser == null) {
			return false;
		}

		ProjectPath projectPath = ProjectPath.fromMercury(projectPathStr);
 
		boolean isProjectMember = false;
		// This call sits outside the try, so any exception it throws is not caught in this method.
		ProjectKey projectKey = coreService.getProjectKey(projectPath, sessionKey);

		try {
			isProjectMember = coreService.isProjectMember(projectKey,
					currentUser.getUsername(), sessionKey);
		} catch (NoSuchObjectException e) {
			isProjectMember = false;
		} catch (InvalidUsernameException e) {
			isProjectMember = false;
		}
		// Page-creation permission is read with the license-ignoring call.
		boolean isPageAdmin = accessControlService.hasGeneralPermissionIgnoringLicense(
				projectPath, PageAppFolderType.CATEGORY_CREATE.CREATE_PAGE,
				sessionKey);
		// Any one ground is enough. For example, a super user who is not a member still gets true.
		boolean hasPermission = isProjectMember || currentUser.getIsSuperUser()
				|| isPageAdmin;
		return hasPermission;

	}

}
