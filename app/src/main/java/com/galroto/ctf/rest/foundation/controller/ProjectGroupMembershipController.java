/*
 * Exposes REST endpoints under /projectgroups that read and change three relationships of a
 * project group: the projects it contains, its members, and its admins. Each handler follows the
 * same steps. It resolves the path identifier to a ProjectPath with the inherited getProjectPath
 * and throws NoSuchObjectException unless that path is a project group. It then checks the
 * caller's permission, resolves a ProjectKey, and calls the core or access-control service. GET
 * endpoints need the group VIEW permission and PUT or DELETE endpoints need group ADMIN. The
 * member listing calls the admin listing so that admins appear with direct members.
 */
package com.galroto.ctf.rest.foundation.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.rest.foundation.entities.GetProjectGroupAssociationsEntity;
import com.galroto.ctf.rest.foundation.entities.GetProjectGroupMembersEntity;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectMemberList;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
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

@Api(value = "Project Group Membership", produces = "application/json", consumes = "application/json")
@Path("/projectgroups")
public class ProjectGroupMembershipController extends FoundationController {

    @GET
    @ApiOperation(value = "Gets project group projects", nickname = "getProjectGroupProjects",
            notes = "Project group identifier can be either projectId, or " +
                    "project path.",
            response = GetProjectGroupAssociationsEntity.class)
    @ApiResponses(value = {@ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid project group identifier")})
    @Path("/{projectgroupid:((?:proj(?:\\d+))|(pgroups\\.[-a-z0-9_]+))}/projects")
    public GetProjectGroupAssociationsEntity getProjectGroupProjects(
            @ApiParam(value="Project group identifier", required=true)
            @PathParam("projectgroupid") String projectGroupId,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {

        // A null path is treated like a non-group path, so an unresolvable identifier ends in a
        // 404 rather than a NullPointerException.
        ProjectPath prjPath = getProjectPath(projectGroupId, sessionKey);
        boolean isProjectGroup = prjPath != null && prjPath.isProjectGroup();

        // The existence check runs before the permission check, so an identifier that names an
        // ordinary project gives 404, not 403.
        if (!isProjectGroup) {
            throw new NoSuchObjectException(projectGroupId);
        }
        // The caller's own username is checked, taken from the injected UserDO, not any username
        // in the path.
        checkPermission(userDO.getUsername(), ProjectGroupType.CATEGORY_VIEW.VIEW, prjPath, sessionKey);

        // The key is resolved separately from the path because the core service works with
        // ProjectKey while permission checks take ProjectPath.
        ProjectKey prjKey = getProjectKey(projectGroupId, sessionKey);
        // The null second argument is passed as is; the result lists the projects that belong to
        // this group.
        ProjectList projectList = coreService.getMemberProjectsForProjectGroup(prjKey, null, sessionKey);

        // The entity echoes the identifier exactly as the client sent it, so a numeric or path
        // form is returned unchanged, and the version number lets it build links for the current
        // API space.
        GetProjectGroupAssociationsEntity result =
                GetProjectGroupAssociationsEntity.fromProjectList(projectGroupId, projectList, resourceSpace.getVersionNumber());

        return result;
    }

    @PUT
    @ApiOperation(value = "Adds project to project group", nickname = "addProjectToGroup",
            notes = "Project group and project identifiers can be either projectId, or " +
                    "project path.",
            code = 200)
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Project is added"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid project/project group identifier")})
    @Path("/{projectgroupid:((?:proj(?:\\d+))|(pgroups\\.[-a-z0-9_]+))}/projects/" +
            "{projectid:((?:proj(?:\\d+))|(projects\\.[-a-z0-9_]+))}")
    public Response addProjectToGroup(
            @ApiParam(value="Project group identifier", required=true)
            @PathParam("projectgroupid") String projectGroupId,
            @ApiParam(value="Project identifier", required=true)
            @PathParam("projectid") String projectId,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {

        // The group is resolved first so that a bad group identifier gives 404 before the project
        // identifier is looked at.
        ProjectPath projectGroupPath = getProjectPath(projectGroupId, sessionKey);

        if (projectGroupPath == null || !projectGroupPath.isProjectGroup()) {
            throw new NoSuchObjectException(projectGroupId);
        }

        // The project identifier route pattern accepts proj digits or projects.name, and passing a
        // group's numeric id here is rejected with 404 so groups cannot be nested.
        ProjectPath projectPath = getProjectPath(projectId, sessionKey);
        if (projectPath.isProjectGroup()) {
            throw new NoSuchObjectException(projectId);
        }

        // Adding needs ADMIN on both sides. The project is checked first, so a caller who lacks
        // both permissions gets the denial for the project.
        checkPermission(userDO.getUsername(), ProjectType.CATEGORY_ADMIN.ADMIN, projectPath, sessionKey);
        checkPermission(userDO.getUsername(), ProjectGroupType.CATEGORY_ADMIN.ADMIN, projectGroupPath, sessionKey);

        ProjectKey projGroupKey = getProjectKey(projectGroupId, sessionKey);
        ProjectKey projKey = getProjectKey(projectId, sessionKey);

        // The core call takes an array of GUIDs, so the single project is wrapped in a one-element
        // array.
        String[] projectIds = { projKey.getGuid() };

        coreService.addProjectToProjectGroup(projectIds, projGroupKey.getGuid(), sessionKey);
        // A successful add answers 200 with an empty body, matching the documented code.
        return Response.ok().build();
    }

    @DELETE
    @ApiOperation(value = "Removes project from group", nickname = "removeProjectFromGroup",
            notes = "Project group and project identifiers can be either projectId, or " +
                    "project path.",
            code = 204)
    @ApiResponses(value = {@ApiResponse(code = 204, message = "Project is removed"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid project/project group identifier")})
    @Path("/{projectgroupid:((?:proj(?:\\d+))|(pgroups\\.[-a-z0-9_]+))}/projects/" +
            "{projectid:((?:proj(?:\\d+))|(projects\\.[-a-z0-9_]+))}")
    public Response removeProjectFromGroup(
            @ApiParam(value="Project group identifier", required=true)
            @PathParam("projectgroupid") String projectGroupId,
            @ApiParam(value="Project identifier", required=true)
            @PathParam("projectid") String projectId,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {

        // Unlike the add endpoint, only the group is validated here.
        ProjectPath projectGroupPath = getProjectPath(projectGroupId, sessionKey);

        if (!projectGroupPath.isProjectGroup()) {
            throw new NoSuchObjectException(projectGroupId);
        }

        // Removing a project needs ADMIN only on the group, not on the project being removed.
        checkPermission(userDO.getUsername(), ProjectGroupType.CATEGORY_ADMIN.ADMIN, projectGroupPath, sessionKey);

        ProjectKey projGroupKey = getProjectKey(projectGroupId, sessionKey);
        ProjectKey projKey = getProjectKey(projectId, sessionKey);
        // The core call takes a GUID array, so the single project is wrapped as one element.
        String[] projectIds = { projKey.getGuid() };

        coreService.removeProjectsFromProjectGroup(projectIds, projGroupKey.getGuid(), sessionKey);
        // Removal answers 204 No Content, as declared in the annotations.
        return Response.noContent().build();
    }

    @GET
    @ApiOperation(value = "Gets project group members", nickname = "getProjectGroupMembers",
            notes = "Project group identifier can be either projectId, or " +
                    "project path.",
            response = GetProjectGroupMembersEntity.class)
    @ApiResponses(value = {@ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid project group identifier")})
    @Path("/{projectgroupid:((?:proj(?:\\d+))|(pgroups\\.[-a-z0-9_]+))}/members")
    public GetProjectGroupMembersEntity getProjectGroupMembers(
            @ApiParam(value="Project group identifier", required=true)
            @PathParam("projectgroupid") String projectGroupId,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {

        // This validation and VIEW check run again inside getProjectGroupAdmins below, so the
        // member listing performs both twice.
        ProjectPath prjPath = getProjectPath(projectGroupId, sessionKey);
        boolean isProjectGroup = prjPath != null && prjPath.isProjectGroup();

        if (!isProjectGroup) {
            throw new NoSuchObjectException(projectGroupId);
        }
        checkPermission(userDO.getUsername(), ProjectGroupType.CATEGORY_VIEW.VIEW, prjPath, sessionKey);


        // Only users with roles assigned directly on the group are fetched. Users who gain roles
        // through inheritance are not included by this call.
        boolean includeUsersWithInheritedRoles = false;
        ProjectKey prjKey = getProjectKey(projectGroupId, sessionKey);
        ProjectMemberList memberList = coreService.getProjectMembers(prjKey,
                includeUsersWithInheritedRoles, sessionKey);

        // Project Group allows to have specific project admins assigned.
        // We need to add them to the returned member list.
        GetProjectGroupMembersEntity admins = getProjectGroupAdmins(projectGroupId, sessionKey, userDO, resourceSpace);

        // The direct members and the admin entity are combined into one response. For example, a
        // group with two direct members and one admin yields an entity built from both lists.
        return GetProjectGroupMembersEntity.fromProjectMemberList(projectGroupId, memberList, admins, resourceSpace.getVersionNumber());
    }

    @PUT
    @ApiOperation(value = "Adds project group member", nickname = "addProjectGroupMember",
            notes = "Project group identifier can be either projectId, or " +
                    "project path.",
            code = 200)
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Project group member is added"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid username/project group identifier")})
    @Path("/{projectgroupid:((?:proj(?:\\d+))|(pgroups\\.[-a-z0-9_]+))}/members/{username}")
    public Response addProjectGroupMember(
            @ApiParam(value="Project group identifier", required=true)
            @PathParam("projectgroupid") String projectGroupId,
            @ApiParam(value="Username", required=true)
            @PathParam("username") String username,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {

        // There is no null guard on the path here, unlike the GET handlers.
        ProjectPath projectPath = getProjectPath(projectGroupId, sessionKey);

        if (!projectPath.isProjectGroup()) {
            throw new NoSuchObjectException(projectGroupId);
        }

        // Managing members needs the group ADMIN permission, not just VIEW.
        checkPermission(userDO.getUsername(), ProjectGroupType.CATEGORY_ADMIN.ADMIN, projectPath, sessionKey);

        // The username from the path is passed through unchanged to the core service, which
        // resolves the user.
        coreService.addProjectMember(getProjectKey(projectGroupId, sessionKey), username, sessionKey);
        return Response.ok().build();
    }

    @DELETE
    @ApiOperation(value = "Removes project group member", nickname = "removeProjectGroupMember",
            notes = "Project group identifier can be either projectId, or " +
                    "project path.",
            code = 204)
    @ApiResponses(value = {@ApiResponse(code = 204, message = "Project group member is removed"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid username/project group identifier")})
    @Path("/{projectgroupid:((?:proj(?:\\d+))|(pgroups\\.[-a-z0-9_]+))}/members/{username}")
    public Response removeProjectGroupMember(
            @ApiParam(value="Project group identifier", required=true)
            @PathParam("projectgroupid") String projectGroupId,
            @ApiParam(value="Username", required=true)
            @PathParam("username") String username,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {

        // The same group validation as the add endpoint applies, so a non-group identifier gives
        // 404.
        ProjectPath projectPath = getProjectPath(projectGroupId, sessionKey);

        if (!projectPath.isProjectGroup()) {
            throw new NoSuchObjectException(projectGroupId);
        }

        checkPermission(userDO.getUsername(), ProjectGroupType.CATEGORY_ADMIN.ADMIN, projectPath, sessionKey);

        // The group key is resolved inline. Any failure to find the user or membership comes from
        // the core service, not from this method.
        coreService.removeProjectMember(getProjectKey(projectGroupId, sessionKey), username, sessionKey);
        return Response.noContent().build();
    }

    @GET
    @ApiOperation(value = "Gets project group admins", nickname = "getProjectGroupAdmins",
            notes = "Project group identifier can be either projectId, or " +
                    "project path.",
            response = GetProjectGroupMembersEntity.class)
    @ApiResponses(value = {@ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid project group identifier")})
    @Path("/{projectgroupid:((?:proj(?:\\d+))|(pgroups\\.[-a-z0-9_]+))}/admins")
    public GetProjectGroupMembersEntity getProjectGroupAdmins(
            @ApiParam(value="Project group identifier", required=true)
            @PathParam("projectgroupid") String projectGroupId,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {

        // Admins are read from access control rather than from project membership, so this
        // endpoint does not depend on the member list.
        ProjectPath prjPath = getProjectPath(projectGroupId, sessionKey);
        boolean isProjectGroup = prjPath != null && prjPath.isProjectGroup();

        if (!isProjectGroup) {
            throw new NoSuchObjectException(projectGroupId);
        }
        checkPermission(userDO.getUsername(), ProjectGroupType.CATEGORY_VIEW.VIEW, prjPath, sessionKey);

        // Admins are the users holding the group ADMIN permission on the group's root folder path,
        // so the group's admin role is looked up as a folder permission.
        UserList userList = accessControlService.listUsersWithGeneralPermissionNoDefaultAccess(
                ProjectGroupType.CATEGORY_ADMIN.ADMIN, prjPath.getRootFolderPath(), sessionKey);

        // The entity is built from a UserList, while the member listing builds from a
        // ProjectMemberList; both produce the same response type.
        return GetProjectGroupMembersEntity.fromUserList(projectGroupId, userList, resourceSpace.getVersionNumber());
    }

    @PUT
    @ApiOperation(value = "Adds project group admin", nickname = "addProjectGroupAdmin",
            notes = "Project group identifier can be either projectId, or " +
                    "project path.",
            code = 200)
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Project group admin is added"),
                            @ApiResponse(code = 403, message = "Permission denied"),
                            @ApiResponse(code = 404, message = "Invalid username/project group identifier")})
    @Path("/{projectgroupid:((?:proj(?:\\d+))|(pgroups\\.[-a-z0-9_]+))}/admins/{username}")
    public Response addProjectGroupAdmin(
            @ApiParam(value="Project group identifier", required=true)
            @PathParam("projectgroupid") String projectGroupId,
            @ApiParam(value="Username", required=true)
            @PathParam("username") String username,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {

        ProjectPath projectPath = getProjectPath(projectGroupId, sessionKey);

        if (!projectPath.isProjectGroup()) {
            throw new NoSuchObjectException(projectGroupId);
        }

        checkPermission(userDO.getUsername(), ProjectGroupType.CATEGORY_ADMIN.ADMIN, projectPath, sessionKey);
        // The target user's data is loaded so their status can be checked before any permission is
        // granted.
        UserDO userData = userService.getUserData(username, sessionKey);

        // A null status is allowed through. A non-null status whose value differs from ACTIVE
        // rejects the request, and the message joins the username, a space and that status value.
        if (userData.getStatus() != null && !UserStatus.ACTIVE.getValue().equals(userData.getStatus().getValue())) {
            throw new InvalidUsernameException(
                            username + " " + userData.getStatus().getValue(), true);
        }
        // If the user is already an admin, the exception is swallowed, so repeating the PUT still
        // answers 200.
        try {
            accessControlService.makeProjectGroupAdmin(username, projectPath, sessionKey);
        } catch (ObjectAlreadyExistsException e) {
            // operation is idempoterent
        }
        // This line is reached both after a new grant and after an existing grant.
        return Response.ok().build();
    }

    @DELETE
    @ApiOperation(value = "Removes project group admin", nickname = "removeProjectGroupAdmin",
            notes = "Project group identifier can be either projectId, or " +
                    "project path.",
            code = 204)
    @ApiResponses(value = {@ApiResponse(code = 204, message = "Project group admin is removed"),
                            @ApiResponse(code = 403, message = "Permission denied"),
                            @ApiResponse(code = 404, message = "Invalid username/project group identifier")})
    @Path("/{projectgroupid:((?:proj(?:\\d+))|(pgroups\\.[-a-z0-9_]+))}/admins/{username}")
    public Response removeProjectGroupAdmin(
            @ApiParam(value="Project group identifier", required=true)
            @PathParam("projectgroupid") String projectGroupId,
            @ApiParam(value="Username", required=true)
            @PathParam("username") String username,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {

        // Only the group is validated; the username is passed straight to access control.
        ProjectPath projectPath = getProjectPath(projectGroupId, sessionKey);

        if (!projectPath.isProjectGroup()) {
            throw new NoSuchObjectException(projectGroupId);
        }

        checkPermission(userDO.getUsername(), ProjectGroupType.CATEGORY_ADMIN.ADMIN, projectPath, sessionKey);

        // Any error for a user who is not an admin comes from the access-control service. This
        // method does not catch it the way the add endpoint does.
        accessControlService.removeProjectGroupAdmin(username, projectPath, sessionKey);
        // Removal answers 204 No Content, as declared in the annotations.
        return Response.noContent().build();
    }
}
