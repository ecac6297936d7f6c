/*
 * Stores team artifacts view preferences through JPA, scoped by project id and integer user
 * surrogate id. Creation and updates go through the inherited newJPAObject and updateJPAObject.
 * Lookups run named queries on the inherited EntityManager. Single-result finders map no match to
 * null, and list finders wrap the result list in IterableAdapter. Preferences passed in are handed
 * to JPA operations directly or cast to JPATeamArtifactsViewPreference, so they must be instances
 * of that entity.
 */
package com.galroto.ctf.ejb.artifactsview.domain;

import com.galroto.ctf.base.util.IterableAdapter;
import com.galroto.ctf.common.server.artifactsview.TeamArtifactsViewPreference;
import com.galroto.ctf.ejb.common.domain.JPARepository;
import com.galroto.ctf.server.artifactsview.jpa.JPATeamArtifactsViewPreference;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.TypedQuery;

@Dependent
public class JPATeamArtifactsViewPreferenceRepository extends JPARepository implements TeamArtifactsViewPreferenceRepository {

    @Override
    public TeamArtifactsViewPreference create(String name, String projectId,
                                 int userSurrogateId, String visibleColumns, boolean defaultPreference,
                                              String sortColumns, String sortOrders, boolean shared) {
       // The new entity is registered through newJPAObject before it is returned, so the caller
       // holds the same instance that was registered.
       JPATeamArtifactsViewPreference teamArtifactsViewPreference = new JPATeamArtifactsViewPreference(name, projectId, userSurrogateId, visibleColumns, defaultPreference,sortColumns, sortOrders, shared);
       newJPAObject(teamArtifactsViewPreference);
       return teamArtifactsViewPreference;
    }

    @Override
    public TeamArtifactsViewPreference findTeamArtifactsViewPreference(String name, String projectId, int userSurrogateId) {
        // The parameter names must match the named query; the order of the setParameter calls does
        // not matter.
        TypedQuery<JPATeamArtifactsViewPreference> query = getEntityManager().createNamedQuery("findTeamArtifactsViewPreference", JPATeamArtifactsViewPreference.class);
        query.setParameter("preferenceName", name);
        query.setParameter("userSurrogateId", userSurrogateId);
        query.setParameter("projectId", projectId);
        try {
            // Only NoResultException is caught, so more than one match for the same name, project
            // and user propagates as NonUniqueResultException.
            return query.getSingleResult();
        }catch (NoResultException e) {
            return null;
        }
    }

    @Override
    public Iterable<TeamArtifactsViewPreference> listTeamArtifactsViewPreferences(String projectId, int userSurrogateId) {
        TypedQuery<JPATeamArtifactsViewPreference> query = getEntityManager().createNamedQuery("listTeamArtifactsViewPreferences", JPATeamArtifactsViewPreference.class);
        query.setParameter("projectId", projectId);
        query.setParameter("userSurrogateId", userSurrogateId);
        try {
           // IterableAdapter exposes the entity list as an Iterable of the interface type, which
           // relies on every element being a TeamArtifactsViewPreference.
           return new IterableAdapter(query.getResultList());
        }catch (NoResultException e) {
            return null;
        }
    }

    @Override
    public void update(TeamArtifactsViewPreference modifiedPreference) {
            // The cast means only JPATeamArtifactsViewPreference instances can be updated; any
            // other implementation throws ClassCastException.
            updateJPAObject((JPATeamArtifactsViewPreference)modifiedPreference);

    }

    @Override
    public TeamArtifactsViewPreference findDefaultTeamArtifactsViewPreference(String projectId, int userSurrogateId) {
       TypedQuery<JPATeamArtifactsViewPreference> query = getEntityManager().createNamedQuery("findDefaultTeamArtifactsViewPreference", JPATeamArtifactsViewPreference.class);
        query.setParameter("userSurrogateId", userSurrogateId);
        query.setParameter("projectId", projectId);
       try {
           // No default gives null. Two or more defaults for the same project and user are treated
           // as a broken invariant and raised as a RuntimeException.
           return query.getSingleResult();
       }catch (NoResultException e) {
           return null;
       } catch (NonUniqueResultException e) {
           throw new RuntimeException("Mulitple default preferences found", e);
       }
    }

    @Override
    public void deleteTeamArtifactsViewPreference(
            TeamArtifactsViewPreference teamArtifactsViewPreference) {
        // EntityManager.remove needs a managed entity instance; a detached or non-entity argument
        // makes it throw IllegalArgumentException.
        getEntityManager().remove(teamArtifactsViewPreference);
    }

    @Override
    public Iterable<TeamArtifactsViewPreference> findTeamArtifactsViewPreferencesIncludingShared(
            String projectId, int userSurrogateId, int systemUserSurrogateId) {
        TypedQuery<JPATeamArtifactsViewPreference> query = getEntityManager().createNamedQuery("findTeamArtifactsViewPreferencesIncludingShared", JPATeamArtifactsViewPreference.class);
        query.setParameter("userSurrogateId", userSurrogateId);
        query.setParameter("projectId", projectId);
        query.setParameter("systemUserSurrogateId", systemUserSurrogateId);

        // When nothing matches, the caller gets an empty Iterable, not null.
        return new IterableAdapter(query.getResultList());
    }


    @Override
    public void findAndUpdateSharedTeamArtifactsViewPreferences(String projectId,
                                                                int systemUserSurrogateId) {
        TypedQuery<JPATeamArtifactsViewPreference> query = getEntityManager().createNamedQuery("findSharedTeamArtifactsViewPreferences", JPATeamArtifactsViewPreference.class);
        query.setParameter("projectId", projectId);
        query.setParameter("systemUserSurrogateId", systemUserSurrogateId);

        Iterable<TeamArtifactsViewPreference> listOfPreferencesWithShared = new IterableAdapter(query.getResultList());
        // Each shared preference found for the project and system user has its shared flag cleared
        // and is saved separately, so n matches lead to n update calls.
        for (TeamArtifactsViewPreference preference : listOfPreferencesWithShared) {
            preference.setShared(false);
            update(preference);
        }

    }

}
