/*
 * Serves the members of a single role as a nested resource under /roles/{roleid}/members, with the
 * same "role" plus digits id pattern as the role resource. All three handlers forward the raw path
 * strings to inherited RbacController helpers and pass null as the first argument; those helpers
 * do the lookups and permission checks and raise any errors. The add and remove handlers return an
 * empty 204 response. The list handler replaces the entity's links with a single self link.
 */
package com.galroto.ctf.rest.foundation.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.rest.foundation.entities.UnpagedUsersEntity;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.rest.ErrorEntity;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Api(value = "Role Membership", consumes = "application/json", produces = "application/json")
@Path("/roles/{roleid:role(\\d+)}/members")
public class RoleMembershipController extends RbacController {

    /**
     * Returns the users in the role as one unpaged list, built for the client's API version. The
     * documented 415 reply for global roles comes from the helper, not from this method.
     */
    @GET
    @ApiOperation(value = "Gets role members",
            nickname = "getRoleMembers",
            response = UnpagedUsersEntity.class)
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such role", response = ErrorEntity.class),
            @ApiResponse(code = 415, message = "Not supported for global roles", response = ErrorEntity.class)
    })
    public UnpagedUsersEntity getRoleMembers(
            @ApiParam(value = "Role identifier", required = true)
            @PathParam("roleid") String roleid,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {

        UnpagedUsersEntity result = getRoleMembers(
                null, roleid, userDO, sessionKey, resourceSpace.getVersionNumber());
        LinkMap links = new LinkMap();

        // The self link is assembled from the roleid exactly as it appeared in the path, so role12
        // gives "~/roles/role12/members".
        Link selfLink = new Link("~/roles/" + roleid + "/members", false);
        links.add("self", selfLink);
        // setLinks installs a fresh map holding only "self", so any links the helper had attached
        // are no longer on the result.
        result.setLinks(links);

        return result;
    }

    /**
     * Adds the named user to the role through a PUT on the member's own URL, so both ids travel in
     * the path and no request body is read. Success is an empty 204 response.
     */
    @PUT
    @ApiOperation(value = "Add user to a role",
            nickname = "addRoleMember",
            code = 204)
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "User is added to the role"),
            @ApiResponse(code = 400, message = "User is already a member", response = ErrorEntity.class),
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such role/user", response = ErrorEntity.class)
    })
    @Path("/{username}")
    public Response addRoleMember(
            @ApiParam(value = "Role identifier", required = true)
            @PathParam("roleid") String roleid,
            @ApiParam(value = "username", required = true)
            @PathParam("username") String username,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {

        // Missing roles or users, an existing membership and denied permission all surface as
        // exceptions thrown by the helper, not as return values.
        addUserToRole(null, roleid, username, userDO, sessionKey);
        return Response.noContent().build();
    }

    /**
     * Removes the named user from the role and returns an empty 204 response. Lookup, permission
     * and global-role errors are raised by the inherited helper.
     */
    @DELETE
    @ApiOperation(value = "Removes user from a role",
            nickname = "removeRoleMember",
            code = 204)
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "User is removed from the role"),
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such role/user", response = ErrorEntity.class),
            @ApiResponse(code = 415, message = "Not supported for global roles", response = ErrorEntity.class)
    })
    @Path("/{username}")
    public Response removeRoleMember(
            @ApiParam(value = "Role identifier", required = true)
            @PathParam("roleid") String roleid,
            @ApiParam(value = "username", required = true)
            @PathParam("username") String username,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {

        removeUserFromRole(null, roleid, username, userDO, sessionKey);
        return Response.noContent().build();
    }

}
