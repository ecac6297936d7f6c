package com.galroto.ctf.ejb.team.domain;

import com.galroto.ctf.common.server.team.domain.TeamMembership;
import com.galroto.ctf.ejb.common.domain.Repository;
import com.galroto.ctf.server.team.jpa.JPATeamMembership;

import java.util.Date;
import java.util.List;

/**
 * Repository for team membership rows, keyed by integer team and user ids.
 */
public interface TeamMembershipRepository extends Repository {

    public JPATeamMembership create(int teamId, int userId, int membershipType, Date dateCreated);

    /**
     * Applies one new membership type to every listed user of the team.
     */
    public void update(int teamId, List<Integer> userIdsForMembersToBeChanged, int newMembershipType);

    public Iterable<TeamMembership> getTeamMembership(int teamId);

    public Iterable<TeamMembership> getTeamMembers(int teamId, boolean onlyActive);

    public Iterable<TeamMembership> getTeamMembersDetached(int teamId);
}
