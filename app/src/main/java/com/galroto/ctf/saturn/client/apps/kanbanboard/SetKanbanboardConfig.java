/*
 * Saves a kanban board's configuration from a KanbanboardConfigDetails request. The change is
 * allowed only with project admin rights, a valid licence and an unlocked project. It copies each
 * status's tracker status list out of the request map into the status objects, then passes the
 * board id, name, backlog trackers and statuses to the kanban board service. After a save it
 * records the board as recently visited for the session, and each expected exception becomes its
 * own response status.
 */
package com.galroto.ctf.saturn.client.apps.kanbanboard;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.InvalidKanbanStatusException;
import com.galroto.ctf.common.exceptions.InvalidKanbanboardNameException;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.InvalidTrackerException;
import com.galroto.ctf.common.exceptions.InvalidTrackerStatusException;
import com.galroto.ctf.common.exceptions.KanbanboardNotConfiguredException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.kanbanboard.KanbanStatusData;
import com.galroto.ctf.common.server.uservault.domain.UserVaultData;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.kanbanboard.service.KanbanboardService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.uservault.service.UserVaultService;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class SetKanbanboardConfig implements
		Command<KanbanboardConfigDetails, SetKanbanboardConfigResponse> {
	@Inject
	private KanbanboardService kanbanboardService;
	@Inject
	private AccessControlService accessControlService;
	@Inject
	private CoreService coreService;
	@Inject
	UserVaultService userVaultService;

	@Override
	public Class<KanbanboardConfigDetails> getInputClass() {
		return KanbanboardConfigDetails.class;
	}

	@Override
	public SetKanbanboardConfigResponse execute(
			UserSessionKey sessionKey, UserDO currentUserData,
			KanbanboardConfigDetails request, Session session) {
		SetKanbanboardConfigResponse response = new SetKanbanboardConfigResponse();
		
		try {
			// The permission check and the project lookups run before the gate below, so
			// exceptions from them are mapped by the catch blocks.
			boolean hasProjectAdminPermision = accessControlService.hasGeneralPermissionIgnoringLicense(ProjectPath.fromMercury(request
					.getProjectPath()),ProjectType.CATEGORY_ADMIN.ADMIN, sessionKey);
			ProjectKey projectKey = coreService.getProjectKey(
					ProjectPath.fromMercury(request.getProjectPath()),
					sessionKey);
			ProjectDO projectDO = coreService.getProjectData(projectKey, sessionKey);
			// An expired licence, missing admin rights or a locked project returns NoPermission
			// before anything is written.
			if(accessControlService.hasLicenseExpired(sessionKey) || 
					!hasProjectAdminPermision || projectDO.getLocked()){
				response.setResponseType(SetKanbanboardConfigResponseType.NoPermission);
				return response;
			}
			
			List<KanbanStatusData> kanbanStatusDetails = request.getKanbanboardStatuses();
			Map<String,List<String>> statusMapList = request.getKanbanboardStatusMap();
			// This updates the request's status objects in place so they carry their tracker
			// statuses into the service call. For example, a status named In Progress with the map
			// entry In Progress -> [s1, s2] gets [s1, s2]. If either the list or the map is null,
			// nothing is set.
			KanbanboardUtil.populateKanbanMappedStatuses(kanbanStatusDetails, statusMapList);
			
			kanbanboardService.setKanbanboardConfig(request.getBoardConfigId(),request.getName(),
					request.getSelectedBacklogTrackers(),kanbanStatusDetails,sessionKey.getGuid());
			try {
				// The int board id becomes its decimal string, so 42 gives "42".
				userVaultService.updateRecentlyVisited(
						UserVaultData.RECENTLY_VISITED_KANBAN_BOARD, String.valueOf(request.getBoardConfigId()),
						projectKey.getGuid(), new String[] { sessionKey.getGuid() });
			} catch (PermissionDeniedException e) {
				// recording the recent visit is best effort only
			}
			response.setResponseType(SetKanbanboardConfigResponseType.KanbanboardConfigUpdatedOk);
			
		}
		catch (NoSuchObjectException nse) {
			// Raised by any call in the try block, not only by the board save.
			response.setResponseType(SetKanbanboardConfigResponseType.KanbanboardNotPresent);
		} catch (InvalidProjectException ipe) {
			response.setResponseType(SetKanbanboardConfigResponseType.InvalidProject);
		} catch (InvalidTrackerException ite) {
			response.setResponseType(SetKanbanboardConfigResponseType.InvalidTracker);
		} catch (InvalidTrackerStatusException itse) {
			response.setResponseType(SetKanbanboardConfigResponseType.InvalidStatus);
		}catch (KanbanboardNotConfiguredException knce) {
			response.setResponseType(SetKanbanboardConfigResponseType.KanbanboardNotConfigured);
		}catch(InvalidKanbanStatusException iks){
			response.setResponseType(SetKanbanboardConfigResponseType.InvalidStatus);
    	}catch(InvalidKanbanboardNameException ikn){
    		// A duplicate is told apart from other bad names only by an exact match on the
    		// exception message, so changing that text turns duplicates into InvalidBoardName.
    		if("Duplicate name for kanban board".equals(ikn.getMessage())){
        		response.setResponseType(SetKanbanboardConfigResponseType.DuplicateBoardName);
        	}else{
        		response.setResponseType(SetKanbanboardConfigResponseType.InvalidBoardName);
        	}
    	} catch (PermissionDeniedException ignore) {
			response.setResponseType(SetKanbanboardConfigResponseType.NoPermission);
		}
		// Unless an unchecked exception escapes, exactly one status has been set by this point.
		return response;
	}

}
