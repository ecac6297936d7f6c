package com.galroto.ctf.rest.team.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.team.entities.GetTeamEntity;
import com.galroto.ctf.rest.team.entities.GetTeamHierarchyEntity;
import com.galroto.ctf.rest.team.entities.GetTeamListEntity;
import com.galroto.ctf.rest.team.entities.PostTeamEntity;
import com.galroto.ctf.team.service.TeamService;
import com.jalvinex.sf.server.services.team.TeamDO;
import com.jalvinex.sf.server.services.team.TeamList;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.net.MalformedURLException;
import java.net.URI;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * Item controller for teams inside a project.
 *
 *
 */
@Api(value = "Teams", consumes = "application/json", produces = "application/json")
@Path("/projects/{projectId:((?:proj(?:\\d{4,}))|(projects\\.[-a-z0-9_]+))}/teams")
public class ProjectTeamController extends AbstractTeamController {

    /**
     * Team Service instance.
     */
    @Inject
    private TeamService teamService;

    /**
     * Gets list of teams inside a project
     *
     * @param projectId project id
     * @param offset offset
     * @param count count
     * @param sessionKey The user session key
     * @param resourceSpace The resource space
     * @param user user details
     * @return The JSON response
     * @throws SfApplicationException Thrown when access is denied.
     */
    @GET
    @ApiOperation(
        value = "Gets list of teams for a project",
        response = GetTeamListEntity.class,
        nickname = "getTeamList",
        responseHeaders = {
            @ResponseHeader(name = "ETag", description = "Team version", response = String.class)
        }
    )
    @ApiResponses(value = {
        @ApiResponse(code = 200,
                     message = "Returned team list successfully."),
        @ApiResponse(code = 404,
                     message = "Invalid project id"),
        @ApiResponse(code = 403,
                     message = "Permission denied"),
        @ApiResponse(code = 500,
                     message = "System Error")
    })
    public GetTeamListEntity getTeamList(
        @ApiParam(value = "Project id", required = true)
            @PathParam("projectId") String projectId,
        @ApiParam(value = "Offset", required = false)
            @DefaultValue("0") @QueryParam("offset") int offset,
        @ApiParam(value = "Max. number of teams to be returned in one call", required = false)
            @DefaultValue("25") @QueryParam("count") int count,
        @Context UserSessionKey sessionKey,
        @Context ResourceSpace resourceSpace,
        @Context UserDO user) throws SfApplicationException {
        // If project id is not specified, throw an error
        if (StringUtil.isEmpty(projectId)) {
            // The path pattern only matches "proj" plus four or more digits (e.g. "proj1234", but
            // not "proj123") or "projects." plus lowercase letters, digits, '-' or '_'. A routed
            // request therefore never reaches this with an empty id.
            throw new InvalidInputException("projectId", "Invalid parameter");
        }

        // Turns a path-style id such as "projects.my_app" into its key. Every later call uses the
        // key's guid, so both id forms behave the same.
        ProjectKey projectKey = getProjectKey(projectId, sessionKey);
        // Project members and project admins may list teams; anyone else gets
        // RBACPermissionDeniedException before any team data is read.
        validateUserHasProjectMembership(projectKey.getGuid(), user.getUsername(), sessionKey);

        Iterable<Team> teams = null;
        TeamList teamList = null;

        // The service returns every team in the project. Offset and count (defaults 0 and 25) are
        // applied only by the entity built below.
        teams = teamService.getTeams(projectKey.getGuid(), false, false, false,
            new String[] {sessionKey.getGuid()});
        teamList = teamControllerHelper.convertToTeamList(teams);

        // Paging happens here: offset 25 with count 25 returns the second page of the full list.
        return GetTeamListEntity.fromTeamList(teamList, projectKey.getGuid(), offset, count,
            resourceSpace.getVersionNumber());
    }

    /**
     * Gets list of teams by hierarchy inside a project
     *
     * @param projectId project id
     * @param offset offset
     * @param count count
     * @param sessionKey The user session key
     * @param resourceSpace The resource space
     * @param user user details
     * @return The JSON response
     * @throws SfApplicationException Thrown when access is denied.
     */
    @GET
    @Path("/tree")
    @ApiOperation(
        value = "Gets list of teams by hierarchy for a project",
        response = GetTeamHierarchyEntity.class,
        nickname = "getTeamListByHierarchy",
        responseHeaders = {
            @ResponseHeader(name = "ETag", description = "Team version", response = String.class)
        }
    )
    @ApiResponses(value = {
        @ApiResponse(code = 200,
                     message = "Returned team list successfully."),
        @ApiResponse(code = 404,
                     message = "Invalid project id"),
        @ApiResponse(code = 403,
                     message = "Permission denied"),
        @ApiResponse(code = 500,
                     message = "System Error")
    })
    public GetTeamHierarchyEntity getTeamListByHierarchy(
        @ApiParam(value = "Project id", required = true)
            @PathParam("projectId") String projectId,
        @ApiParam(value = "Offset", required = false)
            @DefaultValue("0") @QueryParam("offset") int offset,
        @ApiParam(value = "Max. number of teams to be returned in one call", required = false)
            @DefaultValue("25") @QueryParam("count") int count,
        @Context UserSessionKey sessionKey,
        @Context ResourceSpace resourceSpace,
        @Context UserDO user) throws SfApplicationException {
        // If project id is not specified, throw an error
        if (StringUtil.isEmpty(projectId)) {
            throw new InvalidInputException("projectId", "Invalid parameter");
        }

        // Same membership rule as the flat list. Only project members or admins may see the tree.
        ProjectKey projectKey = getProjectKey(projectId, sessionKey);
        validateUserHasProjectMembership(projectKey.getGuid(), user.getUsername(), sessionKey);

        Iterable<Team> teams = null;

        teams = teamService.getTeams(projectKey.getGuid(), false, false, false,
            new String[] {sessionKey.getGuid()});

        return GetTeamHierarchyEntity.buildTeamHierarchy(teams, true, resourceSpace.getVersionNumber());
    }

    /**
     * Creates a team.
     *
     * @param teamEntity post entity
     * @param projectId project Id
     *
     * @param sessionKey The user session key
     * @param resourceSpace The resource space
     *
     * @return The JSON response
     * @throws MalformedURLException This should never happen.
     * @throws SfApplicationException Thrown for SF.net API errors
     */
    @POST
    @ApiOperation(
         value = "Creates a team",
         code = 201,
         consumes = "application/json",
         nickname = "createTeam",
         responseHeaders = {@ResponseHeader(name = "Location", description = "Team endpoint", response = URI.class)}
    )
    @ApiResponses(value = {
         @ApiResponse(code = 201,
                      message = "Team created successfully"),
         @ApiResponse(code = 400,
                      message = "Invalid parameter"),
         @ApiResponse(code = 403,
                      message = "Permission denied"),
         @ApiResponse(code = 500,
                      message = "System Error")
    })
    @Consumes("application/json+v1")
    public Response postItem(
        @ApiParam(value = "TeamData", required = true) PostTeamEntity teamEntity,
        @ApiParam(value = "Project id", required = true) @PathParam("projectId") String projectId,
        @Context UserSessionKey sessionKey,
        @Context ResourceSpace resourceSpace) throws MalformedURLException, SfApplicationException {
        // Validate the post entity.
        teamEntity.validate();
        Team team = null;
        TeamDO teamDO = null;
        // The body is validated before the project is resolved, so a bad body fails before a
        // missing project or missing admin right is reported.
        ProjectKey projectKey = getProjectKey(projectId, sessionKey);

        // Creating needs project admin permission; membership alone, which is enough for the GET
        // endpoints, is not. A null or empty parent team id creates the team under "team-root".
        validateUserHasProjectAdminPermission(projectKey.getGuid(), sessionKey);

        // create the team
        team  = teamService.create(teamEntity.getTitle(), teamEntity.getDescription(),
            projectKey.getGuid(), StringUtils.isEmpty(teamEntity.getParentTeamId()) ?
            "team-root" : teamEntity.getParentTeamId(), teamEntity.getTeamOwnerName(), null,
            teamEntity.getMemberUserNames(), new String[] {sessionKey.getGuid()});

        // Built from the object returned by create, so the response body and ETag carry the
        // version assigned at creation. This ETag is strong (weak = false).
        teamDO = teamControllerHelper.convertToTeamDO(team);
        GetTeamEntity getTeamEntity = GetTeamEntity.fromTeamDomain(teamDO);
        // set the status code and location header URI and return 201 created response
        return Response
             .created(resourceSpace.getUri(getTeamEntity))
             .entity(getTeamEntity)
             .tag(new EntityTag(String.valueOf(team.getVersion()), false))
             .build();
    }
}
