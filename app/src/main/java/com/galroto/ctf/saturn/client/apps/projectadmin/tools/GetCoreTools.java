/*
 * Reports which core tools a project's toolbar shows, plus the caller's license map, to users who
 * hold the project admin menu permission. It resolves the project's root folder, reads the
 * "ProjectToolbar" preference stored there, and copies each toolbar key into a matching flag on
 * the response. The status is Success, Error when an InvalidUsernameException occurs, or
 * PermissionDenied, and an unauthenticated caller gets null.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.ProjectAdminMenu;
import com.jalvinex.sf.server.services.core.ProjectToolbarPreference;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Get the available tools in core
 */
@Dependent
public class GetCoreTools implements Command<String, GetCoreToolsResponse> {

	@Inject
	private ProjectAdminMenu mProjectAdminMenu;

	@Inject
	private AccessControlService accessControlService;

	@Inject
	private CoreService coreService;

	/**
	 * Constructor
	 */
	public GetCoreTools() {
	}

	/**
	 * @see Command#getInputClass()
	 */
	@Override
	public Class<String> getInputClass() {
		return String.class;
	}

	/**
	 * @param sessionKey
	 * @param currentUserData
	 * @param folderPath
	 * @param session
	 * @return GetCoreToolsResponse
	 */
	@Override
	public GetCoreToolsResponse execute(UserSessionKey sessionKey, UserDO currentUserData, String folderPath,
			Session session) {
		if (currentUserData == null) {
			// user not authenticated
			return null;
		}

		GetCoreToolsResponse response = new GetCoreToolsResponse();

		// first, check whether user has project admin menu permission
		if (mProjectAdminMenu.get(sessionKey, currentUserData, folderPath)) {
			try {
				// The folder key comes from the path's root folder rather than from folderPath
				// itself.
				FolderKey projectRootFolderKey = coreService.getFolderKey(new ProjectPath(folderPath)
						.getRootFolderPath(), sessionKey);
				// A stored value of another type would make this cast throw ClassCastException,
				// which is not caught here.
				ProjectToolbarPreference toolPref = (ProjectToolbarPreference) coreService.getPreferenceValue(
						ProjectType.getType(), null, projectRootFolderKey, "ProjectToolbar", sessionKey);

				// Each key is read by its exact spelling: "SCM" and "FRS" are upper case, and the
				// rest are camel case.
				response.setTrackers(toolPref.get("trackers"));
				response.setDocuments(toolPref.get("documents"));
				response.setTasks(toolPref.get("tasks"));
				response.setSCM(toolPref.get("SCM"));
				response.setDiscussions(toolPref.get("discussions"));
				response.setReports(toolPref.get("reports"));
				response.setFRS(toolPref.get("FRS"));
				response.setWiki(toolPref.get("wiki"));
				response.setBuildAndTest(toolPref.get("buildAndTest"));
				response.setPackageManagement(toolPref.get("packageManagement"));
				// Success is set only after this map and every toolbar flag have been filled.
				Map<LicenseType, Boolean> licenseMap = accessControlService.getUserLicenseMap(sessionKey);
				response.setUserLicenseMap(licenseMap);
				response.setResponseType(GetCoreToolsResponseType.Success);
			} catch (InvalidUsernameException e) {
				response.setResponseType(GetCoreToolsResponseType.Error);
			}
		} else {
			response.setResponseType(GetCoreToolsResponseType.PermissionDenied);
		}
		return response;
	}
}
