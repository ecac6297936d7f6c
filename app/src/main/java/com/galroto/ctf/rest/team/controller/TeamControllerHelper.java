package com.galroto.ctf.rest.team.controller;

import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.common.server.user.domain.User;
import com.jalvinex.sf.common.team.TeamDataConverter;
import com.jalvinex.sf.common.user.UserDataConverter;
import com.jalvinex.sf.server.services.team.TeamDO;
import com.jalvinex.sf.server.services.team.TeamList;
import com.jalvinex.sf.server.services.team.TeamRow;
import com.jalvinex.sf.server.services.user.UserList;

/**
 * Team controller helper class.
 *
 */
public class TeamControllerHelper {

    /**
     * Convert team to TeamDO.
     *
     * @param team team
     * @return TeamDO
     */
    public TeamDO convertToTeamDO(Team team) {
        // Delegates to the static converter. Controllers hold this as an injected instance, so
        // every conversion goes through this one object.
        return TeamDataConverter.convertToTeamDO(team);
    }

    /**
     * Converts to user list.
     *
     * @param users users
     * @return userlist
     */
    public UserList convertToUserList(Iterable<User> users) {
        return UserDataConverter.convertToUserList(users);
    }

    /**
     * Converts to team list.
     *
     * @param teams teams
     * @return team list
     */
    public TeamList<TeamRow> convertToTeamList(Iterable<Team> teams) {
        // Converts every team it is given; callers page the result afterwards.
        return TeamDataConverter.convertToTeamList(teams);
    }
}
