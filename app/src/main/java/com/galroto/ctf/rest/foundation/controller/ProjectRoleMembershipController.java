/*
 * Exposes REST endpoints under a project's roles path for listing a role's members, adding or
 * removing one user, and applying many role grants and removals in one PATCH. The project
 * identifier must be "proj" plus digits or a "projects." or "pgroups." prefix plus a lowercase
 * slug, and role identifiers must be "role" plus digits. Each endpoint first turns the URI project
 * identifier into a ProjectPath through getProjectPath with the caller's session key, then hands
 * off to an RbacController helper that loads the role, checks permissions and calls RBACService.
 * Because the path from the URI is always passed in non-null, the helpers act in this project
 * rather than in the project where the role was created.
 */
package com.galroto.ctf.rest.foundation.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.rest.foundation.entities.PatchUserRolesEntity;
import com.galroto.ctf.rest.foundation.entities.PatchUserRolesResponseEntity;
import com.galroto.ctf.rest.foundation.entities.UnpagedUsersEntity;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.rest.ErrorEntity;
import com.galroto.rest.PATCH;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleType;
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

/**
 * A {@code ProjectRoleMembershipController} serves as a REST endpoint to
 * handle role, and user-role project specific.
 *
 */
@Api(value = "Role Membership", consumes = "application/json", produces = "application/json")
@Path("/projects/{projectid:((?:proj(?:\\d+))|(?:(?:projects|pgroups)\\.[-a-z0-9_]+))}/roles/")
public class ProjectRoleMembershipController extends RbacController {

    /**
     * Get list of users in a role.
     *
     * @param projectid project identifier
     * @param roleid    role identifier
     * @param userDO    {@link UserDO}
     * @param sessionKey {@link UserSessionKey}
     * @return {@link UnpagedUsersEntity}
     * @throws SfApplicationException {@link SfApplicationException}
     */
    @GET
    @ApiOperation(
            value = "Gets project role members",
            nickname = "getProjectRoleMembers",
            response = UnpagedUsersEntity.class
    )
    @ApiResponses(
            value = {
                    @ApiResponse(code = 403,
                            message = "Permission denied",
                            response = ErrorEntity.class),
                    @ApiResponse(code = 404,
                            message = "No such project/role",
                            response = ErrorEntity.class),
            }
    )
    @Path("{roleid:role(?:\\d+)}/members")
    public UnpagedUsersEntity getProjectRoleMembers(
            @ApiParam(
                    value = "Project identifier",
                    required = true
            )
            @PathParam("projectid")
            String projectid,
            @ApiParam(
                    value = "Role identifier",
                    required = true
            )
            @PathParam("roleid")
            String roleid,
            @Context
            UserSessionKey sessionKey,
            @Context
            UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // The path comes from the URI, so membership is listed for this project even when the role
        // was created elsewhere.
        ProjectPath prjPath = getProjectPath(projectid, sessionKey);
        // With a non-null path, getRoleMembers skips its rejection of global roles and uses the
        // project-scoped getUsers overload. A caller without the project VIEW permission falls
        // back to the role VIEW check, or to ADMIN when the path is a project group.
        UnpagedUsersEntity result = getRoleMembers(prjPath, roleid, userDO, sessionKey, resourceSpace.getVersionNumber());
        LinkMap links = new LinkMap();
        // The link is built from the identifiers exactly as they appeared in the URI, so projectid
        // "proj1234" and roleid "role56" give "~/projects/proj1234/roles/role56/members".
        Link selfLink = new Link("~/projects/" + projectid + "/roles/" + roleid + "/members", false);
        links.add("self", selfLink);
        result.setLinks(links);
        return result;
    }

    /**
     * Adds user to role.
     *
     * @param projectid project identifier
     * @param roleid    role identifier
     * @param username   user name
     * @param sessionKey {@link UserSessionKey}
     * @param userDO    {@link UserDO}
     * @return {@link Response}
     * @throws SfApplicationException {@link SfApplicationException}
     */
    @PUT
    @ApiOperation(
            value = "Add user to project role",
            nickname = "addUserToProjectRole",
            code = 204
    )
    @ApiResponses(
            value = {
                    @ApiResponse(code = 204,
                            message = "User is added to the role"),
                    @ApiResponse(code = 400,
                            message = "User is already a member",
                            response = ErrorEntity.class),
                    @ApiResponse(code = 403,
                            message = "Permission denied",
                            response = ErrorEntity.class),
                    @ApiResponse(code = 404,
                            message = "No such project/role/user",
                            response = ErrorEntity.class),
                    @ApiResponse(code = 415,
                            message = "Not supported for site roles",
                            response = ErrorEntity.class),
            }
    )
    @Path("{roleid:role(?:\\d+)}/members/{username}")
    public Response addUserToProjectRole(
            @ApiParam(
                    value = "Project identifier",
                    required = true
            )
            @PathParam("projectid")
            String projectid,
            @ApiParam(
                    value = "Role identifier",
                    required = true
            )
            @PathParam("roleid")
            String roleid,
            @ApiParam(
                    value = "username",
                    required = true
            )
            @PathParam("username")
            String username,
            @Context
            UserSessionKey sessionKey,
            @Context
            UserDO userDO) throws SfApplicationException {
        // addUserToRole rejects site-wide roles with NotSupportedException, which is the declared
        // 415 case. It then requires the target user's status to be "Active", so a missing status
        // also fails with InvalidUsernameException. It checks ADD_USER on the role, or ADMIN for a
        // project group, before calling rbacService.addUser.
        ProjectPath prjPath = getProjectPath(projectid, sessionKey);
        addUserToRole(prjPath, roleid, username, userDO, sessionKey);
        // Success returns 204 with no body; every failure reaches the client as an exception
        // thrown by the helper.
        return Response.noContent().build();
    }


    /**
     * Remove member user from role.
     *
     * @param projectid project identifier
     * @param roleid    role identifier
     * @param username   username
     * @param sessionKey {@link UserSessionKey}
     * @param userDO    {@link UserDO}
     * @return {@link Response}
     * @throws SfApplicationException {@link SfApplicationException}
     */
    @DELETE
    @ApiOperation(
            value = "Removes user from a project role",
            nickname = "removeUserFromProjectRole",
            code = 204
    )
    @ApiResponses(
            value = {
                    @ApiResponse(code = 204,
                            message = "User is removed from the role"),
                    @ApiResponse(code = 403,
                            message = "Permission denied",
                            response = ErrorEntity.class),
                    @ApiResponse(code = 404,
                            message = "No such project/role/user",
                            response = ErrorEntity.class),
            }
    )
    @Path("{roleid:role(?:\\d+)}/members/{username}")
    public Response removeUserFromProjectRole(
            @ApiParam(
                    value = "Project identifier",
                    required = true
            )
            @PathParam("projectid")
            String projectid,
            @ApiParam(
                    value = "Role identifier",
                    required = true
            )
            @PathParam("roleid")
            String roleid,
            @ApiParam(
                    value = "username",
                    required = true
            )
            @PathParam("username")
            String username,
            @Context
            UserSessionKey sessionKey,
            @Context
            UserDO userDO) throws SfApplicationException {
        ProjectPath prjPath = getProjectPath(projectid, sessionKey);
        // Unlike adding, removal checks neither the role type nor the user's active status for a
        // URI path. It checks only REMOVE_USER on the role, or ADMIN for a project group, and then
        // calls rbacService.removeUser.
        removeUserFromRole(prjPath, roleid, username, userDO, sessionKey);
        return Response.noContent().build();
    }

    /**
     * Removes and adds multiple roles for users at once instead of removing/adding one role at a time
     *
     * @param projectid       project identifier
     * @param entity         {@link PatchUserRolesEntity}
     * @param sessionKey     {@link UserSessionKey}
     * @param userDO         {@link UserDO}
     *
     * @return {@link Response}
     * @throws SfApplicationException {@link SfApplicationException}
     */
    @PATCH
    @ApiOperation(
            value = "Update user roles",
            nickname = "updateUserRoles",
            response = PatchUserRolesResponseEntity.class,
            hidden = true,
            code = 200
    )
    @ApiResponses(
            value = {
                    @ApiResponse(code = 403,
                            message = "Permission denied",
                            response = ErrorEntity.class),
                    @ApiResponse(code = 404,
                            message = "No such role/user",
                            response = ErrorEntity.class),
            }
    )
    public Response updateUserRoles(
            @ApiParam(
                    value = "User role map. Both addUserRolesMap and deleteUserRolesMap have "
                            + "key as user name and value as list of role entity",
                    required = true
            )
            PatchUserRolesEntity entity,
            @ApiParam(
                    value = "Project identifier",
                    required = true
            )
            @PathParam("projectid")
            String projectid,
            @Context
            UserSessionKey sessionKey,
            @Context
            UserDO userDO
    ) throws SfApplicationException {

        // Permissions are checked once here for the whole batch, because the updateUserRoles
        // helper performs no permission checks of its own.
        ProjectPath projectPath = getProjectPath(projectid, sessionKey);
        // For a project group, the ADMIN general permission alone covers both adding and removing
        // members.
        if (projectPath.isProjectGroup()) {
            checkGeneralPermission(userDO.getUsername(), projectPath, ProjectGroupType.CATEGORY_ADMIN.ADMIN, sessionKey);
        } else {
            // A plain project requires both REMOVE_USER and ADD_USER, even when the request only
            // adds or only removes. REMOVE_USER is checked first, so a caller lacking both is
            // denied citing REMOVE_USER.
            if (!hasGeneralPermission(userDO.getUsername(), projectPath, RoleType.CATEGORY_EDIT.REMOVE_USER, sessionKey, true)) {
                throw new RBACPermissionDeniedException(RoleType.CATEGORY_EDIT.REMOVE_USER);
            }
            if (!hasGeneralPermission(userDO.getUsername(), projectPath, RoleType.CATEGORY_EDIT.ADD_USER, sessionKey, true)) {
                throw new RBACPermissionDeniedException(RoleType.CATEGORY_EDIT.ADD_USER);
            }
        }
        // The helper walks the add map and then the delete map, making one service call per user
        // and role. It catches only invalid-user, already-exists and role-not-found failures on
        // add, and role-not-found and no-such-object failures on remove, recording them per user
        // and carrying on. Earlier changes stay applied either way. For example, an add map of u1
        // mapped to roles r1 and r2, where u1 already holds r2, answers 200 with rolesAdded 1,
        // users {u1} and failures {u1: {r2}}. A null or empty map is skipped.
        return updateUserRoles(entity.getAddUserRolesMap(), entity.getDeleteUserRolesMap(), projectPath, sessionKey);
    }
}
