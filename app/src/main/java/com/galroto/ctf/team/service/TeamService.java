package com.galroto.ctf.team.service;

import com.galroto.ctf.common.exceptions.DeleteTeamException;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.InvalidTeamException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.dataobject.team.TeamSummaryDataPoint;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.server.types.ProjectPath;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Local business interface of the TeamServiceImpl session bean.
 */
public interface TeamService {

    /**
     * Create a team
     *
     * @param title
     * @param description
     * @param projectId
     * @param parentTeamId
     * @param teamOwnerUserName
     * @param profileDetails
     * @param memberUserNames
     * @return
     * @throws NoSuchObjectException
     * @throws InvalidProjectException
     * @throws InvalidTeamException
     * @throws PermissionDeniedException
     */
    Team create(String title, String description, String projectId, String parentTeamId, String teamOwnerUserName,
            Map<String, String> profileDetails, List<String> memberUserNames, String... userSessionKey)
            throws NoSuchObjectException, InvalidProjectException, InvalidTeamException, PermissionDeniedException;

    Iterable<User> getTeamMembers(String teamId, String... userSessionKey) throws NoSuchObjectException,
            PermissionDeniedException;

    /**
     * Provider mapping to accessService.listUsersWithPermissionOnObject()
     * Returns null if the project is locked or cannot be read.
     *
     * @param projectPath - project that the search needs to be performed on.
     * @param filters  on the members list
     * @param includeMemberSuperUsers
     * @param includeAllSuperUsers
     * @return UserList
     */
    List getTeamMembersList(ProjectPath projectPath, FilterAndCombiner filters, boolean includeMemberSuperUsers,
            boolean includeAllSuperUsers, String... userSessionKey) throws PermissionDeniedException;

    /**
     * Get all teams associated with a given project. If no teams are associated then an empty collection will be
     * returned.
     *
     * @param projectId
     * @return
     * @throws InvalidProjectException
     * @throws PermissionDeniedException
     */
    Iterable<Team> getTeams(String projectId, String... userSessionKey) throws InvalidProjectException,
            PermissionDeniedException;

    Iterable<Team> getTeamsIgnoreLicense(String projectId, String... userSessionKey) throws InvalidProjectException,
            PermissionDeniedException;

    /**
     * Get all teams associated with a given project. If no teams are associated then an empty collection will be
     * returned.
     *
     * @param projectId
     * @param includeDeletedTeams
     * @param includeTeamMembers
     * @param verifyLicense
     * @return
     * @throws InvalidProjectException
     * @throws PermissionDeniedException
     */
    Iterable<Team> getTeams(String projectId, boolean includeDeletedTeams, boolean includeTeamMembers,
            boolean verifyLicense, String... userSessionKey) throws InvalidProjectException, PermissionDeniedException;

    Iterable<Team> getChildTeams(String teamId, String... userSessionKey) throws NoSuchObjectException,
            PermissionDeniedException;

    Iterable<Team> getChildTeams(String teamId, boolean includeTeamMembers, String... userSessionKey)
            throws NoSuchObjectException, PermissionDeniedException;

    Iterable<Team> getAllTeams(String... userSessionKey) throws PermissionDeniedException;

    Team getTeamData(String teamId, String... userSessionKey) throws NoSuchObjectException, PermissionDeniedException;

    Team getTeamData(boolean verifyLicense, String teamId, String... userSessionKey) throws NoSuchObjectException;

    void setTeamData(Team team, String... userSessionKey) throws VersionMismatchException, NoSuchObjectException,
            PermissionDeniedException;

    void setTeamData(String teamId, String title, String description, String teamOwnerUserName,
            Map<String, String> profileDetails, List<String> memberUserNames, int version, String... userSessionKey)
            throws VersionMismatchException, NoSuchObjectException, InvalidTeamException, PermissionDeniedException;

    /**
     * @param teamId
     *
     * @param userSessionKey
     */
    void deleteTeam(String teamId, String... userSessionKey) throws NoSuchObjectException, DeleteTeamException,
            PermissionDeniedException;

    boolean hasChild(String teamId, String... userSessionKey) throws PermissionDeniedException;

    /**
     * Clones all teams associated with a given source project to a target project.
     *
     * @param sourceProjectId
     * @param targetProjectId
     * @return
     * @throws PermissionDeniedException
     */
    Map<String, String> copyTeams(String sourceProjectId, String targetProjectId, String... userSessionKey)
            throws PermissionDeniedException;

    Iterable<Team> getAllTeams(boolean includeDeletedTeams, String... userSessionKey) throws PermissionDeniedException;

    Iterable<Team> getTeams(String projectId, boolean includeDeletedTeams, String... userSessionKey)
            throws InvalidProjectException, PermissionDeniedException;

    Team getTeamData(String teamId, boolean includeDeletedTeams, String... userSessionKey) throws NoSuchObjectException,
            PermissionDeniedException;

    Team getTeamData(String teamId, boolean verifyLicense, boolean includeDeletedTeams, String... userSessionKey)
            throws NoSuchObjectException;

    void removeTeamMembership(String userName, String projectId, String... userSessionKey) throws NoSuchObjectException,
            PermissionDeniedException;

    /**
     * @param projectId
     * @param parentTeamId
     *
     * @param userSessionKey
     */
    Collection<TeamSummaryDataPoint> getTeamsSummaryData(String projectId, String parentTeamId,
            String... userSessionKey) throws InvalidProjectException, PermissionDeniedException;

    Iterable<Team> getActiveTeamsByIds(String projectId, List<String> teamIds, String... userSessionKey)
            throws InvalidProjectException, PermissionDeniedException;

    Iterable<Team> getTeams(List<String> projectIds, String...userSessionKey) throws InvalidProjectException,
            PermissionDeniedException;

    Iterable<User> getBasicDataOfTeamMembers(String teamId, String... userSessionKey) throws NoSuchObjectException,
            PermissionDeniedException;
}
