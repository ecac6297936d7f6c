/*
 * Deletes a kanban board after checking admin permission, license expiry and the project lock, and
 * returns the outcome as a response type. After deletion, if the deleted board was the user's last
 * visited board in the project, the project's default board is recorded as the recently visited
 * one instead. Failures in that follow-up step are swallowed, so a completed deletion still
 * reports DeleteOk.
 */
package com.galroto.ctf.saturn.client.apps.kanbanboard;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.DeleteKanbanboardException;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.KanbanboardNotConfiguredException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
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

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Delete Kanbanboard
 */
@Dependent
public class DeleteKanbanboard implements Command<GetKanbanboardConfigRequest, DeleteKanbanboardResponse> {

  @Inject
  private KanbanboardService kanbanboardService;

  @Inject
  private CoreService coreService;

  @Inject
  private AccessControlService accessControlService;

  @Inject
  private UserVaultService userVaultService;

  @Override
  public Class<GetKanbanboardConfigRequest> getInputClass() {
    return GetKanbanboardConfigRequest.class;
  }

  @Override
  public DeleteKanbanboardResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
      GetKanbanboardConfigRequest input, Session session) {
    DeleteKanbanboardResponse response = new DeleteKanbanboardResponse();
    try {
      boolean hasProjectAdminPermision = this.accessControlService.hasGeneralPermissionIgnoringLicense(
          ProjectPath.fromMercury(input.getProjectPath()), ProjectType.CATEGORY_ADMIN.ADMIN, sessionKey);
      ProjectKey projectKey = coreService.getProjectKey(ProjectPath.fromMercury(input.getProjectPath()), sessionKey);
      ProjectDO projectDO = coreService.getProjectData(projectKey, sessionKey);
      if (this.accessControlService.hasLicenseExpired(sessionKey) || !hasProjectAdminPermision
          || projectDO.getLocked()) {
        response.setResponseType(DeleteKanbanboardResponseType.NoPermission);
        return response;
      }
      // Deletion runs before the default board lookup. A KanbanboardNotConfiguredException from
      // here reaches the outer catch as DeleteBoardNotPresent, and a DeleteKanbanboardException
      // becomes DeleteDefault.
      kanbanboardService.deleteKanbanboard(input.getBoardConfigId(), sessionKey.getGuid());
      try {
        KanbanboardConfig kanbanConfig = kanbanboardService.getDefaultKAnbanboardConfig(projectKey.getGuid(),
            sessionKey.getGuid());
        // The last visited board id is stored as a string. If it is null or not a number,
        // Integer.parseInt throws NumberFormatException, the inner catch swallows it, and the
        // vault is left unchanged.
        String boardId = userVaultService.getLastVisited(UserVaultData.RECENTLY_VISITED_KANBAN_BOARD,
            projectKey.getGuid(), sessionKey.getGuid());
        // For example, deleting board 7 while the last visited id is "7" replaces it with the
        // default board's id; if it is "3", nothing changes.
        if (input.getBoardConfigId() == Integer.parseInt(boardId)) {
          this.userVaultService.updateRecentlyVisited(UserVaultData.RECENTLY_VISITED_KANBAN_BOARD,
              String.valueOf(kanbanConfig.getSurrogateId()), projectKey.getGuid(), sessionKey.getGuid());
        }
      } catch (PermissionDeniedException | InvalidProjectException | KanbanboardNotConfiguredException
          | NumberFormatException e) {
        // Do Nothing
      }
      response.setResponseType(DeleteKanbanboardResponseType.DeleteOk);
    } catch (NoSuchObjectException e) {
      response.setResponseType(DeleteKanbanboardResponseType.Error);
    } catch (KanbanboardNotConfiguredException e) {
      response.setResponseType(DeleteKanbanboardResponseType.DeleteBoardNotPresent);
    } catch (DeleteKanbanboardException e) {
      response.setResponseType(DeleteKanbanboardResponseType.DeleteDefault);
    } catch (PermissionDeniedException e) {
      response.setResponseType(DeleteKanbanboardResponseType.NoPermission);
    }
    return response;
  }
}
