/*
 * Reads a team's title, description and version by id through TeamService and returns them in a
 * GetTeamDataResponse. A missing team and a permission failure both give InvalidTeamException as
 * the response type, so callers cannot tell them apart, and other exceptions propagate. The
 * version returned here is the one EditTeam expects back in its request.
 */
package com.galroto.ctf.saturn.client.apps.team;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.team.service.TeamService;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetTeamData implements Command<GetTeamDataRequest, GetTeamDataResponse> {

    @Inject
    private TeamService teamService;

    @Override
    public Class<GetTeamDataRequest> getInputClass() {
        return GetTeamDataRequest.class;
    }

    @Override
    public GetTeamDataResponse execute(UserSessionKey sessionKey, UserDO currentUserData, GetTeamDataRequest teamRequestData, Session session) {
        GetTeamDataResponse response = new GetTeamDataResponse();
        String teamId = teamRequestData.getTeamId();
        Team teamData = null;

        try {
            teamData = teamService.getTeamData(teamId, sessionKey.getGuid());
            response.setName(teamData.getTitle());
            response.setDescription(teamData.getDescription());
            response.setVersion(teamData.getVersion());
            response.setResponseType(GetTeamDataResponseType.Success);
        } catch (NoSuchObjectException | PermissionDeniedException e) {
            // Name, description and version stay unset on this path, so only the response type is
            // meaningful.
            response.setResponseType(GetTeamDataResponseType.InvalidTeamException);
        }
        return response;
    }
}
