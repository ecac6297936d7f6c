/*
 * Contract for storing team artifacts view preferences scoped by project id and integer user
 * surrogate id. It covers creation, lookup by name or by default flag, listing with or without
 * shared entries, update, deletion and bulk unsharing.
 */
package com.galroto.ctf.ejb.artifactsview.domain;

import com.galroto.ctf.common.server.artifactsview.TeamArtifactsViewPreference;
import com.galroto.ctf.ejb.common.domain.Repository;

public interface TeamArtifactsViewPreferenceRepository extends Repository {

    public TeamArtifactsViewPreference create(String name, String projectId,
                                 int userSurrogateId, String visibleColumns, boolean defaultPreference,
                                 String sortColumns, String sortOrders, boolean shared);

    /**
     * Although the parameter is named userId, the JPA implementation binds it as the
     * userSurrogateId query parameter.
     */
    public TeamArtifactsViewPreference findTeamArtifactsViewPreference(String preferenceName, String projectId,
                                                       int userId);

    public Iterable<TeamArtifactsViewPreference> listTeamArtifactsViewPreferences(String projectId, int userSurrogateId);

    public void update(TeamArtifactsViewPreference modifiedPreference);

    /**
     * At most one default per project and user is expected; the JPA implementation raises an error
     * when it finds several.
     */
    public TeamArtifactsViewPreference findDefaultTeamArtifactsViewPreference(String projectId, int userSurrogateId);

    public void deleteTeamArtifactsViewPreference( TeamArtifactsViewPreference teamArtifactsViewPreference);

    public Iterable<TeamArtifactsViewPreference> findTeamArtifactsViewPreferencesIncludingShared(String projectId, int userSurrogateId, int  systemUserSurrogateId);

    /**
     * Clears the shared flag on every shared preference found for the project and system user, and
     * returns nothing.
     */
    public void findAndUpdateSharedTeamArtifactsViewPreferences(String projectId, int systemUserSurrogateId);

}
