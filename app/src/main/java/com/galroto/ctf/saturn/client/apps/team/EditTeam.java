/*
 * Updates a team's title, description, owner and members for the team owner or a project admin,
 * provided the team's project is unlocked. It reads the current team to find its project and
 * owner, checks the lock and the permission, then passes the request's values and version to
 * TeamService.setTeamData. Every exception is caught and mapped to an EditTeamResponseType. A
 * missing team, a stale version and the known validation messages each get their own type, so
 * callers branch on the type.
 */
package com.galroto.ctf.saturn.client.apps.team;

import com.galroto.ctf.common.exceptions.InvalidTeamException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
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

import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.apache.struts.action.ActionMessage;

@Dependent
public class EditTeam implements Command<EditTeamRequest, EditTeamResponse> {

    @Inject
    private TeamService teamService;

    @Inject
    private ProjectAdmin mProjectAdmin;

    @Inject
    private CoreService coreService;
    
    private static final String BASE64_TOKEN = "base64,";
    private static final int MAX_SIZE = 2 * 1000 * 1000;

    @Override
    public Class<EditTeamRequest> getInputClass() {
        return EditTeamRequest.class;
    }

    @Override
    public EditTeamResponse execute(UserSessionKey sessionKey, UserDO currentUserData, EditTeamRequest teamRequestData, Session session) {
        // A null current user yields a null result instead of a response.
        if (currentUserData == null) {
            return null;
        }
        EditTeamResponse response = new EditTeamResponse();
        ProjectKey projectKey;
        ProjectPath projPath;
        ProjectDO projectDO;
        String teamId = teamRequestData.getTeamId();
        String teamTitle = null;
        String teamDescription = null;
        String teamOwnerUserName = null;
        List<String> memberUserNames = null;
        try {
            // The stored team supplies the project id and owner surrogate id for the permission
            // check; a NoSuchObjectException from here or from the project lookup gives
            // InvalidTeam.
            Team originalTeamData = teamService.getTeamData(teamId, sessionKey.getGuid());
            projectKey = new ProjectKey(originalTeamData.getProjectId());
            projectDO = coreService.getProjectData(projectKey, sessionKey);
            projPath = projectDO.getPath();

            // The project lock is checked first and blocks everyone; after that, being the stored
            // team owner (same surrogate id) or a project admin is enough, and short-circuiting
            // skips the admin lookup when the user is the owner.
            if (!projectDO.getLocked() && (currentUserData.getUserSurrogateId() == originalTeamData.getTeamOwnerSurrogateId() || mProjectAdmin.get(sessionKey, currentUserData, projPath.getPathString()))) {
                teamTitle = teamRequestData.getName();
                teamDescription = teamRequestData.getDescription();
                teamOwnerUserName = teamRequestData.getTeamOwnerUserName();
                memberUserNames = teamRequestData.getMemberUserNames();
                // The client's version goes to the service with the changes; a
                // VersionMismatchException is reported as VersionMismatch, so clients should send
                // the version they last read, as returned by GetTeamData.
                int version = teamRequestData.getVersion();

                // Title, description, owner and members are passed as given, including any nulls
                // from the request; the null argument fills a slot the request has no field for.
                teamService.setTeamData(teamId, teamTitle, teamDescription, teamOwnerUserName, null, memberUserNames, version, sessionKey.getGuid());
                response.setMessageId(SessionMessages.storeSessionMessage(session, new ActionMessage("team_update_message.success")));
                response.setResponseType(EditTeamResponseType.TeamUpdatedOk);
            } else {
                response.setResponseType(EditTeamResponseType.PermissionDenied);
            }
        } catch (NoSuchObjectException e) {
            response.setResponseType(EditTeamResponseType.InvalidTeam);
        } catch (VersionMismatchException e) {
            response.setResponseType(EditTeamResponseType.VersionMismatch);
        } catch (InvalidTeamException e) {
            // Same mapping of exact message text to type as in CreateTeam; messages that don't
            // match fall through to Error.
            switch (e.getMessage()) {
            case "Attempt to create empty team name: ":
                response.setResponseType(EditTeamResponseType.InvalidTeamName);
                break;
            case "Team name should not be more than 64 characters":
                response.setResponseType(EditTeamResponseType.InvalidTeamNameLength);
                break;
            case "Invalid team member.":
                response.setResponseType(EditTeamResponseType.InvalidTeamMember);
                break;
            case "Attempt to create a duplicate team.":
                response.setResponseType(EditTeamResponseType.DuplicateTeamName);
                break;
            default:
                response.setResponseType(EditTeamResponseType.Error);
                break;
            }
        } catch (Exception e) {
            response.setResponseType(EditTeamResponseType.Error);
        }
        return response;
    }
}
