package com.jalvinex.sf.common.team;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.common.server.team.domain.TeamMembership;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.services.user.UserService;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.services.team.TeamDO;
import com.jalvinex.sf.server.services.team.TeamList;
import com.jalvinex.sf.server.services.team.TeamRow;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserType;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts the team domain objects of the team service into the data objects and list rows of the
 * older service layer.
 */
public class TeamDataConverter {

    /** Surrogate id of the owner of a team that has no owner. */
    private static final int NO_OWNER = 0;

    private TeamDataConverter() {
    }

    /**
     * Converts a team into its data object, with the owner and the members (those whose
     * membership is not deleted) as user keys and names, and the names of the users who created and
     * last changed the team.
     *
     * @param team the team, may be null
     * @return the data object, null for null
     */
    public static TeamDO convertToTeamDO(Team team) {
        if (team == null) {
            return null;
        }
        UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();

        TeamDO teamDO = new TeamDO();
        teamDO.setId(new TeamKey(team.getId()));
        teamDO.setVersion(team.getVersion());
        teamDO.setTitle(team.getTitle());
        teamDO.setDescription(team.getDescription());
        teamDO.setProjectId(team.getProjectId());
        teamDO.setParentTeamId(team.getParentTeamId());
        teamDO.setIsDeleted(team.getIsDeleted());
        teamDO.setCreatedDate(team.getDateCreated());
        teamDO.setCreatedBy(getUsername(userService, team.getCreatedById()));
        teamDO.setLastModifiedDate(team.getDateLastModified());
        teamDO.setLastModifiedBy(getUsername(userService, team.getLastModifiedById()));

        if (team.getTeamOwnerSurrogateId() != NO_OWNER) {
            try {
                User owner = userService.getUserDataBySurrogateId(team.getTeamOwnerSurrogateId(), new String[0]);
                teamDO.setTeamOwnerId(new UserKey(owner.getId()));
                teamDO.setTeamOwnerName(owner.getUsername());
            } catch (NoSuchObjectException e) {
                // the owner no longer exists: the team has no owner
            }
        }

        List<Integer> memberSurrogateIds = new ArrayList<Integer>();
        if (team.getTeamMembers() != null) {
            for (TeamMembership membership : team.getTeamMembers()) {
                if (!membership.getIsDeleted()) {
                    memberSurrogateIds.add(membership.getUserSurrogateId());
                }
            }
        }
        List<User> members = memberSurrogateIds.isEmpty() ? new ArrayList<User>()
                : userService.listUsersBasicDataBySurrogateIds(memberSurrogateIds, new String[0]);
        UserKey[] memberUserIds = new UserKey[members.size()];
        String[] memberUserNames = new String[members.size()];
        for (int i = 0; i < members.size(); i++) {
            memberUserIds[i] = new UserKey(members.get(i).getId());
            memberUserNames[i] = members.get(i).getUsername();
        }
        teamDO.setMemberUserIds(memberUserIds);
        teamDO.setMemberUserNames(memberUserNames);
        return teamDO;
    }

    /**
     * Converts teams into list rows (id, title, description, project, parent team and owner), in
     * the order given.
     *
     * @param teams the teams, may be null
     * @return the rows, empty for null
     */
    public static TeamList<TeamRow> convertToTeamList(Iterable<Team> teams) {
        TeamList<TeamRow> teamList = new TeamList<TeamRow>();
        if (teams == null) {
            return teamList;
        }
        for (Team team : teams) {
            TeamRow row = new TeamRow();
            row.setId(new TeamKey(team.getId()));
            row.setTitle(team.getTitle());
            row.setDescription(team.getDescription());
            row.setProjectId(team.getProjectId());
            row.setParentTeamId(team.getParentTeamId());
            row.setTeamOwnerId(team.getTeamOwnerSurrogateId() == NO_OWNER ? null
                    : UserType.getType().getPrefix() + team.getTeamOwnerSurrogateId());
            teamList.add(row);
        }
        return teamList;
    }

    /**
     * @return the name of the user with the id, null if there is no id or no such user
     */
    private static String getUsername(UserService userService, String userId) {
        if (userId == null) {
            return null;
        }
        try {
            return userService.getUsername(userId, new String[0]);
        } catch (NoSuchObjectException e) {
            return null;
        }
    }
}
