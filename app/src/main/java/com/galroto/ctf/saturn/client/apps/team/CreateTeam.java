/*
 * Creates a team inside a project for the logged-in user and reports the outcome as a
 * CreateTeamResponse. CoreService resolves the request's project path to a project key and project
 * data. The user must be a project admin and the project must be unlocked before TeamService
 * creates the team. The service exceptions caught here are mapped to CreateTeamResponseType values
 * instead of being rethrown, so callers branch on the response type.
 */
package com.galroto.ctf.saturn.client.apps.team;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.InvalidTeamException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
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
public class CreateTeam implements Command<CreateTeamRequest, CreateTeamResponse> {

    @Inject
    private TeamService teamService;

    @Inject
    private ProjectAdmin mProjectAdmin;

    @Inject
    private CoreService coreService;

    /**
     * Parent id used for top-level teams; a request with an empty parent id is given this value.
     */
    public static final String TEAM_ROOT = "team-root";

    private static final String BASE64_TOKEN = "base64,";
    private static final int MAX_SIZE = 2 * 1000 * 1000;

    @Override
    public Class<CreateTeamRequest> getInputClass() {
        return CreateTeamRequest.class;
    }

    @Override
    public CreateTeamResponse execute(UserSessionKey sessionKey, UserDO currentUserData, CreateTeamRequest teamRequestData, Session session) {
        // With no current user the command returns null rather than a response, so callers must
        // handle a null result.
        if (currentUserData == null) {
            return null;
        }
        CreateTeamResponse response = new CreateTeamResponse();
        ProjectKey projectKey;
        ProjectDO projectDO;
        String parentTeamId = null;

        try {
            // The resolved key is used for the lock check and, through its guid, as the owning
            // project of the new team.
            projectKey = coreService.getProjectKey(ProjectPath.fromMercury(teamRequestData.getProjectPath()), sessionKey);
            projectDO = coreService.getProjectData(projectKey, sessionKey);

            // Both conditions are required: a non-admin, or an admin of a locked project, gets
            // PermissionDenied and the team service is never called.
            if (mProjectAdmin.get(sessionKey, currentUserData, teamRequestData.getProjectPath()) && !projectDO.getLocked()) {

                parentTeamId = teamRequestData.getParentTeamId();
                // Example: a parent id of "" becomes TEAM_ROOT, while any other value such as "t1"
                // passes through unchanged.
                if (StringUtil.isEmpty(parentTeamId) || TEAM_ROOT.equals(parentTeamId)) {
                    parentTeamId = TEAM_ROOT;
                }
                // Owner and member user names go through as given; problems with them come back as
                // InvalidTeamException and are mapped below.
                Team createdTeam = teamService.create(teamRequestData.getName(), teamRequestData.getDescription(), projectKey.getGuid(), parentTeamId, teamRequestData.getTeamOwnerUserName(),
                        null, teamRequestData.getMemberUserNames(), sessionKey.getGuid());
                String teamId = createdTeam.getId();
                response.setTeamId(teamId);
                // The success text is stored in the session, and only the returned message id is
                // put in the response.
                response.setMessageId(SessionMessages.storeSessionMessage(session, new ActionMessage("team_message.success")));
                response.setResponseType(CreateTeamResponseType.TeamCreatedOk);
            } else {
                response.setResponseType(CreateTeamResponseType.PermissionDenied);
            }
        } catch (NoSuchObjectException exception) {
            // An unresolvable project gives InvalidProject whichever of the two exceptions is
            // thrown.
            response.setResponseType(CreateTeamResponseType.InvalidProject);
        } catch (InvalidProjectException exception) {
            response.setResponseType(CreateTeamResponseType.InvalidProject);
        } catch (InvalidTeamException e) {
            // The exact exception message text selects the response type, so these strings must
            // match the team service's messages character for character; any other message becomes
            // Error.
            switch (e.getMessage()) {
            case "Attempt to create empty team name: ":
                response.setResponseType(CreateTeamResponseType.InvalidTeamName);
                break;
            case "Team name should not be more than 64 characters":
                response.setResponseType(CreateTeamResponseType.InvalidTeamNameLength);
                break;
            case "Attempt to create a duplicate team.":
                response.setResponseType(CreateTeamResponseType.DuplicateTeamName);
                break;
            case "Invalid team member.":
                response.setResponseType(CreateTeamResponseType.InvalidTeamMember);
                break;
            default:
                response.setResponseType(CreateTeamResponseType.Error);
                break;
            }

        } catch (PermissionDeniedException e) {
            response.setResponseType(CreateTeamResponseType.PermissionDenied);
        }
        return response;
    }
}
