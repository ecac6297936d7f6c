/*
 * Serves the /projects REST resource: it lists projects, returns a single project, reports a
 * project's disk usage, creates, patches, locks, unlocks and deletes projects. Each per-project
 * endpoint turns the identifier in the URL into a ProjectPath for permission checks and a
 * ProjectKey for service calls. Most of the work goes to the core, template, access-control,
 * file-storage and pluggable services, several of which come from FoundationController. The
 * project's version number is sent as a strong ETag, and PATCH checks it against If-Match before
 * writing. Access levels travel as the strings "gated", "private" and "public", and toAccessLevel
 * and toAccessLevelString map them to and from RBAC user-class constants.
 */
package com.galroto.ctf.rest.foundation.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.filestorage.service.FileStorageService;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.rest.foundation.SortableProjectList;
import com.galroto.ctf.rest.foundation.entities.GetProjectEntity;
import com.galroto.ctf.rest.foundation.entities.GetProjectsEntity;
import com.galroto.ctf.rest.foundation.entities.PatchProjectEntity;
import com.galroto.ctf.rest.foundation.entities.PostProjectEntity;
import com.galroto.ctf.rest.foundation.entities.UnpagedProjectsEntity;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.template.service.TemplateService;
import com.galroto.rest.EntityTagHelper;
import com.galroto.rest.PATCH;
import com.jalvinex.sf.common.access.rbac.RBACConstants;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectListFilter;
import com.jalvinex.sf.server.services.core.ProjectStatus;
import com.jalvinex.sf.server.services.pluggable.IntegratedAppDisabledException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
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
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Every per-project path below uses the same pattern for projectid: either "proj" followed by
 * digits, or "projects." followed by lowercase letters, digits, hyphens or underscores. Any other
 * identifier matches no route here.
 */
@Api(value = "Projects", consumes = MediaType.APPLICATION_JSON, produces = MediaType.APPLICATION_JSON)
@Path("/projects")
public class ProjectController extends FoundationController {

    /**
     * Failures in optional steps are logged here and not thrown: the default access level, the
     * access level of a new project, the Location URI and enabling EventQ.
     */
    private static final Logger smLogger = Logger.getLogger(ProjectController.class);

    /**
     * Used only by postItem, and only when the request names a template.
     */
    @Inject
    TemplateService templateService;

    /**
     * Enables the "EventQ" component on each newly created project.
     */
    @Inject
    private PluggableService pluggableService;

    /**
     * Used only by getProjectDiskUsage.
     */
    @Inject
    private FileStorageService fileStorageService; 

    /**
     * Fetches the whole filtered list, wraps it for sorting, then lets GetProjectsEntity cut out
     * the page given by offset and count. Defaults are sortby=dateCreated, offset=0, count=25.
     */
    @GET
    @ApiOperation(value = "Gets paginated project list.", notes = "The list includes only the projects for which the current user has " +
            "permission to view.", response = GetProjectsEntity.class, nickname = "getProjects")
    @ApiResponses(@ApiResponse(code = 500, message = "Invalid sort by column name"))
    public GetProjectsEntity getItems(@ApiParam(value = "Sort by column name", required = false, allowableValues = "id, title, dateCreated")
                                      @DefaultValue("dateCreated") @QueryParam("sortby") String sortby,
									  @DefaultValue("false") @QueryParam("fetchHierarchyPath") boolean fetchHierarchyPath,
                                      @ApiParam(value = "Offset", required = false) @DefaultValue("0") @QueryParam("offset") int offset,
                                      @ApiParam(value = "Max. number of projects to be returned in one call", required = false) @DefaultValue("25") @QueryParam("count") int count,
                                      @QueryParam("searchvalue") String searchvalue,
                                      @Context UserSessionKey sessionKey,
                                      @Context UserDO userDO,
                                      @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // Checked before the backend query so a bad column name fails without loading any
        // projects.
        SortableProjectList.checkSortBy(sortby);
        // A null filter, used when searchvalue is null or empty, means getProjectList applies no
        // title filter.
        FilterOrCombiner filter = null;
        if (!StringUtil.isEmpty(searchvalue)) {
            filter = new FilterOrCombiner();
            // A single case of the OR combiner: titles containing searchvalue.
            filter.add(StringFilter.newContainsFilter(ProjectListFilter.TITLE, searchvalue));
        }
        ProjectList rmiList = coreService.getProjectList(filter, fetchHierarchyPath, sessionKey);
        // The raw list is sorted by sortby, and fetchHierarchyPath is passed along with it.
        SortableProjectList sortableList = new SortableProjectList(sortby, fetchHierarchyPath, rmiList);
        
        return GetProjectsEntity.fromProjectList(sortableList, offset, count, resourceSpace.getVersionNumber(), false);
    }

    /**
     * Unlike getItems, the subproject list has no offset or count, and the parent is resolved to a
     * key first, so an unknown identifier fails before the list is fetched.
     */
    @GET
    @ApiOperation(value = "Gets subproject list.", notes = "Project identifier can be either projectId, or project path.",
            		response = UnpagedProjectsEntity.class, nickname = "getSubprojects")
    @ApiResponses({
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid project identifier"),
            @ApiResponse(code = 500, message = "Invalid sort by column name")})
    @Path("/{projectid:((?:proj(?:\\d+))|(projects\\.[-a-z0-9_]+))}/subprojects")
    public UnpagedProjectsEntity getSubprojects( 
    		@ApiParam(value = "Sort by column name", required = false, allowableValues = "id, title, dateCreated") @DefaultValue("dateCreated") @QueryParam("sortby") String sortby, 
            @DefaultValue("false") @QueryParam("fetchHierarchyPath") boolean fetchHierarchyPath,
            @ApiParam(value = "Project identifier", required = true) @PathParam("projectid") String projectid,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace)
            throws SfApplicationException {
        SortableProjectList.checkSortBy(sortby);
        // Accepts either identifier form matched by the path pattern.
        ProjectKey prjKey = getProjectKey(projectid, sessionKey);
        ProjectList rmiList = coreService.getSubprojectList(prjKey, fetchHierarchyPath, sessionKey);
        SortableProjectList sortableList = new SortableProjectList(sortby, fetchHierarchyPath, rmiList);
        
        // Receives the identifier exactly as the caller wrote it, not the resolved key.
        return UnpagedProjectsEntity.getSubprojectsEntity(projectid, sortableList, resourceSpace.getVersionNumber());
    }

    /**
     * Returns 404 for project groups, for projects the service cannot resolve, and for projects
     * whose status is not active. The version is returned as the ETag.
     */
    @GET
    @ApiOperation(value = "Gets project information", response = GetProjectEntity.class, 
        notes = "Project identifier can be either projectId, or project path.",
        nickname = "getProject",
        responseHeaders = @ResponseHeader(name = HttpHeaders.ETAG, description = "Project version", response = String.class))
    @Path("/{projectid:((?:proj(?:\\d+))|(projects\\.[-a-z0-9_]+))}")
    public Response getItem(@ApiParam(value = "Project identifier", required = true) @PathParam("projectid") String projectid,
                            @Context UserSessionKey sessionKey,
                            @Context UserDO userDO,
                            @Context ResourceSpace resourceSpace) throws SfApplicationException {

        // The path is resolved before the key, so the group check and the permission check run
        // before any project data is loaded.
        ProjectPath prjPath = getProjectPath(projectid, sessionKey);
        
        // Project groups use the same identifier syntax but are reported as not found, not as a
        // different resource.
        if (prjPath.isProjectGroup()) {
            throw new NoSuchObjectException(projectid);
        }
        
        // The caller needs view permission on this specific project path.
        checkPermission(userDO.getUsername(), ProjectType.CATEGORY_VIEW.VIEW, prjPath, sessionKey);

        ProjectKey prjKey = getProjectKey(projectid, sessionKey);
        ProjectDO prjDo = coreService.getProjectData(prjKey, true, true, sessionKey);
        // The equals call is made on ACTIVE's value, so a null status also ends in
        // NoSuchObjectException. Inactive projects look exactly like missing ones to the client.
        if (!ProjectStatus.ACTIVE.getValue().equals(prjDo.getStatus())) {
            smLogger.warn("Project/template status is not active");
            throw new NoSuchObjectException(projectid);
        }

        // The entity is built for the API version taken from the request's resource space.
        GetProjectEntity prjEntity = GetProjectEntity.fromProjectDO(prjDo, resourceSpace.getVersionNumber());
        
        // If access level is not set, fall back to the configured default project access.
        // Failures here are only logged.
        if (StringUtil.isEmpty(prjEntity.getAccessLevel())) {
            // Any exception here is swallowed, and the response goes out with the access level
            // still empty.
            try {
                ConfigurationDO config = this.configurationHelperBean.getConfiguration();
                String defaultAccessLevel = config.getDefaultProjectAccess();
                // toAccessLevel is used only to check that the configured default is one of the
                // three known strings; any other value leaves the access level unset.
                if (toAccessLevel(defaultAccessLevel) != null) {
                    prjEntity.setAccessLevel(defaultAccessLevel);
                }

            } catch (Exception exc) {
                if (smLogger.isDebugEnabled()) {
                    smLogger.debug("Failed to get default project access level", exc);
                }
            }
        }

        // The second EntityTag argument false makes the tag strong. Clients must send this value
        // back in If-Match when they PATCH.
        return Response.ok().entity(prjEntity).tag(new EntityTag(String.valueOf(prjEntity.getVersion()), false)).build();
    }
    
    /**
     * Uses the same group and view-permission checks as getItem but skips the active-status check.
     * The result is a plain byte count from file storage.
     */
    @GET
    @ApiOperation(value = "Gets project disk usage in bytes", notes = "Project identifier can be either projectId, or project path.", nickname = "getProjectDiskUsage")
    @Path("/{projectid:((?:proj(?:\\d+))|(projects\\.[-a-z0-9_]+))}/diskusage")
    public long getProjectDiskUsage(@ApiParam(value = "Project identifier", required = true) @PathParam("projectid") String projectid,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {

        ProjectPath prjPath = getProjectPath(projectid, sessionKey);
        
        if (prjPath.isProjectGroup()) {
            throw new NoSuchObjectException(projectid);
        }
        
        checkPermission(userDO.getUsername(), ProjectType.CATEGORY_VIEW.VIEW, prjPath, sessionKey);

        ProjectKey prjKey = getProjectKey(projectid, sessionKey);
        return fileStorageService.getProjectDiskUsage(prjKey, sessionKey);
    }
    

    /**
     * Returns 200 when the lock state changes and 304 when the project is already locked; the
     * permission check happens even in the 304 case.
     */
    @PUT
    @ApiOperation(value = "Locks a project", notes = "Project identifier can be either projectId, or project path.")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Project is locked."),
            @ApiResponse(code = 304, message = "Project is already locked."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid project identifier")})
    @Path("/{projectid:((?:proj(?:\\d+))|(projects\\.[-a-z0-9_]+))}/lock")
    public Response lockProject(@PathParam("projectid") String projectid,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {

        // false means the project's lock state already matched the request, so nothing was
        // written.
        if (!trySetLocked(projectid, true, userDO, sessionKey)) {
           return Response.notModified().build();
        }

        return Response.ok().build();
    }

    /**
     * Permission is checked at the general level, not against this project's path. The identifier
     * is then resolved, so an unknown project still needs delete permission before it reports 404.
     */
    @DELETE
    @ApiOperation(value = "Deletes a project", code = 204, notes = "Project identifier can be either projectId, or project path." )
    @ApiResponses({
            @ApiResponse(code = 204, message = "Project is deleted."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid project identifier")})
    @Path("/{projectid:((?:proj(?:\\d+))|(projects\\.[-a-z0-9_]+))}")
    public Response deleteItem(@PathParam("projectid") String projectid,
            @DefaultValue("true") @QueryParam("notify")boolean notify, 
            @DefaultValue("false") @QueryParam("force")boolean force,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {
    	
        // The general delete-project permission is required, whatever the project.
        checkGeneralPermission(userDO.getUsername(), ProjectType.CATEGORY_DELETE.DELETE_PROJECT, sessionKey);

        ProjectKey key = getProjectKey(projectid, sessionKey);
        // notify is passed negated, so the default notify=true passes false here. force is passed
        // unchanged and defaults to false.
        coreService.deleteProject(key, !notify, force, sessionKey);
        return Response.noContent().build();
    }

    /**
     * Mirrors lockProject on the same /lock path, using DELETE: 304 if the project is already
     * unlocked.
     */
    @DELETE
    @ApiOperation(value = "Unlocks a project", notes = "Project identifier can be either projectId, or project path.")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Project is unlocked."),
            @ApiResponse(code = 304, message = "Project is already unlocked."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid project identifier")})
    @Path("/{projectid:((?:proj(?:\\d+))|(projects\\.[-a-z0-9_]+))}/lock")
    public Response unlockProject(@PathParam("projectid") String projectid,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {

        if (!trySetLocked(projectid, false, userDO, sessionKey)) {
          return Response.notModified().build();
        }

        return Response.ok().build();

    }

    /**
     * The order is validate, resolve, check admin permission, load, check If-Match, then write
     * only what changed. A 200 carries the reloaded project and its new version; a 304 carries the
     * current version.
     */
    @PATCH
    @ApiOperation(value = "Updates project data",
        response = GetProjectEntity.class,
        responseHeaders = @ResponseHeader(name = HttpHeaders.ETAG, description = "Project version", response = String.class),
        notes = "Project identifier can be either projectId, or project path.", consumes = MediaType.APPLICATION_JSON, nickname = "updateProject")
    @ApiResponses({
        @ApiResponse(code = 304, message = "Project data is up to date."),
        @ApiResponse(code = 403, message = "Permission denied"),
        @ApiResponse(code = 404, message = "Invalid project identifier"),
        @ApiResponse(code = 409, message = "Conflict"),
        @ApiResponse(code = 412, message = "Missing If-Match header")})
    @Path("/{projectid:((?:proj(?:\\d+))|(projects\\.[-a-z0-9_]+))}")
    public Response patchItem(@ApiParam(value = "Updated project info", required = true) PatchProjectEntity entity,
        @ApiParam(value = "Project version", required = true) @HeaderParam(HttpHeaders.IF_MATCH) EntityTag ifMatch,
                              @PathParam("projectid") String projectid,
                              @Context UserSessionKey sessionKey,
                              @Context UserDO userDO,
                              @Context ResourceSpace resourceSpace)
            throws SfApplicationException {

        // Validated before any lookup, so a malformed body fails without touching the project.
        entity.validate();

        ProjectPath prjPath = getProjectPath(projectid, sessionKey);

        // Admin permission on the project path is required even when the patch turns out to change
        // nothing.
        checkPermission(userDO.getUsername(), ProjectType.CATEGORY_ADMIN.ADMIN, prjPath, sessionKey);

        ProjectKey prjKey = getProjectKey(projectid, sessionKey);
        ProjectDO prjDo = coreService.getProjectData(prjKey, sessionKey);
        // Compares the client's If-Match with the current version before any write. The outcomes
        // for a missing or stale tag are left to EntityTagHelper; the annotations list 412 and
        // 409.
        EntityTagHelper.validateIfMatch(ifMatch, new EntityTag(String.valueOf(prjDo.getVersion()), false));
        
        // updateProjectDo changes prjDo in place and reports whether anything differed, so
        // setProjectData runs only when needed.
        boolean isModified = entity.updateProjectDo(prjDo);
        if (isModified) {
            coreService.setProjectData(prjDo, sessionKey);
        }

        // The access level goes through the access-control service, apart from setProjectData, and
        // |= keeps a change from either step. Example: if only accessLevel changes, isModified
        // goes from false to true.
        isModified |= setProjectAccessLevel(prjDo, entity.getAccessLevel(), sessionKey);
        
        if (isModified) {
            // Reloaded so the response and its ETag show the version after both writes, not the
            // stale copy.
            prjDo = coreService.getProjectData(prjDo.key(), sessionKey);
            GetProjectEntity prjEntity = GetProjectEntity.fromProjectDO(prjDo, resourceSpace.getVersionNumber());
            return Response.ok().entity(prjEntity).tag(new EntityTag(String.valueOf(prjEntity.getVersion()), false)).build();
        }

        // Nothing changed, so the client gets 304 with the version it already has.
        return Response.notModified().tag(new EntityTag(String.valueOf(prjDo.getVersion()), false)).build();
    }

    /**
     * Creates the project, enables EventQ, applies any requested access level, and returns 201
     * with the new project and its version tag. Only the creation itself can fail the request; the
     * later steps log their failures.
     */
    @POST
    @ApiOperation(value = "Creates project",
      code = 201, 
      nickname = "createProject",
      consumes = MediaType.APPLICATION_JSON, 
      responseHeaders = {
            @ResponseHeader(name = HttpHeaders.LOCATION, 
                description = "Project endpoint", 
                response = URI.class)
        })
    @ApiResponses({
        @ApiResponse(code = 201, message = "Project is created successfully."),
        @ApiResponse(code = 400, message = "Invalid parameter"),
        @ApiResponse(code = 403, message = "Permission denied"),
        @ApiResponse(code = 500, message = "Invalid project name, project already exists, invalid template")
    })
    public Response postItem(@ApiParam(value = "New project data", required = true) PostProjectEntity entity,
                             @Context UserSessionKey sessionKey,
                             @Context UserDO userDO,
                             @Context ResourceSpace resourceSpace)
            throws SfApplicationException {

        // General create permission is checked before the body is validated, so callers without it
        // get a permission error even for invalid input.
        checkGeneralPermission(userDO.getUsername(), ProjectType.CATEGORY_CREATE.CREATE_PROJECT, sessionKey);

        entity.validate();

        ProjectDO project = null;

        // If a template is specified, just create a project using the template. Otherwise, create an empty project.
        if (StringUtil.isEmpty(entity.getTemplateId())) {
            // No template: an empty project built from name, title and description only.
            project = coreService.createProject(entity.getName(), entity.getTitle(), entity.getDescription(), sessionKey);
        } else {

            // The template id is wrapped directly as a ProjectKey, without the identifier
            // resolution used by the other endpoints.
            ProjectKey templateKey = new ProjectKey(entity.getTemplateId());
            project = templateService.createProjectFromTemplate(
                                            templateKey,
                                            entity.getName(),
                                            entity.getTitle(),
                                            entity.getDescription(),
                                            sessionKey
                               );

        } 

        // Runs for both the template and the empty-project path; the listed failures are only
        // logged.
        enableOrchestrateComponent(project, sessionKey);

        try {
            // The project is reloaded only when the access level actually changed, so the returned
            // entity shows it. Any failure is swallowed and the project stays created with its
            // existing access.
            if (setProjectAccessLevel(project, entity.getAccessLevel(), sessionKey)) {
                project = coreService.getProjectData(project.key(), sessionKey);
            }
        } catch (Exception exc) {
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("Failed to set new project's access level", exc);
            }
        }

        URI location = null;
        // Points at getItem using the new project's GUID. location stays null if no link is
        // produced or the URI is malformed.
        Link locationLink = Link.toMethod(ProjectController.class, "getItem", project.getId().getGuid());

        if (locationLink != null) {
            try {
                location = locationLink.toAbsoluteUri(resourceSpace.getBaseUri());
            } catch (MalformedURLException e) {
                if (smLogger.isDebugEnabled()) {
                    smLogger.debug("Failed to create location URI", e);
                }
            }
        }
        
        GetProjectEntity responseEntity = GetProjectEntity.fromProjectDO(project, resourceSpace.getVersionNumber());
        return Response.created(location)
                .entity(responseEntity)
                .tag(new EntityTag(String.valueOf(responseEntity.getVersion()), false))
                .build();
    }

    /**
     * Tries to enable the "EventQ" component on the given project without letting the four listed
     * failure types stop project creation.
     */
    private void enableOrchestrateComponent(ProjectDO projectDO, UserSessionKey sessionKey) throws
            SfApplicationException {
        try {
            pluggableService.enablePluggableComponent(projectDO.key(), "EventQ", sessionKey);
        } catch (RBACPermissionDeniedException | IntegratedAppDisabledException | NoSuchObjectException |
                SfSystemException e) {
            // Only the four exception types in the multi-catch are logged as warnings; any other
            // SfApplicationException propagates to the caller.
            smLogger.warn(e.getErrorMessage(), e);
        }
    }

    /**
     * Returns true only when it wrote a new lock state. Data is loaded before the permission check
     * because the locked flag decides which check applies. The path is resolved on its own from
     * the same id.
     */
    private boolean trySetLocked(String id, boolean lock, UserDO userDo, UserSessionKey sessionKey) throws SfApplicationException{
        ProjectKey prjKey = getProjectKey(id, sessionKey);
        ProjectDO prjDo = coreService.getProjectData(prjKey, sessionKey);

        ProjectPath prjPath = getProjectPath(id, sessionKey);

        // A locked project is checked through the general admin permission,
        // an unlocked one through the project admin permission.
 
        if (prjDo.getLocked()) {
            // This overload takes the project path and a true flag, unlike the overload used by
            // deleteItem and postItem.
            checkGeneralPermission(userDo.getUsername(), prjPath, ProjectType.CATEGORY_ADMIN.ADMIN, sessionKey, true);
        } else {
            checkPermission(userDo.getUsername(), ProjectType.CATEGORY_ADMIN.ADMIN, prjPath, sessionKey);
        }


        // The no-op comparison comes after the permission check, so a caller without permission is
        // refused even when nothing would change.
        if (lock == prjDo.getLocked()) {
            return false;
        } 
        
        prjDo.setLocked(lock);
    	// The whole ProjectDO loaded above is written back with only the locked flag changed.
    	coreService.setProjectData(prjDo, sessionKey);

    	return true;
    }

    /**
     * Returns true only when one of the three access-control calls was made. A null or unknown
     * string gives a null level and returns false with no call, and so does a level equal to the
     * current one. Example: "private" on a project whose level is DEFAULT_USER_CLASS_ALL calls
     * makeProjectPrivate and returns true.
     */
    private boolean setProjectAccessLevel(ProjectDO prjDo, String accessLevelString, UserSessionKey sessionKey) throws SfApplicationException {
        Integer newAccessLevel = toAccessLevel(accessLevelString);
        boolean result = false;
        
        if (newAccessLevel != null && !newAccessLevel.equals(prjDo.getAccessLevel())) {
            // accessLevelString cannot be null here, because toAccessLevel returns non-null only
            // for the three literals, so at most one of these branches matches.
            if (accessLevelString.equals("gated")) {
                accessControlService.makeProjectGatedCommunity(prjDo.key(), sessionKey);
                result = true;
                
            } 
            if (accessLevelString.equals("private")) {
                accessControlService.makeProjectPrivate(prjDo.key(), sessionKey);
                result = true;
            }
            if (accessLevelString.equals("public")) {
                accessControlService.makeProjectPublic(prjDo.key(), sessionKey);
                result = true;
            }
        }
        
        return result;
    }

    /**
     * The match is exact and case-sensitive, so "Public" or " public" gives null, just like null
     * input.
     */
    public static Integer toAccessLevel(String accessLevelString) {
        if ("gated".equals(accessLevelString)) {
            return RBACConstants.DEFAULT_USER_CLASS_UNRESTRICTED;
        }
        if ("private".equals(accessLevelString)) {
            return RBACConstants.DEFAULT_USER_CLASS_MEMBER;
        }
        if ("public".equals(accessLevelString)) {
            return RBACConstants.DEFAULT_USER_CLASS_ALL;
        }
        return null;
    }

    /**
     * The inverse of toAccessLevel; a null input or any integer other than the three constants
     * gives null.
     */
    public static String toAccessLevelString(Integer accessLevel) {
        if (accessLevel != null) {
            // Unboxed once, after the null check, so the comparisons below are plain int
            // comparisons.
            int intValue = accessLevel;
            if (intValue == RBACConstants.DEFAULT_USER_CLASS_UNRESTRICTED) {
                return "gated";
            }
            if (intValue == RBACConstants.DEFAULT_USER_CLASS_MEMBER) {
                return "private";
            }
            if (intValue == RBACConstants.DEFAULT_USER_CLASS_ALL) {
                return "public";
            }

        }
        return null;
    }

}
