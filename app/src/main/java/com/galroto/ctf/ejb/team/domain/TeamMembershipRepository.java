/*
 * Declares the persistence operations for team memberships. It covers creating a single membership
 * row, replacing a team's whole member set on behalf of the acting user, and reading a team's
 * memberships, optionally filtered to active members or returned detached.
 */
package com.galroto.ctf.ejb.team.domain;

import com.galroto.ctf.common.server.team.domain.TeamMembership;
import com.galroto.ctf.ejb.common.domain.Repository;
import com.galroto.ctf.server.team.jpa.JPATeamMembership;

import java.util.Date;
import java.util.List;

public interface TeamMembershipRepository extends Repository {

    public JPATeamMembership create(int memberSurrogateId, int currentUserSurrogateId, int teamSurrogateId, Date currentDate);

    /**
     * Makes the listed users the members of the team, as changed by the current user.
     */
    public void update(int teamSurrogateId, List<Integer> newMemberSurrogateIds, int currentUserSurrogateId);

    public Iterable<TeamMembership> getTeamMembership(int teamId);

    public Iterable<TeamMembership> getTeamMembers(int teamId, boolean onlyActive);

    public Iterable<TeamMembership> getTeamMembersDetached(int teamId);
}
