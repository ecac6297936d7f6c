/*
 * Stores and looks up teams as JPATeam entities through the inherited entity manager. Teams form a
 * tree within a project through a parent team id, and removal is a soft delete that sets
 * isDeleted, so several lookups choose between a named query that covers deleted teams and one
 * that does not. setTeam and deleteTeam change only the passed object, with no persist or merge
 * call here. The three summary methods switch to a Hibernate session because they map query rows
 * onto plain data classes rather than entities.
 */
package com.galroto.ctf.ejb.team.domain;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.util.IterableAdapter;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.ejb.common.domain.JPARepository;
import com.galroto.ctf.server.jpa.transform.team.ChildTeamsEffortSummaryData;
import com.galroto.ctf.server.jpa.transform.team.ChildTeamsPriorityCountSummaryData;
import com.galroto.ctf.server.jpa.transform.team.ChildTeamsStatusClassCountSummaryData;
import com.galroto.ctf.server.team.jpa.JPATeam;

import java.util.Date;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;

/**
 * JPA Implementation of the {@code TeamRepository} interface.
 */
@Dependent
public class JPATeamRepository extends JPARepository implements TeamRepository {

    private static final Logger smLogger = Logger.getLogger(JPATeamRepository.class);

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public Team create(String title, String description, String projectId, String parentTeamId, String currentUserId,
            int teamOwnerSurrogateId, String profileFileId) {
        // Creator and last modifier both start as the current user, and both dates share the one
        // timestamp taken here.
        final JPATeam team = new JPATeam();
        final Date date = new Date();

        team.setTitle(title);

        team.setDescription(description);
        team.setProjectId(projectId);
        team.setParentTeamId(parentTeamId);
        team.setCreatedById(currentUserId);
        team.setLastModifiedById(currentUserId);
        team.setTeamOwnerSurrogateId(teamOwnerSurrogateId);
        team.setProfileFileId(profileFileId);
        team.setIsDeleted(false);
        team.setDateCreated(date);
        team.setDateLastModified(date);
        team.setVersion(99);

        this.newJPAObject(team);
        return team;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public Iterable<Team> findTeamsForProject(String projectId, boolean includeDeletedTeams) {
        TypedQuery<JPATeam> query = null;

        // A true flag selects the query whose name covers deleted teams; either query is bound
        // only to the project id.
        if (includeDeletedTeams) {
            query = this.getEntityManager().createNamedQuery("findAllTeamsForProject", JPATeam.class);
        } else {
            query = this.getEntityManager().createNamedQuery("findTeamsForProject", JPATeam.class);
        }

        query.setParameter("projectId", projectId);

        return new IterableAdapter<Team>(query.getResultList());
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public Iterable<Team> findAllTeams(boolean includeDeletedTeams) {
        TypedQuery<JPATeam> query = null;

        if (includeDeletedTeams) {
            query = this.getEntityManager().createNamedQuery("findAllTeams", JPATeam.class);
        } else {
            query = this.getEntityManager().createNamedQuery("findTeams", JPATeam.class);
        }

        return new IterableAdapter<Team>(query.getResultList());
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public Team findTeamById(String teamId, boolean includeDeletedTeams) {
        TypedQuery<JPATeam> query = null;

        // The flag only picks the named query; both take the team id and are read as returning at
        // most one row.
        if (includeDeletedTeams) {
            query = this.getEntityManager().createNamedQuery("findTeamByIdIncludeDeletedTeams", JPATeam.class);
        } else {
            query = this.getEntityManager().createNamedQuery("findTeamById", JPATeam.class);
        }

        query.setParameter("teamId", teamId);
        try {
            // No row yields null after a warning; more than one row makes getSingleResult throw
            // NonUniqueResultException, which is not caught here.
            return query.getSingleResult();
        } catch (NoResultException e) {
            smLogger.warn("No matching team found for teamId:" + teamId);
            return null;
        }

    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public Team findTeamByIdDetached(String teamId) {
        // Only the lookup without deleted teams is used, so a deleted team yields null, which is
        // returned without detaching.
        final Team teamData = this.findTeamById(teamId, false);
        if (teamData != null) {
            // Once detached, later edits to the returned team are no longer tracked by the entity
            // manager and are not flushed with the transaction.
            this.getEntityManager().detach(teamData);
        }
        return teamData;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void setTeam(Team team, String title, String description, String currentUserId, int teamOwnerSurrogateId,
            String profileFileId) {

        // The team is changed in place and reaches the database only if it is a managed entity
        // when the surrounding transaction flushes; project and parent team are left as they are,
        // so this cannot move a team in the tree.
        final Date date = new Date();

        team.setTitle(title);

        team.setDescription(description);
        team.setTeamOwnerSurrogateId(teamOwnerSurrogateId);
        team.setProfileFileId(profileFileId);
        team.setLastModifiedById(currentUserId);
        team.setDateLastModified(date);
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void deleteTeam(Team team, String currentUserId) {
        final Date date = new Date();
        // Soft delete: the row is kept and only flagged, with the modifier and date refreshed like
        // any other edit.
        team.setIsDeleted(true);
        team.setLastModifiedById(currentUserId);
        team.setDateLastModified(date);
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public boolean hasChild(String teamId) {

        // The named query yields a count, read as a boolean: for example 0 gives false and 3 gives
        // true, and an empty result is also read as false.
        final TypedQuery<Number> query = this.getEntityManager().createNamedQuery("hasChild", Number.class);

        query.setParameter("teamId", teamId);
        try {
            final Number countResult = query.getSingleResult();
            return countResult.intValue() > 0;
        } catch (NoResultException e) {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public boolean isChildTeamByNameExists(String projectId, String parentTeamId, String title) {

        // Same count rule as hasChild, with three bound parameters: project, parent team and
        // title.
        final TypedQuery<Number> query = this.getEntityManager().createNamedQuery("isChildTeamByNameExists",
                Number.class);

        query.setParameter("parentTeamId", parentTeamId);
        query.setParameter("projectId", projectId);
        query.setParameter("title", title);

        try {
            final Number countResult = query.getSingleResult();
            return countResult.intValue() > 0;
        } catch (NoResultException e) {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public Iterable<Team> findChildTeams(String projectId, String parentTeamId) {

        TypedQuery<JPATeam> query = null;

        query = this.getEntityManager().createNamedQuery("findChildTeams", JPATeam.class);

        query.setParameter("projectId", projectId);
        query.setParameter("parentTeamId", parentTeamId);

        return new IterableAdapter<Team>(query.getResultList());
    }
    
    @Override
    public List<ChildTeamsPriorityCountSummaryData> getChildTeamsPriorityCountSummaryData(String projectId,
        String parentTeamId) {

      // Unwrapping the entity manager gives the Hibernate session, whose query API offers
      // setResultTransformer.
      final Session hibernateSession = this.getEntityManager().unwrap(Session.class);

      final Query query = hibernateSession.getNamedQuery("getChildTeamsPriorityCountSummaryData");
      query.setParameter("projectId", projectId);
      query.setParameter("parentTeamId", parentTeamId);

      // aliasToBean creates one ChildTeamsPriorityCountSummaryData per row and sets each property
      // from the column alias of the same name, so the aliases in the named query must match the
      // class's property names.
      query.setResultTransformer(Transformers.aliasToBean(ChildTeamsPriorityCountSummaryData.class));

      // Query.list returns a raw List, so the typed return relies on the transformer having
      // produced only this class.
      return query.list();

    }

    @Override
    public List<ChildTeamsStatusClassCountSummaryData> getChildTeamsStatusClassCountSummaryData(String projectId,
        String parentTeamId) {

      // Same steps as the priority summary, with another named query and result class.
      final Session hibernateSession = this.getEntityManager().unwrap(Session.class);

      final Query query = hibernateSession.getNamedQuery("getChildTeamsStatusClassCountSummaryData");
      query.setParameter("projectId", projectId);
      query.setParameter("parentTeamId", parentTeamId);

      query.setResultTransformer(Transformers.aliasToBean(ChildTeamsStatusClassCountSummaryData.class));

      return query.list();

    }

    @Override
    public List<ChildTeamsEffortSummaryData> getChildTeamsEffortSummaryData(String projectId,
        String parentTeamId) {

      final Session hibernateSession = this.getEntityManager().unwrap(Session.class);

      // Same steps again; only the named query and ChildTeamsEffortSummaryData differ.
      final Query query = hibernateSession.getNamedQuery("getChildTeamsEffortSummaryData");
      query.setParameter("projectId", projectId);
      query.setParameter("parentTeamId", parentTeamId);

      query.setResultTransformer(Transformers.aliasToBean(ChildTeamsEffortSummaryData.class));

      return query.list();

    }

    @Override
    public Iterable<Team> findActiveTeamsByIds(String projectId, List<String> teamIds) {
      final TypedQuery<JPATeam> query;
      query = this.getEntityManager().createNamedQuery("findActiveTeamsById", JPATeam.class);
      query.setParameter("projectId", projectId);
      // teamIds is bound as one collection-valued parameter, as JPA allows for IN expressions.
      query.setParameter("teamIds", teamIds);
      return new IterableAdapter<Team>(query.getResultList());
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public Iterable<Team> findTeamsForProjects(List<String> projectIds) {
      final TypedQuery<JPATeam> query;
      query =
              this.getEntityManager().createNamedQuery("findTeamsForProjects", JPATeam.class);
      // Same collection-valued binding, here for project ids; unlike findTeamsForProject there is
      // no flag choosing whether deleted teams are included.
      query.setParameter("projectIds", projectIds);
      return new IterableAdapter<Team>(query.getResultList());
    }

}
