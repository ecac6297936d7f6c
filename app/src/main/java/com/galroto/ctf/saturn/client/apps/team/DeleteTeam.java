/*
 * Deletes a team by id once the caller is confirmed as an admin of the team's project and that
 * project is unlocked. TeamService first loads the team to find its project. CoreService then
 * supplies the project data, and only after that is the delete issued. Every exception is caught
 * and turned into a DeleteTeamResponseType, so a returned response always carries a type.
 */
package com.galroto.ctf.saturn.client.apps.team;

import com.galroto.ctf.common.exceptions.DeleteTeamException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.ProjectAdmin;
import com.galroto.ctf.team.service.TeamService;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.apache.struts.action.ActionMessage;

@Dependent
public class DeleteTeam implements Command<String, DeleteTeamResponse> {

    @Inject
    private TeamService teamService;

    @Inject
    private ProjectAdmin mProjectAdmin;

    @Inject
    private CoreService coreService;

    /**
     * The command's input is just the team id string.
     */
    @Override
    public Class<String> getInputClass() {
        return String.class;
    }

    @Override
    public DeleteTeamResponse execute(UserSessionKey sessionKey, UserDO currentUserData, String teamId, Session session) {
        // No current user gives a null result instead of a response.
        if (currentUserData == null) {
            return null;
        }

        ProjectKey projectKey;
        ProjectPath projPath;
        ProjectDO projectDO;
        DeleteTeamResponse response = new DeleteTeamResponse();
        try {
            // The team must be read before deletion, both to find its project and to keep its
            // title for the success message.
            Team originalTeamData = teamService.getTeamData(teamId, sessionKey.getGuid());
            projectKey = new ProjectKey(originalTeamData.getProjectId());
            projectDO = coreService.getProjectData(projectKey, sessionKey);
            projPath = projectDO.getPath();

            // Unlike EditTeam, being the team owner is not enough here; only a project admin of an
            // unlocked project can delete.
            if (!projectDO.getLocked() && mProjectAdmin.get(sessionKey, currentUserData, projPath.getPathString())) {
                teamService.deleteTeam(teamId, sessionKey.getGuid());
                response.setMessageId(SessionMessages.storeSessionMessage(session, new ActionMessage("team_delete_message.success", originalTeamData.getTitle())));
                response.setResponseType(DeleteTeamResponseType.TeamDeletedOk);
            } else {
                response.setResponseType(DeleteTeamResponseType.PermissionDenied);
            }
        } catch (NoSuchObjectException e) {
            response.setResponseType(DeleteTeamResponseType.Error);
        } catch (DeleteTeamException e) {
            // A team with child teams is reported as ChildPresent by matching the exact exception
            // message; any other delete failure is Error.
            if (e.getMessage().equals("You can not perform delete operation due to team has child.")) {
                response.setResponseType(DeleteTeamResponseType.ChildPresent);
            } else {
                response.setResponseType(DeleteTeamResponseType.Error);
            }
        } catch (Exception e) {
            response.setResponseType(DeleteTeamResponseType.Error);
        }
        return response;
    }
}
