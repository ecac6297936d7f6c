/*
 * REST endpoints for a single team addressed by an id of the form "team" plus at least four
 * digits: read it, list its members, patch it and delete it. Each handler first loads the team
 * through the team service with the caller's session guid, because the project whose rights must
 * be checked is only known from the loaded team. Reads and patches require membership in, or admin
 * rights on, that project. Delete requires project admin, and a real change by patch requires
 * project admin or team ownership. The team's stored version is sent as the ETag and is compared
 * against If-Match before a patch is written.
 */
package com.galroto.ctf.rest.team.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.team.entities.GetTeamEntity;
import com.galroto.ctf.rest.team.entities.GetTeamMembersEntity;
import com.galroto.ctf.rest.team.entities.PatchTeamEntity;
import com.galroto.rest.EntityTagHelper;
import com.galroto.rest.PATCH;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.team.TeamDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

/**
 * Item controller for CC team.
 *
 */
@Api(value = "Teams", consumes = "application/json", produces = "application/json")
@Path("/teams")
public class TeamController extends AbstractTeamController {

    /**
     * get team link.
     *
     * @param teamId team id
     * @return team link
     */
    public static Link itemLink(String teamId) {
        // Builds a link to getItem with the team id as its only argument. The method is referenced
        // by its name string, so renaming getItem without updating this string breaks every link
        // built here.
        return Link.toMethod(TeamController.class, "getItem", new Object[] {teamId});
    }

    /**
     * Gets item details.
     *
     * @param teamId team id
     * @param sessionKey The user session key
     * @param resourceSpace The resource space
     * @param user the user details
     * @return The JSON response
     * @throws SfApplicationException Thrown for SF.net API errors
     */
    @GET
    @Path("/{teamId:(?:team(?:\\d{4,}))}")
    @ApiOperation(
        value = "Gets team details",
        response = GetTeamEntity.class,
        nickname = "getTeam",
        responseHeaders = {
            @ResponseHeader(name = "ETag", description = "Team version", response = String.class)
        }
    )
    @ApiResponses(value = {
        @ApiResponse(code = 200,
                     message = "Returned team details successfully."),
        @ApiResponse(code = 404,
                     message = "Invalid team id"),
        @ApiResponse(code = 403,
                     message = "Permission denied"),
        @ApiResponse(code = 500,
                     message = "System Error")
    })
    public Response getItem(
        @PathParam("teamId") String teamId,
        @Context UserSessionKey sessionKey,
        @Context ResourceSpace resourceSpace,
        @Context UserDO user) throws SfApplicationException {

        Team team = null;
        TeamDO teamDO = null;

        // The team is fetched before any access check, since its project id is what the membership
        // check needs; an unknown id fails here.
        team  = teamService.getTeamData(teamId, new String[] {sessionKey.getGuid()});
        teamDO = teamControllerHelper.convertToTeamDO(team);
        // Throws RBACPermissionDeniedException unless the caller is listed as a project member or
        // holds project admin rights.
        validateUserHasProjectMembership(team.getProjectId(), user.getUsername(), sessionKey);

        GetTeamEntity teamEntity = GetTeamEntity.fromTeamDomain(teamDO);
        // A client on resource version 1 gets the entity closed as version 1; version 2 and above
        // receive the entity unchanged.
        if (resourceSpace.getVersion().isBelow(2)) {
            teamEntity = teamEntity.closeAsVersion(resourceSpace.getVersionNumber());
        }
        // The second argument marks the ETag as weak, so a version of 7 is sent as W/"7".
        return Response.ok().entity(teamEntity).tag(new EntityTag(String.valueOf(team.getVersion()), true)).build();
    }

    /**
     * Gets list of all team members
     *
     * @param teamId team id
     * @param offset offset
     * @param count count
     * @param sessionKey The user session key
     * @param resourceSpace The resource space
     * @param user the user details
     * @return The JSON response
     * @throws SfApplicationException Thrown for SF.net API errors
     */
    @GET
    @Path("/{teamId:(?:team(?:\\d{4,}))}/members")
    @ApiOperation(
        value = "Gets user list for team.",
        notes = "The list includes users in the team",
        response = GetTeamMembersEntity.class,
        nickname = "getUsersInTeam"
    )
    @ApiResponses(value = {
        @ApiResponse(code = 200,
                     message = "Returns the list of users"),
        @ApiResponse(code = 400,
                     message = "Invalid parameter"),
        @ApiResponse(code = 404,
                     message = "Invalid team id"),
        @ApiResponse(code = 403,
                     message = "Permission denied")
    })
    public GetTeamMembersEntity getTeamMembers(
        @ApiParam(value = "Team id to list users", required = true) @PathParam("teamId") String teamId,
        @ApiParam(value = "Offset", required = false) @DefaultValue("0") @QueryParam("offset") int offset,
        @ApiParam(value = "Max. number of teams to be returned in one call", required = false)
            @DefaultValue("25") @QueryParam("count") int count,
        @Context UserSessionKey sessionKey,
        @Context ResourceSpace resourceSpace,
        @Context UserDO user) throws SfApplicationException {

        // An empty id fails with InvalidInputException before any service call is made.
        if (StringUtil.isEmpty(teamId)) {
            throw new InvalidInputException("teamId", "Invalid parameter");
        }

        Iterable<User> teamMembersList = null;
        Team team = null;
        UserList userList = null;
        // The team is loaded here only to learn its project, so membership can be checked before
        // any member data is read.
        team  = teamService.getTeamData(teamId, new String[] {sessionKey.getGuid()});
        validateUserHasProjectMembership(team.getProjectId(), user.getUsername(), sessionKey);

        teamMembersList = teamService.getTeamMembers(teamId, new String[] {sessionKey.getGuid()});
        userList = teamControllerHelper.convertToUserList(teamMembersList);

        // The member lookup takes no paging arguments; offset and count reach only the entity
        // builder, together with the team id and the resource version.
        return GetTeamMembersEntity.fromUserList(userList, teamId, offset, count, resourceSpace.getVersionNumber());
    }

    /**
     * Updates data
     *
     * @param patchTeamEntity item entity
     * @param ifMatch etag header
     * @param teamId id of the updated item
     * @param sessionKey The user session key
     * @param resourceSpace The resource space
     * @param user the user details
     * @return The JSON response
     * @throws SfApplicationException Thrown for SF.net API errors
     */
    @PATCH
    @Path("/{teamId:(?:team(?:\\d{4,}))}")
    @Consumes("application/json+v1")
    @ApiOperation(
        value = "Updates team data",
        responseHeaders = {
            @ResponseHeader(name = "ETag", description = "Team version", response = String.class)
        },
        consumes = "application/json",
        nickname = "updateTeam"
    )
    @ApiResponses(value = {
        @ApiResponse(code = 204,
                     message = "Team data updated successfully."),
        @ApiResponse(code = 304,
                     message = "Not Modified"),
        @ApiResponse(code = 400,
                     message = "Invalid Parameter"),
        @ApiResponse(code = 403,
                     message = "Permission denied"),
        @ApiResponse(code = 404,
                     message = "Invalid Team id"),
        @ApiResponse(code = 409,
                     message = "Version Conflict"),
        @ApiResponse(code = 412,
                     message = "Missing If-Match header")
    })
    public Response patchItem(
         @ApiParam(value = "Team data", required = true) PatchTeamEntity patchTeamEntity,
         @ApiParam(value = "Team version", required = true)
             @HeaderParam("If-Match") EntityTag ifMatch,
         @ApiParam(value = "Updated team id", required = true) @PathParam("teamId") String teamId,
         @Context UserSessionKey sessionKey,
         @Context ResourceSpace resourceSpace,
         @Context UserDO user) throws SfApplicationException {

        TeamDO teamDO = null;
        // Loads the current team and converts it, so the patch can be compared against stored
        // values and the stored version is known.
        Team team = teamService.getTeamData(teamId, new String[]{sessionKey.getGuid()});
        teamDO = teamControllerHelper.convertToTeamDO(team);

        // validate the request body entity.
        patchTeamEntity.validate();

        // A patch with nothing to change returns 304 with the stored version. This happens after
        // the project membership check but before the edit permission check and If-Match compare.
        validateUserHasProjectMembership(team.getProjectId(), user.getUsername(), sessionKey);
        // updateChanges applies the patch fields to teamDO and reports whether any of them differ.
        // When it returns false, the request ends here. The write below takes its values from the
        // patch entity, not from teamDO.
        if (!patchTeamEntity.updateChanges(teamDO)) {
            // This 304 carries a strong ETag of the stored version, built with the single-argument
            // constructor.
            return Response
                .notModified()
                .tag(new EntityTag(String.valueOf(team.getVersion())))
                .build();
        }
        ProjectKey projectKey = getProjectKey(team.getProjectId(), sessionKey);
        // The project key resolved from the team's project id is passed along so the admin check
        // runs against the caller's username in that project.
        boolean isAdmin = hasProjectAdminPermission(team.getProjectId(), projectKey, user.getUsername(),
                sessionKey);

        if (!isAdmin) {
            // Builds the owner's user id by prepending the user type prefix to the owner's
            // surrogate id. For example, surrogate 1234 becomes that prefix followed by "1234".
            String teamOwnerId = UserType.getType().getPrefix() + String.valueOf(team.getTeamOwnerSurrogateId());
            // A surrogate id of 0 means the team has no owner, so only a project admin may edit
            // it. Otherwise the owner's username, looked up with an empty session array, must
            // equal the caller's username.
            if (team.getTeamOwnerSurrogateId() == 0 ||
                    !user.getUsername().equals(userService.getUsername(teamOwnerId, new String[0]))) {
                throw new RBACPermissionDeniedException("User " + user.getUsername() +
                        " is not a team owner or project admin to edit a team");
            }
        }

        // The client's If-Match is checked against the version read at the start, as a weak tag,
        // before anything is written. A stale tag stops the update here.
        EntityTagHelper.validateIfMatch(ifMatch, new EntityTag(String.valueOf(team.getVersion()), true));
        // The version read at the start is passed with the new values. Title, description, owner
        // name and member names come straight from the patch entity.
        teamService.setTeamData(teamId, patchTeamEntity.getTitle(), patchTeamEntity.getDescription(),
            patchTeamEntity.getTeamOwnerName(), null, patchTeamEntity.getMemberUserNames(),
            team.getVersion(), new String[]{sessionKey.getGuid()});

        // The team is re-read after the write, so the response body and ETag reflect the updated
        // version rather than the one read before the patch.
        team = teamService.getTeamData(teamId, new String[]{sessionKey.getGuid()});
        teamDO = teamControllerHelper.convertToTeamDO(team);
        GetTeamEntity trackerEntity = GetTeamEntity.fromTeamDomain(teamDO);
        // Same version-1 downgrade as in getItem.
        if (resourceSpace.getVersion().isBelow(2)) {
            trackerEntity = trackerEntity.closeAsVersion(resourceSpace.getVersionNumber());
        }
        // The response carries the updated entity and a strong ETag of the new version.
        return Response.ok().entity(trackerEntity)
            .tag(new EntityTag(String.valueOf(team.getVersion())))
            .build();
    }

    /**
     * Deletes a team; only project admins may do this, and membership alone is not enough. The
     * team is loaded first to find its project.
     */
    @DELETE
    @Path("/{teamId:(?:team(?:\\d{4,}))}")
    @ApiOperation(
        value = "Deletes a team",
        code = 204,
        nickname = "deleteTeam")
    @ApiResponses(value = {
        @ApiResponse(code = 204,
            message = "Team is deleted."),
        @ApiResponse(code = 403,
            message = "Permission denied"),
        @ApiResponse(code = 400,
            message = "Invalid Parameter"),
        @ApiResponse(code = 404,
            message = "Invalid team id")
     })
    public Response deleteItem(
        @ApiParam(value = "team id", required = true)
        @PathParam("teamId") String teamId,
        @Context UserSessionKey sessionKey,
        @Context UserDO user) throws SfApplicationException {

        Team team = null;
        team = teamService.getTeamData(teamId, new String[]{sessionKey.getGuid()});

        // Throws RBACPermissionDeniedException unless the session's user has admin rights on the
        // team's project, so a team owner without those rights cannot delete the team.
        validateUserHasProjectAdminPermission(team.getProjectId(), sessionKey);
        teamService.deleteTeam(teamId, new String[] {sessionKey.getGuid()});

        // A successful delete returns 204 with no body and no ETag.
        return Response.noContent().build();
    }
}
