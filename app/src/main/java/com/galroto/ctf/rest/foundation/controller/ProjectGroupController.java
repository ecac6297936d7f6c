package com.galroto.ctf.rest.foundation.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.rest.foundation.SortableProjectGroupList;
import com.galroto.ctf.rest.foundation.entities.GetProjectGroupEntity;
import com.galroto.ctf.rest.foundation.entities.GetProjectGroupsEntity;
import com.galroto.ctf.rest.foundation.entities.PatchProjectGroupEntity;
import com.galroto.ctf.rest.foundation.entities.PostProjectGroupEntity;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.rest.EntityTagHelper;
import com.galroto.rest.PATCH;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DetailedProjectList;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectStatus;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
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

/**
 * Item paths accept either "proj" followed by digits or "pgroups." followed by lowercase letters,
 * digits, '-' or '_'. Any other identifier never matches these endpoints.
 */
@Api(value = "Project Groups", produces = "application/json", consumes = "application/json") @Path("/projectgroups")
public class ProjectGroupController extends FoundationController {

    private static final Logger smLogger = Logger.getLogger(ProjectGroupController.class);

    /**
     * REST API for listing a specific number of project groups
     *
     * @param sortBy      Name of the column to sort by. Defaults to "dateCreated".
     * @param offset      Offset for pagination. Defaults to "0".
     * @param count       Maximum project groups to be returned in one call. Defaults to "25".
     * @param sessionKey  Security token
     * @param userDO      User
     * @param responseCtx Resource space
     * @return Paginated list of project group entity objects.
     * @throws SfApplicationException
     */
    @ApiOperation(value = "Gets paginated project group list", nickname = "getProjectGroups", response = GetProjectGroupsEntity.class)
    @ApiResponses(value = { @ApiResponse(code = 500, message = "Invalid sort by column name") })
    @GET public GetProjectGroupsEntity getItems(
            @ApiParam(value = "Sort by column name", required = false, allowableValues = "id, title, dateCreated")
            @DefaultValue(value = "dateCreated") @QueryParam("sortby") String sortBy,
            @ApiParam(value = "Offset", required = false) @DefaultValue(value = "0") @QueryParam("offset") int offset,
            @ApiParam(value = "Max. number of project groups to be returned in one call",
                    required = false) @DefaultValue(value = "25") @QueryParam("count") int count,
            @Context UserSessionKey sessionKey, @Context UserDO userDO, @Context ResourceSpace responseCtx)
            throws SfApplicationException {

        // Checked before any data is read, so a caller without list permission gets no partial
        // result.
        if (!hasGeneralPermission(userDO.getUsername(), ProjectGroupType.CATEGORY_VIEW.LIST, sessionKey, false)) {
            throw new RBACPermissionDeniedException(
                    "Only Super-users or users with projectgroup view-list permission can list project groups");
        }

        DetailedProjectList projectGroupList = this.coreService.listProjectGroups(null, sessionKey);

        // The raw sortby value goes straight to the wrapper. The documented response for an
        // unknown column is 500, not 400.
        SortableProjectGroupList wrapper = new SortableProjectGroupList(sortBy, projectGroupList);
        // The complete group list is fetched first, and the offset and count window is applied
        // afterwards. With offset 25 and count 25, the second page is returned.
        return GetProjectGroupsEntity
                .fromProjectGroupList(wrapper, offset, count, responseCtx.getVersionNumber());
    }

    /**
     * REST API for creating a new project group
     *
     * @param entity      Input entity
     * @param sessionKey  Security token
     * @param userDO      User
     * @param responseCtx Resource space
     * @return Created project group entity
     * @throws SfApplicationException
     */
    @ApiOperation(value = "Creates project group", nickname = "createProjectGroup", code = 201, consumes = "application/json", responseHeaders = {
            @ResponseHeader(name = "Location", description = "Project group endpoint", response = URI.class) }) @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Project group is created successfully."),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "Invalid project group name, project group already exists") })
    @POST public Response postItem(
            @ApiParam(value = "New project group data", required = true) PostProjectGroupEntity entity,
            @Context UserSessionKey sessionKey, @Context UserDO userDO, @Context ResourceSpace responseCtx)
            throws SfApplicationException {

        // Uses a general permission rather than a path-based one, because the group has no path
        // until it is created.
        if (!hasGeneralPermission(userDO.getUsername(), ProjectGroupType.CATEGORY_CREATE.CREATE, sessionKey, false)) {
            throw new RBACPermissionDeniedException(
                    "You must be a site administrator (or) you must have Project Group Create permissions to create a project group.");
        }

        ProjectDO project = this.coreService.createProjectGroup(entity.getTitle(), entity.getDescription(), sessionKey);
        GetProjectGroupEntity responseEntity = GetProjectGroupEntity
                .fromProjectDO(project, responseCtx.getVersionNumber());

        URI location = null;
        // The method name "getItem" is looked up by string, so renaming getItem breaks this link.
        // The link is built from the new group's GUID, which matches the proj-digits form of the
        // path pattern.
        Link locationLink = Link.toMethod(ProjectGroupController.class, "getItem", project.getId().getGuid());
        if (locationLink != null) {
            try {
                location = locationLink.toAbsoluteUri(responseCtx.getBaseUri());
            } catch (MalformedURLException e) {
                // A failed Location URI is logged only at debug level, and location stays null.
                if (smLogger.isDebugEnabled()) {
                    smLogger.debug("Failed to create location URI", e);
                }
            }
        }
        // The strong ETag is the version number as a string. getItem and patchItem build it the
        // same way, so a tag from any of them can be sent back in If-Match.
        return Response.created(location).entity(responseEntity)
                .tag(new EntityTag(String.valueOf(responseEntity.getVersion()), false)).build();
    }

    /**
     * REST API to read specific project group
     *
     * @param projectGroupId Project group identifier
     * @param sessionKey     Security Token
     * @param userDO         User
     * @param responseCtx    Resource space
     * @return Project Group entity
     * @throws SfApplicationException
     */
    @ApiOperation(value = "Gets project group information", nickname = "getProjectGroup", notes = "Project group identifier can be either projectId, or project path.", response = GetProjectGroupEntity.class, responseHeaders = {
            @ResponseHeader(name = "ETag", description = "Project version", response = String.class) })
    @Path("/{projectgroupid:((?:proj(?:\\d+))|(pgroups\\.[-a-z0-9_]+))}")
    @GET public Response getItem(
            @ApiParam(value = "Project group identifier", required = true) @PathParam("projectgroupid") String projectGroupId,
            @Context UserSessionKey sessionKey, @Context UserDO userDO, @Context ResourceSpace responseCtx)
            throws SfApplicationException {

        // Obtain Project Path
        ProjectPath prjPath = getProjectPath(projectGroupId, sessionKey);

        // Check whether it is a project group or not
        if (!prjPath.isProjectGroup()) {
            // A path that resolves to a non-group is also answered as not found. This check runs
            // before the permission check, so such a request never reaches it.
            throw new NoSuchObjectException(projectGroupId);
        }
        // View permission is checked against this group's own path, not as a site-wide permission.
        checkGeneralPermission(userDO.getUsername(), prjPath, ProjectGroupType.CATEGORY_VIEW.VIEW, sessionKey);

        // Obtain ProjectKey from the input identifier
        ProjectKey prjKey = getProjectKey(projectGroupId, sessionKey);

        ProjectDO prjDo = this.coreService.getProjectData(prjKey, true, true, sessionKey);

        // Groups that are not active are reported exactly like missing ones, so a client cannot
        // tell an inactive group from an unknown identifier.
        if (!ProjectStatus.ACTIVE.getValue().equals(prjDo.getStatus())) {
            // we only support fetching of active project groups
            smLogger.warn("Project Group status is not active");
            throw new NoSuchObjectException(projectGroupId);
        }

        GetProjectGroupEntity prjEntity = GetProjectGroupEntity.fromProjectDO(prjDo, responseCtx.getVersionNumber());
        return Response.ok().entity(prjEntity).tag(new EntityTag(String.valueOf(prjEntity.getVersion()), false))
                .build();
    }

    /**
     * Partial update of a project group
     *
     * @param entity         Updated project group info
     * @param ifMatch        Resource version
     * @param projectGroupId Project group identifier
     * @param sessionKey     Security token
     * @param userDO         User
     * @param responseCtx    Resource space
     * @throws SfApplicationException
     */
    @ApiOperation(value = "Updates project group data", nickname = "updateProjectGroup", notes = "Project group identifier can be either projectId, or project path.", response = GetProjectGroupEntity.class, responseHeaders = {
            @ResponseHeader(name = "ETag", description = "Project group version", response = String.class) }, consumes = "application/json") @ApiResponses(value = {
            @ApiResponse(code = 304, message = "Project group data is up to date."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid project group identifier"),
            @ApiResponse(code = 409, message = "Conflict"),
            @ApiResponse(code = 412, message = "Missing If-Match header") })
    @Path("/{projectgroupid:((?:proj(?:\\d+))|(pgroups\\.[-a-z0-9_]+))}")
    @PATCH public Response patchItem(
            @ApiParam(value = "Updated project group info", required = true) PatchProjectGroupEntity entity,
            @ApiParam(value = "Project version", required = true) @HeaderParam("If-Match") EntityTag ifMatch,
            @PathParam("projectgroupid") String projectGroupId, @Context UserSessionKey sessionKey,
            @Context UserDO userDO, @Context ResourceSpace responseCtx) throws SfApplicationException {

        // Validate the input entity
        entity.validate();

        // Obtain Project Path
        ProjectPath prjPath = getProjectPath(projectGroupId, sessionKey);
        if (!prjPath.isProjectGroup()) {
            throw new NoSuchObjectException(projectGroupId);
        }
        // Requires admin permission on the resolved path. The entity has already been validated
        // above, so a malformed body is rejected before the identifier is resolved or permission
        // is checked.
        checkPermission(userDO.getUsername(), ProjectGroupType.CATEGORY_ADMIN.ADMIN, prjPath, sessionKey);

        // Obtain ProjectKey from the input identifier
        ProjectKey prjKey = getProjectKey(projectGroupId, sessionKey);

        // Retrieve latest project data for validating version
        ProjectDO prjDo = this.coreService.getProjectData(prjKey, sessionKey);

        // Validate the version
        EntityTagHelper.validateIfMatch(ifMatch, new EntityTag(String.valueOf(prjDo.getVersion()), false));

        // Update project data from entity object contents
        boolean isDirty = entity.updateProjectDo(prjDo);
        // The If-Match check has already passed at this point. An unchanged entity returns 304
        // with the current version tag and writes nothing.
        if (!isDirty) {
            // Nothing to save. Input entity and stored project data are equal.
            return Response.notModified().tag(new EntityTag(String.valueOf(prjDo.getVersion()), false)).build();
        }

        // Store the updated project data.
        this.coreService.setProjectData(prjDo, sessionKey);

        // Re-reads after saving, so the returned body and ETag come from the stored record rather
        // than from the locally edited object.
        prjDo = this.coreService.getProjectData(prjDo.key(), sessionKey);
        GetProjectGroupEntity prjEntity = GetProjectGroupEntity.fromProjectDO(prjDo, responseCtx.getVersionNumber());
        return Response.ok().entity(prjEntity).tag(new EntityTag(String.valueOf(prjEntity.getVersion()), false))
                .build();
    }

    /**
     * Deletes a project group.
     *
     * @param projectGoupId  Project group identifier
     * @param force          If it is true, all nested projects will be deleted together with the
     *                       project group.
     * @param sessionKey     Security token
     * @param userDO         User
     * @throws SfApplicationException
     */
    @ApiOperation(value = "Deletes a project group", nickname = "deleteProjectGroup", notes = "Project group identifier can be either projectId, or project path.", code = 204) @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Project group is deleted."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid project group identifier") })
    @Path("/{projectgroupid:((?:proj(?:\\d+))|(pgroups\\.[-a-z0-9_]+))}")
    @DELETE public Response deleteItem(@PathParam("projectgroupid") String projectGoupId,
            @DefaultValue(value = "false") @QueryParam("force") boolean force, @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {

        ProjectPath prjPath = getProjectPath(projectGoupId, sessionKey);

        // The path is resolved first because delete permission is checked against it. The key is
        // resolved only after that check passes.
        checkPermission(userDO.getUsername(), ProjectGroupType.CATEGORY_DELETE.DELETE, prjPath, sessionKey);

        // Obtain ProjectKey from the input identifier
        ProjectKey key = getProjectKey(projectGoupId, sessionKey);

        // When force is true, nested projects are deleted together with the group.
        this.coreService.deleteProjectGroup(key, force, sessionKey);
        return Response.noContent().build();
    }
}
