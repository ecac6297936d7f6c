/*
 * Creates a kanban board configuration for a project and reports the outcome as a response type
 * instead of throwing. The caller must hold project admin permission, the license must not have
 * expired, and the project must not be locked; otherwise NoPermission is returned before anything
 * is written. The submitted status map is applied to the status list and the board is created. The
 * new board is then recorded as the user's recently visited board for that project. Each known
 * service exception maps to its own response type.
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
import com.galroto.ctf.common.server.kanbanboard.domain.KanbanboardConfig;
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
public class CreateKanbanboardConfig implements Command<KanbanboardConfigDetails, CreateKanbanboardConfigResponse> {

  @Inject
  private KanbanboardService kanbanboardService;

  @Inject
  private CoreService coreService;

  @Inject
  private AccessControlService accessControlService;

  @Inject
  private UserVaultService userVaultService;
  @Override
  public Class<KanbanboardConfigDetails> getInputClass() {
    return KanbanboardConfigDetails.class;
  }

  @Override
  public CreateKanbanboardConfigResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
      KanbanboardConfigDetails input, Session session) {
    CreateKanbanboardConfigResponse response = new CreateKanbanboardConfigResponse();
    try {
      // Permission is checked with the license ignored, and the license is tested separately
      // below, so an expired license also ends as NoPermission.
      boolean hasProjectAdminPermision = this.accessControlService.hasGeneralPermissionIgnoringLicense(
          ProjectPath.fromMercury(input.getProjectPath()), ProjectType.CATEGORY_ADMIN.ADMIN, sessionKey);
      // The project key and data are loaded before the permission result is acted on; an unknown
      // project path raises NoSuchObjectException, which is reported as InvalidProject.
      ProjectKey projectKey = coreService.getProjectKey(ProjectPath.fromMercury(input.getProjectPath()), sessionKey);
      ProjectDO projectDO = coreService.getProjectData(projectKey, sessionKey);

      if (this.accessControlService.hasLicenseExpired(sessionKey) || !hasProjectAdminPermision
          || projectDO.getLocked()) {
        response.setResponseType(CreateKanbanboardConfigResponseType.NoPermission);
        return response;
      }

      List<KanbanStatusData> kanbanStatusDetails = input.getKanbanboardStatuses();
      Map<String, List<String>> statusMapList = input.getKanbanboardStatusMap();

      // The same status list is passed to the service right after this call, so whatever this call
      // sets on those status objects from the map is what the new board is created with.
      KanbanboardUtil.populateKanbanMappedStatuses(kanbanStatusDetails, statusMapList);

      KanbanboardConfig config = kanbanboardService.createKanbanboardConfig(projectKey.getGuid(), input.getName(),
          input.getSelectedBacklogTrackers(), kanbanStatusDetails, sessionKey.getGuid());
      // The board already exists at this point, so a permission failure while recording it as
      // recently visited is ignored and the result stays KanbanboardConfigCreatedOk.
      try {
        this.userVaultService.updateRecentlyVisited(UserVaultData.RECENTLY_VISITED_KANBAN_BOARD,
            String.valueOf(config.getSurrogateId()), projectKey.getGuid(), sessionKey.getGuid());
      } catch (PermissionDeniedException e) {
        // Do Nothing
      }
      response.setResponseType(CreateKanbanboardConfigResponseType.KanbanboardConfigCreatedOk);
    } catch (NoSuchObjectException e) {
      response.setResponseType(CreateKanbanboardConfigResponseType.InvalidProject);
    } catch (InvalidProjectException e) {
      response.setResponseType(CreateKanbanboardConfigResponseType.InvalidProject);
    } catch (InvalidTrackerException e) {
      response.setResponseType(CreateKanbanboardConfigResponseType.InvalidTracker);
    } catch (InvalidTrackerStatusException e) {
      response.setResponseType(CreateKanbanboardConfigResponseType.InvalidStatus);
    } catch (KanbanboardNotConfiguredException e) {
      response.setResponseType(CreateKanbanboardConfigResponseType.KanbanboardNotConfigured);
    } catch (InvalidKanbanStatusException e) {
      response.setResponseType(CreateKanbanboardConfigResponseType.InvalidKanbanStatusConfiguration);
    } catch (InvalidKanbanboardNameException e) {
    	// The duplicate case is told apart only by this exact exception message; any other
    	// message, including null, gives InvalidBoardName.
    	if("Duplicate name for kanban board".equals(e.getMessage())){
    		response.setResponseType(CreateKanbanboardConfigResponseType.DuplicateBoardName);
    	} else {
    		response.setResponseType(CreateKanbanboardConfigResponseType.InvalidBoardName);
    	}
    } catch (PermissionDeniedException e) {
      response.setResponseType(CreateKanbanboardConfigResponseType.NoPermission);
    }
    return response;
  }
}
