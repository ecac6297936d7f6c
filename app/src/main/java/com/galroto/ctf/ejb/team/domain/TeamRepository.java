/*
 * Declares the team persistence operations: create, look up, update and delete teams, walk
 * parent/child links, and build per-child summary data for a project. Parent links are team id
 * strings. TeamValidator passes "team-root" as the parent id for top-level teams.
 */
package com.galroto.ctf.ejb.team.domain;

import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.ejb.common.domain.Repository;
import com.galroto.ctf.server.jpa.transform.team.ChildTeamsEffortSummaryData;
import com.galroto.ctf.server.jpa.transform.team.ChildTeamsPriorityCountSummaryData;
import com.galroto.ctf.server.jpa.transform.team.ChildTeamsStatusClassCountSummaryData;

import java.util.List;

public interface TeamRepository extends Repository {

    public Team create(String title, String description, String projectId, String parentTeamId,
            String currentUserId, int teamOwnerSurrogateId, String profileFileId);

    Iterable<Team> findTeamsForProject(String projectId, boolean includeFilteredTeams);

    Iterable<Team> findAllTeams(boolean includeFilteredTeams);

    /**
     * TeamValidator passes false for checkProjectPermissions when it walks up a parent chain by
     * id, so those lookups skip any project permission check tied to this flag.
     */
    Team findTeamById(String id, boolean checkProjectPermissions);

    Team findTeamByIdDetached(String id);

    void setTeam(Team team, String title, String description, String currentUserId, int teamOwnerSurrogateId, String profileFileId);

    void deleteTeam(Team team, String currentUserId);

    boolean hasChild(String teamId);

    /**
     * TeamValidator lowercases the title before calling this. Both its create and update checks
     * rely on a true result to reject a duplicate name under the same parent.
     */
    boolean isChildTeamByNameExists(String projectId, String parentTeamId, String title);

    Iterable<Team> findChildTeams(String projectId, String parentTeamId);

    /**
     * The second argument is one string named for several parent team ids, unlike the single
     * parentTeamId taken by the status-class variant below.
     */
    List<ChildTeamsPriorityCountSummaryData> getChildTeamsPriorityCountSummaryData(String projectId,
            String parentTeamIdsString);

    List<ChildTeamsStatusClassCountSummaryData> getChildTeamsStatusClassCountSummaryData(String projectId,
            String parentTeamId);

    /**
     * The second parameter is a String named List and is passed as a single string.
     */
    List<ChildTeamsEffortSummaryData> getChildTeamsEffortSummaryData(String projectId, String List);

    Iterable<Team> findActiveTeamsByIds(String projectId, List<String> teamIds);

    Iterable<Team> findTeamsForProjects(List<String> projectIds);

}
