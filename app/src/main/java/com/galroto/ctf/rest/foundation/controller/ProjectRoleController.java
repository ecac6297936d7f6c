/*
 * Exposes the REST endpoints under a project's or project group's roles path: listing its roles
 * and inherited roles, mapping users to their roles, creating, updating and deleting roles, and
 * switching a role's auto-grant flag. Each handler first resolves the path identifier to a
 * ProjectPath through the inherited getProjectPath, then runs a permission check that depends on
 * whether the path is a project group, the projects branch or an ordinary project. Only then does
 * it call the shared rbacService. Role creation and update go through the inherited createRole and
 * updateRole helpers. Version numbers travel to clients as ETags, and list responses carry a self
 * link built by getLink.
 */
package com.galroto.ctf.rest.foundation.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.rest.foundation.entities.GetRoleEntity;
import com.galroto.ctf.rest.foundation.entities.GetRolesEntity;
import com.galroto.ctf.rest.foundation.entities.GetUserRolesMapEntity;
import com.galroto.ctf.rest.foundation.entities.GetUserRolesMapResponseEntity;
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
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectKey;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.NotSupportedException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

/**
 * The projectid path template accepts either "proj" followed by digits, such as "proj1001", or
 * "projects." or "pgroups." followed by lowercase letters, digits, dashes or underscores, such as
 * "pgroups.team-a". Any other form is not routed to this controller.
 */
@Api(value = "Roles", consumes = MediaType.APPLICATION_JSON,
        produces = MediaType.APPLICATION_JSON)
@Path("/projects/{projectid:((?:proj(?:\\d+))|(?:(?:projects|pgroups)\\.[-a-z0-9_]+))}/roles")
public class ProjectRoleController extends RbacController
{

    /**
     * One constant serves both as the query parameter name in getProjectRoles and as the key in
     * the self link's parameter map, so the link repeats the query exactly as it was bound.
     */
    public static final String  PARAMETER_INCLUDE_INHERITED    = "includeInherited";

    /**
     * Gets the project role list associated to the given project.
     * 
     * @param projectid the project id
     * @param includeInherited whether to include inherited roles or not
     * @param sessionKey the session key
     * @param userDO the current logged in user
     * @param resourceSpace the resource space
     * 
     * @return <code>GetRolesEntity</code> containing project roles.
     * @throws SfApplicationException
     */
    @GET
    @ApiOperation(
            value = "Gets project role list",
            nickname = "getProjectRoles",
            response = GetRolesEntity.class)
    @ApiResponses(value = {
            @ApiResponse(
                    code = 403,
                    message = "Permission denied",
                    response = ErrorEntity.class),
            @ApiResponse(
                    code = 404, 
                    message = "No such project", 
                    response = ErrorEntity.class)
    })
    public GetRolesEntity getProjectRoles(
            @ApiParam(value = "Project or project group identifier", required = true)
            @PathParam("projectid") String projectid,
            @ApiParam(value = "Include inherited roles? This parameter is "
                    + "relevant for 'Project' type only", required = false)
            @DefaultValue("false") @QueryParam(PARAMETER_INCLUDE_INHERITED) boolean includeInherited,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace)
            throws SfApplicationException
    {

        // The path is resolved before any permission check because every branch below tests the
        // resolved ProjectPath, not the raw identifier.
        ProjectPath prjPath = getProjectPath(projectid, sessionKey);

        // Three cases are chosen in order. A project group needs the group ADMIN category on that
        // group. The projects branch itself needs the LIST view category, checked without a path.
        // Any other project needs general admin permission, or the request fails with
        // RBACPermissionDeniedException.
        if (prjPath.isProjectGroup()) {
            checkGeneralPermission(userDO.getUsername(), prjPath, ProjectGroupType.CATEGORY_ADMIN.ADMIN, sessionKey);                   
        } else if(ProjectPath.PROJECTS_BRANCH.equals(prjPath)) {
            // For the projects branch the check takes no ProjectPath, so it is evaluated against
            // the user's general permissions rather than a particular project.
            checkGeneralPermission(userDO.getUsername(), RoleType.CATEGORY_VIEW.LIST, sessionKey);
        } else if (!hasGeneralAdminPermission(userDO.getUsername(), prjPath, sessionKey)) {
            // hasGeneralAdminPermission returns a boolean instead of throwing, so the denial is
            // raised here explicitly.
            throw new RBACPermissionDeniedException();
        }
        
        // The includeInherited flag is passed through unchanged. The API text describes it as
        // relevant to the Project type only, and this method does not clear it for groups.
        RoleList roleList = rbacService.listRolesByProject(prjPath, includeInherited,
                new UserSessionKey[] { sessionKey });

        // The entity is shaped for the caller's resource-space version, so the same role list may
        // serialize differently for different API versions.
        GetRolesEntity result = GetRolesEntity.fromRoleList(roleList, resourceSpace.getVersionNumber());

        // Built from the class-level @Path only, so the template ends in "/roles" and still holds
        // the {projectid} variable that getLink fills in.
        UriBuilder uriBuilder = UriBuilder.fromResource(ProjectRoleController.class);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(PARAMETER_INCLUDE_INHERITED, includeInherited);
        // With includeInherited false and projectid "proj1001", the self link becomes
        // "~/projects/proj1001/roles?includeInherited=false".
        Link selfLink = getLink(uriBuilder, projectid, params);
        result.getLinks().addSelf(selfLink);
        return result;

    }

    /**
     * Gets the inherited role list of the given project.
     * 
     * @param projectid the project id
     * @param sessionKey the session key
     * @param userDO the current logged in user
     * @param resourceSpace the resource space
     * 
     * @return <code>GetRolesEntity</code> containing inherited project roles.
     * @throws SfApplicationException
     */
    @GET
    @ApiOperation(
            value = "Gets inherited project role list",
            nickname = "getInheritedProjectRoles",
            response = GetRolesEntity.class)
    @ApiResponses(value = {
            @ApiResponse(
                    code = 403,
                    message = "Permission denied",
                    response = ErrorEntity.class),
            @ApiResponse(
                    code = 404,
                    message = "No such project",
                    response = ErrorEntity.class)
    })
    @Path("/inherited-roles")
    public GetRolesEntity getInheritedProjectRoles(
            @ApiParam(value = "Project identifier", required = true)
            @PathParam("projectid") String projectid,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace)
            throws SfApplicationException
    {

        // The permission rules below match getProjectRoles case by case, so changing one method's
        // access rules without the other makes the two list endpoints disagree.
        ProjectPath prjPath = getProjectPath(projectid, sessionKey);

        if (prjPath.isProjectGroup()) {
            checkGeneralPermission(userDO.getUsername(), prjPath, ProjectGroupType.CATEGORY_ADMIN.ADMIN, sessionKey);
        } else if(ProjectPath.PROJECTS_BRANCH.equals(prjPath)) {
            checkGeneralPermission(userDO.getUsername(), RoleType.CATEGORY_VIEW.LIST, sessionKey);
        } else if (!hasGeneralAdminPermission(userDO.getUsername(), prjPath, sessionKey)) {
            throw new RBACPermissionDeniedException();
        }
        // Unlike listRolesByProject, there is no inherited flag to pass; this service call returns
        // the inherited list directly.
        RoleList roleList = rbacService.listInheritedRolesByProject(prjPath,
                new UserSessionKey[] { sessionKey });

        GetRolesEntity result = GetRolesEntity.fromRoleList(roleList, resourceSpace.getVersionNumber());

        // The method-level "/inherited-roles" segment is appended to the class template by looking
        // up this method's own @Path, so renaming the method also requires changing this string.
        UriBuilder uriBuilder = UriBuilder.fromResource(ProjectRoleController.class)
                .path(ProjectRoleController.class, "getInheritedProjectRoles");
        Map<String, Object> params = new HashMap<String, Object>();
        // With an empty parameter map the self link has no query string, e.g.
        // "~/projects/proj1001/roles/inherited-roles".
        Link selfLink = getLink(uriBuilder, projectid, params);
        result.getLinks().addSelf(selfLink);
        return result;
    }
    
    /**
     * get roles by user 
     * @param entity user Name list
     * @param projectid project id
     * @param sessionKey session key
     * @param userDO userDO
     * @param resourceSpace resourceSpace
     * @return roles by user
     * @throws SfApplicationException
     */
    @POST
    @ApiOperation(
            value = "Get roles by user",
            nickname = "getRolesByUsers",
            code = 200,
            response = GetUserRolesMapResponseEntity.class)
    @ApiResponses(value = {
            @ApiResponse(
                    code = 403, 
                    message = "Permission denied", 
                    response = ErrorEntity.class),
            @ApiResponse(
                    code = 404, 
                    message = "No such user", 
                    response = ErrorEntity.class),
            @ApiResponse(code = 200, 
                    message = "Get the roles of the given users successfully")
    })
    @Path("/by-users")
    public Response getRolesByUser(
            @ApiParam(value = "List of user Names", required = true) GetUserRolesMapEntity entity,
            @PathParam("projectid") String projectid,            
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException
    {
    	// A project group needs group ADMIN. For a project, the two hasGeneralPermission calls
    	// below pass true as the last argument and discard their results.
    	ProjectPath prjPath = getProjectPath(projectid, sessionKey);
	    if (prjPath.isProjectGroup()) {
	    	checkGeneralPermission(userDO.getUsername(), prjPath, ProjectGroupType.CATEGORY_ADMIN.ADMIN, sessionKey);
		} else {
			hasGeneralPermission(userDO.getUsername(), prjPath, 
	    	    	RoleType.CATEGORY_EDIT.REMOVE_USER, sessionKey, true);
			hasGeneralPermission(userDO.getUsername(), prjPath, 
	    	    	RoleType.CATEGORY_EDIT.ADD_USER, sessionKey, true);
		}	
    	
        // A LinkedHashMap keeps users in request order in the response. A name repeated in the
        // request keeps its first position and is overwritten with an identical role set.
        Map<String, Set<String>> userRoleMap = new LinkedHashMap<String, Set<String>>();
        // A null or empty user list skips all service calls, and the response is 200 with an empty
        // map.
        if (entity.getUserNames() != null && entity.getUserNames().size() > 0) {
        	
            ProjectPath projectPath = getProjectPath(projectid, sessionKey);
            for (String userName : entity.getUserNames()) {
                // Each user triggers a separate listRolesByUser call scoped to the project, so the
                // cost grows linearly with the number of names sent.
                RoleList memberRoles = rbacService.listRolesByUser(userName, projectPath, new UserSessionKey[]{sessionKey});
                Set roleCollection = new HashSet();
                // Only the GUID of each role's id is collected. The HashSet drops repeated GUIDs
                // and does not keep the service's ordering.
                for (int j = 0; j < memberRoles.size(); j++) {
                    roleCollection.add(((RoleRow) memberRoles.get(j)).getId().getGuid());
                }
            	userRoleMap.put(userName, roleCollection);
            }      
        }
        // Always answered with 200. A user with no roles maps to an empty set rather than being
        // left out.
        GetUserRolesMapResponseEntity result = new GetUserRolesMapResponseEntity(userRoleMap);
        return Response.ok().entity(result).build();
    }

    /**
     * Create a role on the given project.
     * 
     * @param projectId the project id
     * @param entity role to be created
     * @param sessionKey the session key
     * @param userDO the current logged in user
     * @param resourceSpace the resource space
     * 
     * @return response containing the created role
     * @throws SfApplicationException
     */
    @POST
    @ApiOperation(
            value = "Creates project role.",
            response = GetRoleEntity.class,
            nickname = "createProjectRole",
            code = 201,
            responseHeaders = { @ResponseHeader(
                    name = "Location",
                    description = "Role endpoint",
                    response = URI.class) })
    @ApiResponses(value = {
            @ApiResponse(
                    code = 201,
                    message = "Role is created successfully."),
            @ApiResponse(
                    code = 400,
                    message = "Invalid parameter"),
            @ApiResponse(
                    code = 403,
                    message = "Permission denied",
                    response = ErrorEntity.class)
    })
    public Response createProjectRole(
            @ApiParam(value = "Project or project group identifier", required = true)
            @PathParam("projectid") String projectId,
            @ApiParam(value = "New role data", required = true) 
            PostRoleEntity entity,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace)
            throws SfApplicationException
    {
        // The body is validated before the path and body are compared, so a malformed entity is
        // rejected even if its projectId would also mismatch.
        entity.validate(false);        
        // projectId in the body is optional. When present, it must equal the path identifier
        // character for character, so the same project named in another accepted form, such as
        // "proj1001" against "projects.x", is rejected with a projectid parameter error.
        if (!StringUtil.isEmpty(entity.getProjectId()) 
                && !projectId.equals(entity.getProjectId())) {
            throw new ParameterException("projectid");
        }
        // roleType is optional, but if given it must be exactly "Project". Any other value,
        // including different letter case, gives a roleType parameter error.
        if (!StringUtil.isEmpty(entity.getRoleType()) 
                && !"Project".equals(entity.getRoleType())) {
            throw new ParameterException("roleType");
        }
        // Permission checks and the actual creation are left to the inherited createRole, which
        // receives the raw path identifier and the resource-space version.
        GetRoleEntity responseEntity = createRole(projectId, entity, userDO, sessionKey,
                resourceSpace.getVersionNumber());
        URI location = null;
        // The Location header points at RoleController.getRole for the new id, not at this
        // controller, so the created role is addressed through the role resource.
        Link locationLink = Link.toMethod(RoleController.class, "getRole",
                responseEntity.getId());
        // location stays null when no link can be built for the method or the absolute URI cannot
        // be formed from the base URI. The 201 is still returned with the entity.
        if (locationLink != null) {
            try {
                location = locationLink.toAbsoluteUri(resourceSpace.getBaseUri());
            } catch (MalformedURLException e) {
            }
        }
        // The ETag is the new role's version as a decimal string. Clients send it back as If-Match
        // on updateProjectRole.
        return Response.created(location).entity(responseEntity)
                .tag(new EntityTag(String.valueOf(responseEntity.getVersion()))).build();
    }

    /**
     * Update the role via the given id on the given project.
     * 
     * @param patchRoleEntity the updated role's information
     * @param ifMatch role version
     * @param projectId the project id
     * @param roleId role id
     * @param sessionKey
     * @param userDO the current logged in user
     * @param resourceSpace the resource space
     * 
     * @return response containing the updated role
     * @throws SfApplicationException
     */
    @PATCH
    @ApiOperation(
            value = "Updates project role.",
            response = GetRoleEntity.class,
            nickname = "updateProjectRole",
            code = 200,
            responseHeaders = { @ResponseHeader(
                    name = "ETag",
                    description = "Role version",
                    response = URI.class) })
    @ApiResponses(value = {
            @ApiResponse(
                    code = 403, 
                    message = "Permission denied",
                    response = ErrorEntity.class),
            @ApiResponse(
                    code = 404,
                    message = "No such project/project role",
                    response = ErrorEntity.class)
    })
    @Path("/{roleid:role(\\d+)}")
    public Response updateProjectRole(
            @ApiParam(value = "Updated role info", required = true) 
            PatchRoleEntity patchRoleEntity,
            @ApiParam(value = "Role version", required = true) 
            @HeaderParam("If-Match") EntityTag ifMatch,
            @ApiParam(value = "Project or project group identifier", required = true)
            @PathParam("projectid")
            String projectId,
            @ApiParam(value = "Role identifier", required = true) 
            @PathParam("roleid") String roleId,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace)
            throws SfApplicationException
    {

        // The role is loaded by its id alone. Whether it belongs to the path's project is left to
        // updateRole, which receives both.
        RoleDO rdo = rbacService.getRole(new RoleKey(roleId),
                new UserSessionKey[] { sessionKey });
        // updateRole receives the If-Match tag and the patch. By the branch below, a null result
        // means nothing was changed.
        GetRoleEntity updatedEntity = updateRole(projectId, rdo, ifMatch, 
                patchRoleEntity, userDO, sessionKey, resourceSpace.getVersionNumber());
        if (updatedEntity == null) {
            // For 304, the ETag carries the role's version as loaded before the update call,
            // marked as a strong tag, so the client's cached version stays valid.
            return Response.notModified()
                    .tag(new EntityTag(String.valueOf(rdo.getVersion()), false)).build();
        }
        // For 200, the ETag comes from the updated entity, so it reflects any version bump the
        // update made.
        return Response.ok().entity(updatedEntity)
                .tag(new EntityTag(String.valueOf(updatedEntity.getVersion()))).build();
    }

    /**
     * Delete the role via the given id on the given project.
     * 
     * @param projectId the project id
     * @param roleId role id
     * @param sessionKey
     * @param userDO the current logged in user
     * 
     * @return no content response
     * @throws SfApplicationException
     */
    @DELETE
    @ApiOperation(
            value = "Deletes a project role",
            code = 204)
    @ApiResponses(value = {
            @ApiResponse(
                    code = 204, 
                    message = "Role is deleted."),
            @ApiResponse(
                    code = 403, 
                    message = "Permission denied"),
            @ApiResponse(
                    code = 404, 
                    message = "Invalid project/project role identifier")
    })
    @Path("/{roleid:role(\\d+)}")
    public Response deleteProjectRole(
            @ApiParam(value = "Project or project group identifier", required = true)
            @PathParam("projectid")
            String projectId,
            @PathParam("roleid") String roleId,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO)
            throws SfApplicationException
    {

        // The role is fetched before any permission check so that the two ownership checks below
        // can turn a mismatch into a 404.
        RoleDO rdo = rbacService.getRole(new RoleKey(roleId),
                new UserSessionKey[] { sessionKey });
        // Roles whose type is not "Project", such as site roles, are reported as not found instead
        // of forbidden, so this endpoint never deletes them.
        if (!"Project".equals(rdo.getRoleType())) {
            throw new NoSuchObjectException(roleId);
        }
        ProjectPath prjPath = getProjectPath(projectId, sessionKey);
        // A role inherited from another project or group is also reported as not found. It can
        // only be deleted through the path of the project it was created in.
        if (!prjPath.equals(rdo.getCreatedInProject())) {
            throw new NoSuchObjectException(roleId);
        }
        // The permission check comes after the existence checks and targets the specific role with
        // the DELETE category, so a caller without rights to a matching role gets 403.
        checkRolePermission(rdo, RoleType.CATEGORY_DELETE.DELETE, userDO, sessionKey);
        // Deletes by the role's own key, not the path identifier, since ownership has already been
        // confirmed.
        rbacService.deleteRole(rdo.key(), new UserSessionKey[] { sessionKey });
        return Response.noContent().build();
    }
    
    /**
     * Gets whether the given role is granted automatically in the current project
     * 
     * @param projectId
     * @param roleId
     * @param sessionKey
     * @param userDO
     * @return whether the given role is granted automatically in the current project
     * @throws SfApplicationException
     */
    @GET
    @ApiOperation(
            value = "Gets whether a role is granted automatically in a project or not.",
            nickname = "isRoleAutoGrantInProject",
            code = 200)
    @ApiResponses(value = {
            @ApiResponse(
                    code = 403,
                    message = "Permission denied",
                    response = ErrorEntity.class),
            @ApiResponse(
                    code = 404, 
                    message = "No such project/role",
                    response = ErrorEntity.class)
    })
    @Path("/{roleid:role(?:\\d+)}/auto-grant")
    public boolean isRoleAutoGrantInProject(
            @ApiParam(value = "Project identifier", required = true)
            @PathParam("projectid") String projectId,
            @ApiParam(value = "Role identifier", required = true)
            @PathParam("roleid") String roleId,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO)
            throws SfApplicationException
    {
        RoleDO role = rbacService.getRole(new RoleKey(roleId), new UserSessionKey[] {sessionKey});
        // Site roles are never auto-granted by this endpoint. The caller needs only the site-level
        // VIEW permission, and the project is not even resolved.
        if ("Site".equals(role.getRoleType())) {
            checkGeneralPermission(userDO.getUsername(), RoleType.CATEGORY_VIEW.VIEW, sessionKey);
            return false;
        }
        ProjectPath prjPath = getProjectPath(projectId, sessionKey);
        // Project groups always return false, and this happens before any project-scoped
        // permission check.
        if (prjPath.isProjectGroup()) {
            return false;
        }
        // A role is direct when its creating project path equals this path. It is then checked
        // with role-specific VIEW; an inherited role needs only general VIEW on the project.
        boolean isDirectRole = prjPath.equals(role.getCreatedInProject());
        if (isDirectRole) {            
            checkPermission(userDO.getUsername(), prjPath, 
                    RoleType.CATEGORY_VIEW.VIEW, role.key(), sessionKey);
        } else {
            checkGeneralPermission(userDO.getUsername(), prjPath, 
                    RoleType.CATEGORY_VIEW.VIEW, sessionKey);
        }
        // The service receives the raw role id string and a ProjectKey resolved from the same path
        // identifier again, not the ProjectPath used for the checks.
        return rbacService.isRoleAutoGranted(roleId, 
                getProjectKey(projectId, sessionKey),
                new UserSessionKey[] {sessionKey});
    }
    /**
     * Sets the given role to be granted automatically in the current project
     * 
     * @param projectId
     * @param roleId
     * @param sessionKey
     * @param userDO
     * @return no content if the given role is set to granted automatically, not modified if it is previously set, 
     *     Not supported status code if the given role is a site role
     * @throws SfApplicationException
     */
    @PUT
    @ApiOperation(
            value = "Grant a role automatically in a given project",
            nickname = "autoGrantRoleInProject",
            code = 204)
    @ApiResponses(value = {
            @ApiResponse(
                    code = 204,
                    message = "Role will be granted automatically"),
            @ApiResponse(
                    code = 304, 
                    message = "Not modified"),
            @ApiResponse(
                    code = 403, 
                    message = "Permission denied",
                    response = ErrorEntity.class),
            @ApiResponse(
                    code = 404, 
                    message = "No such project/role",
                    response = ErrorEntity.class),
            @ApiResponse(
                    code = 415,
                    message = "Not supported for site roles",
                    response = ErrorEntity.class)
    })
    @Path("/{roleid:role(?:\\d+)}/auto-grant")
    public Response autoGrantRoleInProject(
            @ApiParam(value = "Project identifier", required = true)
            @PathParam("projectid") String projectId,
            @ApiParam(value = "Role identifier", required = true)
            @PathParam("roleid") String roleId,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO)
            throws SfApplicationException
    {
        // The helper returns true only when the flag actually changed, which maps to 204. An
        // unchanged flag gives 304. Site roles and project groups raise NotSupportedException,
        // which JAX-RS reports as 415.
        if (setAutoGrantRoleInProject(projectId, roleId, true, userDO, sessionKey)) {
            return Response.noContent().build();
        } else {
            return Response.notModified().build();
        }
    }
    /**
     * Sets the given role to not be granted automatically in the current project
     *    
     * @param projectId
     * @param roleId
     * @param sessionKey
     * @param userDO
     * @return no content if the given role is set to not be granted automatically, 
     *     not modified if it is already set
     * @throws SfApplicationException
     */
    @DELETE
    @ApiOperation(
            value = "Stop granting a role automatically in a given project",
            nickname = "removeAutoGrantRoleInProject",
            code = 204)
    @ApiResponses(value = {
            @ApiResponse(
                    code = 204, 
                    message = "Auto-grant flag is removed"),
            @ApiResponse(
                    code = 304, 
                    message = "Not modified"),
            @ApiResponse(
                    code = 403, 
                    message = "Permission denied",
                    response = ErrorEntity.class),
            @ApiResponse(
                    code = 404, 
                    message = "No such project/role",
                    response = ErrorEntity.class)
    })
    @Path("/{roleid:role(?:\\d+)}/auto-grant")
    public Response removeAutoGrantRoleInProject(
            @ApiParam(value = "Project identifier", required = true)
            @PathParam("projectid") String projectId,
            @ApiParam(value = "Role identifier", required = true)
            @PathParam("roleid") String roleId,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO)
            throws SfApplicationException
    {
        // Removing the flag never raises 415. For site roles and project groups the helper simply
        // returns false, so the response is 304.
        if (setAutoGrantRoleInProject(projectId, roleId, false, userDO, sessionKey)) {
            return Response.noContent().build();
        } else {
            return Response.notModified().build();
        }
    }
    
    /**
     * Returns true only after changing the auto-grant flag. It returns false when the flag already
     * has the requested value, or when removal is asked for a site role or a project group.
     */
    private boolean setAutoGrantRoleInProject(String projectId, String roleid, boolean autoGrant,
            UserDO userDO, UserSessionKey sessionKey)
            throws SfApplicationException
    {
        // The role is loaded first so that its type and owning project can decide both the allowed
        // cases and which permission check applies.
        RoleDO role = rbacService.getRole(new RoleKey(roleid), new UserSessionKey[] {sessionKey});
        boolean canSet = true;
        // Enabling auto-grant on a site role throws. Disabling it just marks the request as a
        // no-op, but the project path below is still resolved, so an unknown project still fails.
        if ("Site".equals(role.getRoleType())) {
            if (autoGrant) {
                // site roles can't be set to auto-grant
                throw new NotSupportedException("Site roles can't be set to auto-grant");
            } else {
                canSet = false;
            }
        }
        ProjectPath prjPath = getProjectPath(projectId, sessionKey);
        // The group case mirrors the site case. For example, a site role with autoGrant false on
        // "pgroups.team-a" reaches here with canSet already false and returns false.
        if (prjPath.isProjectGroup()) {
            if (autoGrant) {
                // roles can't be set to auto-grant for project groups
                throw new NotSupportedException("Roles can't be set to auto-grant for project groups");
            } else {
                canSet = false;
            }
        }
        if (canSet) {
            ProjectKey prjKey = getProjectKey(projectId, sessionKey);
            // The current state is read before any permission check, so a request that changes
            // nothing returns false (304) without checking the caller's EDIT rights.
            boolean isAutoGranted = rbacService.isRoleAutoGranted(roleid, prjKey,
                    new UserSessionKey[]{sessionKey});
            // For example, autoGrant true with the role already auto-granted returns false here,
            // and the PUT answers 304.
            if (isAutoGranted == autoGrant) {
                return false;
            }
            // Ownership is decided by comparing the raw path identifier string with the owning
            // project's GUID. This differs from isRoleAutoGrantInProject, which compares
            // ProjectPath values.
            String roleOwnerProjectId = role.getCreatedInProjectId().getGuid();
            // When the path names the owning project, EDIT is checked on this specific role.
            // Otherwise general EDIT on the current project is enough.
            if (projectId.equals(roleOwnerProjectId)) {
                checkPermission(userDO.getUsername(), prjPath, 
                        RoleType.CATEGORY_EDIT.EDIT, role.key(), sessionKey);
            } else {
                checkGeneralPermission(userDO.getUsername(), prjPath, 
                        RoleType.CATEGORY_EDIT.EDIT, sessionKey);
            }
            // The same call both sets and clears the flag, and the autoGrant value decides which.
            // It runs only after the state comparison and the permission check have passed.
            rbacService.makeRoleAutoGranted(roleid, prjKey, autoGrant, 
                    new UserSessionKey[] {sessionKey});
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets the Link object used to create the list of Link's used in role list hypermedia
     * calculation.
     * 
     * @param pathBuilder
     *            the UriBuilder for this Role List, without parameters
     * @param id
     *            the current path entity
     * @param queryParams
     *            key, value for the query string
     * @return the link relative to the resource space
     */
    private static Link getLink(UriBuilder pathBuilder, String id, Map<String, Object> queryParams)
    {
        // build(id) fills the only template variable with the identifier, and getPath keeps just
        // the path. For the list endpoint, "proj1001" yields "/projects/proj1001/roles".
        UriBuilder uriBuilder = UriBuilder
                .fromPath(pathBuilder.build(id).getPath());
        // Parameters are appended in the map's iteration order. With the HashMap used by callers,
        // more than one entry would have no fixed order.
        for (Map.Entry<String, Object> entry : queryParams.entrySet()) {
            uriBuilder = uriBuilder.queryParam(entry.getKey(), entry.getValue());
        }
        // The "~" prefix goes before the built path and query, matching the relative form the
        // method documents, such as "~/projects/proj1001/roles?includeInherited=true".
        return new Link("~" + uriBuilder.build().toString());
    }
}
