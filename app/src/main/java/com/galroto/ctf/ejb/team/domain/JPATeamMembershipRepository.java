/*
 * Manages team membership rows as JPATeamMembership entities: create builds one row with its audit
 * fields, update reconciles a team's stored rows against a wanted list of user surrogate ids, and
 * the getters run named queries keyed by user or by team. Removal is a soft delete through the
 * isDeleted flag, so update reads rows with deleted ones included and can reactivate an existing
 * row instead of adding a second one for the same user.
 */
package com.galroto.ctf.ejb.team.domain;

import com.galroto.ctf.base.util.IterableAdapter;
import com.galroto.ctf.common.server.team.domain.TeamMembership;
import com.galroto.ctf.ejb.common.domain.JPARepository;
import com.galroto.ctf.server.team.jpa.JPATeamMembership;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.persistence.TypedQuery;

/**
 * JPA Implementation of the {@code TeamMembershipRepository} interface.
 */
@Dependent
public class JPATeamMembershipRepository extends JPARepository implements TeamMembershipRepository {

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public JPATeamMembership create(int memberSurrogateId, int currentUserSurrogateId, int teamSurrogateId,
            Date currentDate) {
        // The creator and the last modifier are the same user, and both dates take the same value,
        // so a new row starts with equal created and modified stamps.
        final JPATeamMembership teamMember = new JPATeamMembership();

        // A null date falls back to the current time; update passes one shared date, so every row
        // it touches in one call carries the same stamp.
        if (currentDate == null){
            currentDate = new Date();
        }
        teamMember.setUserSurrogateId(memberSurrogateId);

        teamMember.setDateCreated(currentDate);
        teamMember.setCreatedBySurrogateId(currentUserSurrogateId);
        teamMember.setDateLastModified(currentDate);
        teamMember.setLastModifiedBySurrogateId(currentUserSurrogateId);
        teamMember.setIsDeleted(false);
        teamMember.setTeamSurrogateId(teamSurrogateId);

        this.newJPAObject(teamMember);
        return teamMember;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void update(int teamSurrogateId, List<Integer> newMemberSurrogateIds, int currentUserSurrogateId) {
        // Worked example: stored rows for users 1 (deleted), 2 and 3, wanted list [1, 2, 4]; user
        // 1 is reactivated, 2 is left unchanged, 3 is soft deleted and 4 gets a new row.
        final Date currentDate = new Date();
        final List<Integer> currentMemberIds = new ArrayList<Integer>();

        // Deleted rows must be read here, otherwise a returning user would be missed by this loop
        // and the create step below would add a new row beside the old one.
        final Iterable<? extends TeamMembership> currentTeamMembers = this.getTeamMembers(teamSurrogateId, true);
        for (final Iterator<? extends TeamMembership> memberItr = currentTeamMembers.iterator(); memberItr.hasNext();) {
            final JPATeamMembership member = (JPATeamMembership) memberItr.next();
            currentMemberIds.add(member.getUserSurrogateId());
            if (newMemberSurrogateIds.contains(member.getUserSurrogateId()) && member.getIsDeleted()) {
                // Re-activate a previously deleted member
                this.updateTeamMember(member, currentUserSurrogateId, currentDate, false);
                // Reactivation also resets the creation date, so a returning member looks newly
                // added.
                member.setDateCreated(currentDate);
            } else if (!newMemberSurrogateIds.contains(member.getUserSurrogateId())) {
                // A row missing from the wanted list is marked deleted even if it already was,
                // which refreshes its last-modified user and date.
                this.updateTeamMember(member, currentUserSurrogateId, currentDate, true);
            }
        }

        // Iterate over the ones left over in newMemberSurrogateIds
        newMemberSurrogateIds.removeAll(currentMemberIds);
        // The removeAll just before strips every stored user id, deleted or not, from the caller's
        // list, so that list must be modifiable and here holds only users with no row yet.
        for (final int newMemberSurrogateId : newMemberSurrogateIds) {
            this.create(newMemberSurrogateId, currentUserSurrogateId, teamSurrogateId, currentDate);
        }
    }

    /**
     * Update the delete and last modified fields of the given {@code TeamMember}.
     */
    private void updateTeamMember(JPATeamMembership member, int currentUserSurrogateId, Date date, boolean status) {
        member.setIsDeleted(status);
        member.setDateLastModified(date);
        member.setLastModifiedBySurrogateId(currentUserSurrogateId);
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public Iterable<TeamMembership> getTeamMembership(int teamMemberSurrogateId) {
        final TypedQuery<JPATeamMembership> query =
                this.getEntityManager().createNamedQuery("findTeamMembership", JPATeamMembership.class);
        query.setParameter("userSurrogateId", teamMemberSurrogateId);

        return new IterableAdapter<TeamMembership>(query.getResultList());
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public Iterable<TeamMembership> getTeamMembers(int teamSurrogateId, boolean includeDeletedMembers) {
        TypedQuery<JPATeamMembership> query = null;

        if (includeDeletedMembers) {
            query = this.getEntityManager().createNamedQuery("findAllTeamMembers", JPATeamMembership.class);
        } else {
            query = this.getEntityManager().createNamedQuery("findActiveTeamMembers", JPATeamMembership.class);
            // Only this branch binds isDeleted, to false; the other named query gets just the team
            // id.
            query.setParameter("isDeleted", false);
        }

        query.setParameter("teamSurrogateId", teamSurrogateId);

        return new IterableAdapter<TeamMembership>(query.getResultList());
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public Iterable<TeamMembership> getTeamMembersDetached(int teamSurrogateId) {
        final Iterable<TeamMembership> teamMembers = this.getTeamMembers(teamSurrogateId, false);
        if (teamMembers != null) {
            for (final Iterator<TeamMembership> memberItr = teamMembers.iterator(); memberItr.hasNext();) {
                final JPATeamMembership member = (JPATeamMembership) memberItr.next();
                // Each active membership is detached from the persistence context, so later edits
                // to the returned objects are no longer tracked by it.
                this.detachJPAObject(member);
            }
        }

        return teamMembers;
    }
}
