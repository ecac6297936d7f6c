/*
 * Handles a request to make a given kanban board configuration the default. It first checks that
 * the caller may administer the project named by the request path, then asks the kanban board
 * service to set the default. Each expected failure becomes a status on the response rather than a
 * thrown exception. The request type is shared with board config fetching and is read here only
 * for its project path and board id.
 */
package com.galroto.ctf.saturn.client.apps.kanbanboard;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.KanbanboardSetDefaultException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.kanbanboard.service.KanbanboardService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class SetDefaultKanbanBoard implements
		Command<GetKanbanboardConfigRequest, SetDefaultKanbanBoardResponse> {

	@Inject
	private KanbanboardService kanbanboardService;
	@Inject
	private CoreService coreService;
	@Inject
	private AccessControlService accessControlService;
	
	@Override
	public Class<GetKanbanboardConfigRequest> getInputClass() {
		return GetKanbanboardConfigRequest.class;
	}

	@Override
	public SetDefaultKanbanBoardResponse execute(UserSessionKey sessionKey,
			UserDO currentUserData, GetKanbanboardConfigRequest request,
			Session session) {
		SetDefaultKanbanBoardResponse response = new SetDefaultKanbanBoardResponse();
		try {
			// Admin rights are checked without regard to the licence, which is tested separately
			// below.
			boolean hasProjectAdminPermision = accessControlService.hasGeneralPermissionIgnoringLicense(ProjectPath.fromMercury(request
					.getProjectPath()),ProjectType.CATEGORY_ADMIN.ADMIN, sessionKey);
			ProjectKey projectKey = coreService.getProjectKey(
					ProjectPath.fromMercury(request.getProjectPath()),
					sessionKey);
			ProjectDO projectDO = coreService.getProjectData(projectKey, sessionKey);
			// An expired licence, missing admin rights or a locked project each end the call with
			// NoPermission before anything is changed.
			if(accessControlService.hasLicenseExpired(sessionKey) || 
					!hasProjectAdminPermision || projectDO.getLocked()){
				response.setResponseType(SetDefaultKanbanBoardResponseType.NoPermission);
				return response;
			}
			
			// The session guid is passed with the board id, so the service knows which session is
			// asking.
			kanbanboardService.setDefaultKanbanboardConfig(request.getBoardConfigId(),
					sessionKey.getGuid());
			response.setResponseType(SetDefaultKanbanBoardResponseType.SetDefaultOk);

		} catch (NoSuchObjectException ignore) {
			// A NoSuchObjectException from any call in the try block becomes a generic Error; only
			// these three checked failures are caught, and unchecked exceptions pass through.
			response.setResponseType(SetDefaultKanbanBoardResponseType.Error);
		} catch (KanbanboardSetDefaultException kde) {
			response.setResponseType(SetDefaultKanbanBoardResponseType.SetDefaultNotOk);
		} catch (PermissionDeniedException ignore) {
			response.setResponseType(SetDefaultKanbanBoardResponseType.NoPermission); 
		 }
		 return response;
	}

}
