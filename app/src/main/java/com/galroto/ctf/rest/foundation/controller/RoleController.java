/*
 * Serves the /roles REST resource, which lists, reads, creates, patches and deletes RBAC roles on
 * top of the permission checks, rbacService and shared create/update helpers inherited from
 * RbacController. The single-role handlers load the RoleDO from the path id first, because the
 * role-level permission checks take that loaded object. Each single-role response carries an ETag
 * made from the role's version number, and PATCH hands the client's If-Match tag to the inherited
 * update helper. Every entity is built for the API version reported by the injected ResourceSpace.
 */
package com.galroto.ctf.rest.foundation.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.foundation.entities.GetRoleEntity;
import com.galroto.ctf.rest.foundation.entities.GetRolesEntity;
import com.galroto.ctf.rest.foundation.entities.PatchRoleEntity;
import com.galroto.ctf.rest.foundation.entities.PostRoleEntity;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.rest.ErrorEntity;
import com.galroto.rest.PATCH;
import com.galroto.rest.ParameterException;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.RoleType;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.net.MalformedURLException;
import java.net.URI;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

@Api(value = "Roles", consumes = "application/json", produces = "application/json")
@Path("/roles")
public class RoleController extends RbacController {

    /**
     * Lists every role of one type, either Global or Site, with Global as the default when the
     * query parameter is absent. projectId only decides which permission is checked: admin
     * permission on that project, or global list permission without it. The listing itself is
     * filtered by type alone.
     */
    @GET
    @ApiOperation(value = "Gets global/site role list", nickname = "getRoles", response = GetRolesEntity.class)
    @ApiResponses(value = {
            @ApiResponse(code = 400, message = "Invalid type parameter"),
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such project", response = ErrorEntity.class)
    })
    public GetRolesEntity getRoles(
            @ApiParam(value = "Role type", required = false, allowableValues = "Global, Site")
            @DefaultValue("Global") @QueryParam("type") String type,
            @QueryParam("projectId") String projectId,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {

        // The match is exact and case-sensitive, so "global" or "SITE" is rejected with a
        // ParameterException naming the type parameter.
        if (!"Global".equals(type) && !"Site".equals(type)) {
            throw new ParameterException("type");
        }
        // A missing or empty projectId takes the else branch and falls back to the global
        // list-permission check.
        if (!StringUtil.isEmpty(projectId)) {
            ProjectPath projectPath = getProjectPath(projectId, sessionKey);

            // A project-scoped request needs general admin rights on that project path, which is
            // more than plain view rights.
            if (!hasGeneralAdminPermission(userDO.getUsername(), projectPath, sessionKey)) {
                throw new RBACPermissionDeniedException();
            }
        } else {
            checkGeneralPermission(userDO.getUsername(), RoleType.CATEGORY_VIEW.LIST, sessionKey);
        }

        RoleList roleList = rbacService.listRolesByType(type, sessionKey);
        GetRolesEntity result = GetRolesEntity.fromRoleList(roleList, resourceSpace.getVersionNumber());

        // The self link is rebuilt from the class-level "/roles" path plus the type only, so
        // type=Site gives "~/roles?type=Site", and projectId is not carried into the link.
        UriBuilder uriBuilder = UriBuilder.fromResource(RoleController.class).queryParam("type", type);
        Link selfLink = new Link("~" + uriBuilder.build().toString());
        result.getLinks().addSelf(selfLink);

        return result;
    }

    /**
     * The path pattern only matches ids of the form "role" followed by digits, such as role1234,
     * so other ids never reach this method. Only after loading the role does the method check view
     * permission against that specific role.
     */
    @GET
    @ApiOperation(value = "Gets role data.",
            response = GetRoleEntity.class,
            nickname = "getRole",
            responseHeaders = @ResponseHeader(name = "ETag", description = "Role data version",
                    response = String.class))
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such role", response = ErrorEntity.class)
    })
    @Path("/{roleid:role(\\d+)}")
    public Response getRole(
            @ApiParam(value = "Role identifier", required = true)
            @PathParam("roleid") String roleid,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {

        RoleDO roleDO = rbacService.getRole(new RoleKey(roleid), sessionKey);
        checkRolePermission(roleDO, RoleType.CATEGORY_VIEW.VIEW, userDO, sessionKey);
        GetRoleEntity entity = GetRoleEntity.fromRoleDO(roleDO, resourceSpace.getVersionNumber());
        // The ETag is the entity version as a string; for version 3 it is "3". Clients send this
        // value back as If-Match when they PATCH the role.
        return Response.ok().entity(entity).tag(new EntityTag(String.valueOf(entity.getVersion()))).build();
    }

    /**
     * Creates a role from the request body. The project scope comes from the body's projectId
     * rather than from the URL, and the work is delegated to the inherited createRole helper. The
     * reply uses status 201 with the new role entity and an ETag.
     */
    @POST
    @ApiOperation(value = "Creates role.",
            response = GetRoleEntity.class,
            nickname = "createRole",
            code = 201,
            responseHeaders = @ResponseHeader(name = "Location", description = "Role endpoint",
                    response = URI.class))
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Role is created successfully."),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class)
    })
    @SuppressWarnings("TypeMayBeWeakened")
    public Response createRole(
            @ApiParam(value = "New role data", required = true)
                    PostRoleEntity entity,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {

        // Validation runs before the helper is called, so a body with bad content is rejected
        // before any role is created.
        entity.validate(true);

        GetRoleEntity responseEntity = createRole(entity.getProjectId(), entity,
                userDO, sessionKey, resourceSpace.getVersionNumber());

        // location stays null if Link.toMethod finds no link for getRole, or if the base URI
        // cannot be combined into a valid URL.
        URI location = null;
        // The Location link is resolved from the getRole method's path template filled with the
        // new role id, so it matches the GET route above.
        Link locationLink = Link.toMethod(RoleController.class, "getRole", responseEntity.getId());
        if (locationLink != null) {
            try {
                location = locationLink.toAbsoluteUri(resourceSpace.getBaseUri());
            } catch (MalformedURLException e) {
                // OK -- just leave it null
            }
        }

        return Response.created(location).entity(responseEntity).tag(new EntityTag(String.valueOf(responseEntity.getVersion()))).build();
    }

    /**
     * Applies a partial update to a role. The current role and the If-Match tag are handed to the
     * inherited update helper, which returns null when the patch changes nothing.
     */
    @PATCH
    @ApiOperation(value = "Updates role.",
            response = GetRoleEntity.class,
            nickname = "updateRole",
            code = 200,
            responseHeaders = @ResponseHeader(name = "Location", description = "Role endpoint",
                    response = URI.class))
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such role", response = ErrorEntity.class)
    })
    @Path("/{roleid:role(\\d+)}")
    public Response updateRole(
            @ApiParam(value = "Updated role info", required = true)
                    PatchRoleEntity entity,
            @ApiParam(value = "Role version", required = true)
            @HeaderParam("If-Match") EntityTag ifMatch,
            @ApiParam(value = "Role identifier", required = true)
            @PathParam("roleid") String roleid,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {

        RoleDO rdo = rbacService.getRole(new RoleKey(roleid), sessionKey);
        // null is passed as the first argument to the helper, and the freshly loaded RoleDO
        // supplies the current state for the update.
        GetRoleEntity updatedEntity = updateRole(null, rdo, ifMatch, entity,
                userDO, sessionKey, resourceSpace.getVersionNumber());
        if (updatedEntity == null) {
            // no changes
            return Response.notModified().tag(new EntityTag(String.valueOf(rdo.getVersion()), false)).build();
        }
        // On a real change the ETag becomes the updated entity's version, so a client holding the
        // old tag has to refetch before it can patch again.
        return Response.ok().entity(updatedEntity).tag(new EntityTag(String.valueOf(updatedEntity.getVersion()))).build();
    }

    /**
     * Deletes a role after checking delete permission against the loaded role object, then answers
     * 204 with no body. No If-Match check is made here.
     */
    @DELETE
    @ApiOperation(value = "Deletes a role",
            code = 204)
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Role is deleted."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid role identifier")
    })
    @Path("/{roleid:role(\\d+)}")
    public Response deleteRole(
            @PathParam("roleid") String roleid,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {

        RoleDO rdo = rbacService.getRole(new RoleKey(roleid), sessionKey);
        checkRolePermission(rdo, RoleType.CATEGORY_DELETE.DELETE, userDO, sessionKey);
        // The delete uses the key taken from the loaded role rather than re-parsing the path
        // string.
        rbacService.deleteRole(rdo.key(), sessionKey);
        return Response.noContent().build();
    }
}
