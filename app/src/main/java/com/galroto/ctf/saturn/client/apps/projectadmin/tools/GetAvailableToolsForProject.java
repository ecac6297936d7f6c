/*
 * Lists the enabled pluggable tools that a project admin with a valid license could still add to a
 * project. It first indexes the components already linked to the project by GUID and notes any
 * enabled "EventQ" link. It then walks the global component list and keeps each enabled component
 * whose GUID is not in that index. The results go into a name-to-id map on the response. Lookup
 * failures map to Error or PermissionDenied, and an unauthenticated caller gets null.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.ProjectAdmin;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.pluggable.LinkPluggableComponentList;
import com.jalvinex.sf.server.services.pluggable.LinkPluggableComponentRow;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentList;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Get available tools for the project
 * 
 */
@Dependent
public class GetAvailableToolsForProject implements Command<String, GetAvailableToolsForProjectResponse> {

	@Inject
	private PluggableService pluggableService;

	@Inject
	private CoreService coreService;

	@Inject
	private AccessControlService accessControlService;

	@Inject
	private ProjectAdmin mProjectAdmin;

	/**
	 * Prefixed to a component GUID to form the map value; the GUID "g42" becomes "IAF_g42".
	 */
	private static final String IAF_PREFIX = "IAF_";

	/**
	 * Constructor
	 */
	public GetAvailableToolsForProject() {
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
	 * @return GetAvailableToolsForProjectResponse
	 */
	@Override
	public GetAvailableToolsForProjectResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
			String folderPath, Session session) {
		if (currentUserData == null) {
			// user not authenticated
			return null;
		}

		GetAvailableToolsForProjectResponse response = new GetAvailableToolsForProjectResponse();
		// LinkedHashMap keeps the order of the global listing. If two components share a name, one
		// entry remains: it stays in the first one's position but holds the later one's id.
		Map<String, String> toolsMap = new LinkedHashMap<String, String>();
		// The keys are the GUIDs already linked to the project. Only key membership is checked;
		// the stored names are not read.
		Map<String, String> existingPluggableComponentMap = new HashMap<String, String>();

		// first, check whether user has project admin permission and a valid license

		if (mProjectAdmin.get(sessionKey, currentUserData, folderPath)
				&& accessControlService.isLicenseValid(sessionKey)) {
			ProjectKey projectKey;
			try {
				projectKey = coreService.getProjectKey(ProjectPath.fromMercury(folderPath), sessionKey);

				PluggableComponentList pluggableComponentsList = pluggableService.listPluggableComponents(sessionKey);
				// This overload takes the project key and returns only that project's links,
				// unlike the global call above. Both calls must succeed before any tool is listed.
				LinkPluggableComponentList existingListForProjects = pluggableService.listPluggableComponents(
						projectKey, sessionKey);
				LinkPluggableComponentRow existRow;

				for (Iterator<LinkPluggableComponentRow> existingIterator = existingListForProjects.iterator(); existingIterator
						.hasNext();) {
					existRow = existingIterator.next();
					existingPluggableComponentMap.put(existRow.getId().getGuid(), existRow.getName());

					// Any enabled "EventQ" link sets the flag and the base URL. If several match,
					// the last one's URL wins; if none match, the flag stays false.
					if ("EventQ".equals(existRow.getName()) && existRow.getEnabled()) {
						response.setOrcEnabled(true);
						response.setOrcBaseURL(existRow.getBaseurl());
					}
				}

				for (Iterator<PluggableComponentRow> pluggableComponentsIterator = pluggableComponentsList.iterator(); pluggableComponentsIterator
						.hasNext();) {
					PluggableComponentRow pluggableComponentRow = pluggableComponentsIterator.next();
					// Check whether tool is enabled or not
					if (pluggableComponentRow.getEnabled()) {

						// A component already linked to the project is skipped even when its link
						// is disabled, because the index holds every link whatever its state.
						if (!existingPluggableComponentMap.containsKey(pluggableComponentRow.getId().getGuid())) {
							toolsMap.put(pluggableComponentRow.getName(), IAF_PREFIX
									+ pluggableComponentRow.getId().getGuid());
						}
					}
				}
				response.setToolsMap(toolsMap);
				response.setResponseType(GetAvailableToolsForProjectResponseType.Success);
			} catch (NoSuchObjectException e) {
				response.setResponseType(GetAvailableToolsForProjectResponseType.Error);
			} catch (RBACPermissionDeniedException rp) {
				response.setResponseType(GetAvailableToolsForProjectResponseType.PermissionDenied);
			}

		} else {
			response.setResponseType(GetAvailableToolsForProjectResponseType.PermissionDenied);
		}
		return response;
	}
}
