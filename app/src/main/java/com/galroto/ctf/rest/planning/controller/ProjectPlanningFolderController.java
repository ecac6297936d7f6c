/*
 * Serves planning folders as a sub-resource of a project: GET lists them, POST creates one, and
 * PUT moves one into the project's root planning folder. The project id in the path must be "proj"
 * followed by at least four digits, or "projects." followed by lowercase letters, digits, '-' or
 * '_'. Permission checks, lookups and date, title and status validation come from the abstract
 * base class and its planningFolderService and coreService. The list is fetched whole from the
 * service, and GetPlanningFolderListEntity applies offset and count in memory.
 */
package com.galroto.ctf.rest.planning.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.server.types.EnumPlanningFolderType;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.planning.entities.GetPlanningFolderEntity;
import com.galroto.ctf.rest.planning.entities.GetPlanningFolderListEntity;
import com.galroto.ctf.rest.planning.entities.PostPlanningFolderEntity;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.planning.PlanningFolderList;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.TrackerUnitKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.Date;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * Controller class as a sub resource of  projects
 *
 */
@Api(value = "PlanningFolders", consumes = "application/json", produces = "application/json")
@Path("/projects/{projectId:((?:proj(?:\\d{4,}))|(projects\\.[-a-z0-9_]+))}/planningfolders")
public class ProjectPlanningFolderController extends AbstractPlanningFolderController {

    /**
     * Gets the planning folder for a  project
     *
     * @param projectId    Project id
     * @param offSet       first planning folder to be returned in paged list
     * @param count        Max. number of planning folders to be returned in one call
     * @param recursive    If true, show all the planning folders of the project
     * @param sessionKey   the sessionkey for this user
     * @param resourceSpace the current ResourceSpace handling this request
     * @return List of planning folders
     * @throws SfApplicationException
     */
    @GET
    @ApiOperation(value = "Gets list of Planning Folders in a project", response = GetPlanningFolderListEntity.class, nickname = "getPlanningFolderList",
            responseHeaders = @ResponseHeader(name = "ETag", description = "PlanningFolder version", response = String.class))
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Returned planning folder list successfully."),
            @ApiResponse(code = 404, message = "Invalid project id"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error")})
    public GetPlanningFolderListEntity getPlanningFolderList(
            @ApiParam(value = "Project id", required = true) @PathParam("projectId") String projectId,
            @ApiParam(value = "Offset", required = false) @DefaultValue("0") @QueryParam("offset") int offSet,
            @ApiParam(value = "Max. number of planning folder to be returned in one call", required = false) @DefaultValue("25") @QueryParam("count") int count,
            @ApiParam(value = "Recursive", required = false) @DefaultValue("false") @QueryParam("recursive") boolean recursive,
            @Context UserSessionKey sessionKey,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // An empty id is rejected with an InvalidInputException naming projectId, before any
        // service call or permission check.
        if (StringUtil.isEmpty(projectId)) {
            throw new InvalidInputException("projectId", "Invalid parameter");
        }

        PlanningFolderList planningFolderList = null;
        // The listing always starts at the project's planning application folder, so only folders
        // under that project are returned.
        ProjectPath projectPath = getProjectPath(projectId, sessionKey);
        FolderPath planningFolderRootPath = PlanningApplication.getApplicationFolder(projectPath);
        // The project path is resolved before the view-permission check, so a lookup failure is
        // raised ahead of any permission failure.
        validateUserHasAdminPermission(projectId, VIEW_TRACKER_PERM, sessionKey);
        // The service returns the full list, and offset and count are applied afterwards. For
        // example, with 60 folders, offset 50 and count 25, the page holds 10 items, there is no
        // next link, and the previous link is offset 25, count 25. A negative count returns
        // everything from the offset onward.
        planningFolderList = planningFolderService.getPlanningFolderList(planningFolderRootPath,
                null, recursive, sessionKey);
        // The resource-space version becomes each item's entity version, and
        // GetPlanningFolderEntity.closeAsVersion throws IllegalArgumentException for any version
        // other than 1.
        return GetPlanningFolderListEntity
                .fromPlanningFolderList(planningFolderList,
                        projectId,offSet,count,resourceSpace.getVersionNumber());
    }

    /**
     * Creates a planning folder.
     *
     * @param pfEntity      Planning folder containing all the needed data
     * @param projectId     project id
     * @param sessionKey    sessionKey for the user
     * @param resourceSpace the current ResourceSpace handling this request
     * @throws MalformedURLException
     * @throws SfApplicationException
     * @return the created planning folder
     */
    @POST
    @ApiOperation(value = "Creates a planning folder",
            code = 201,
            consumes = "application/json",
            nickname = "createPlanningFolder",
            responseHeaders = @ResponseHeader(name = "Location", description = "PlanningFolder endpoint", response = URI.class))
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Planning folder created successfully"),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error")})
    @Consumes("application/json+v1")
    public Response postItem(
            @ApiParam(value = "Planning Folder Data",
                    required = true) final PostPlanningFolderEntity pfEntity,
            @PathParam("projectId") String projectId,
                    @Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace)
            throws MalformedURLException, SfApplicationException {
        // Body validation runs first, then admin permission is checked on the project named in the
        // path, before any lookups.
        pfEntity.validate();
        validateUserHasAdminPermission(projectId, ADMIN_PLANNING_FOLDER_PERM, sessionKey);
        PlanningFolderDO planningFolderDO = null;
        ReleaseKey releaseKey = null;
        Date parentStartDate = null;
        Date parentEndDate = null;
        Boolean validateParentData = false;
        TrackerUnitKey trackerUnitKey = null;
        // Standard stays the type unless the body supplies a non-empty type string.
        EnumPlanningFolderType folderType = EnumPlanningFolderType.Standard;
        FolderKey parentId = null;
        FolderPath parentPath = null;
        // The title is always validated, while status is validated only when it is present.
        validateTitle(pfEntity.getTitle());
        if (!StringUtils.isEmpty(pfEntity.getStatus())) {
            validateStatus(pfEntity.getStatus());
        }

        // With an explicit parent, admin permission is also checked on the parent's own project,
        // which can differ from the path project. Both checks must pass.
        if (!StringUtils.isEmpty(pfEntity.getParentFolderId())) {
            parentId = coreService.getFolderKey(pfEntity.getParentFolderId(), sessionKey);
            parentPath = coreService.getFolderPath(parentId, sessionKey);
            ProjectKey projectKey=coreService.getFolderProjectKey(parentId,sessionKey);
            validateUserHasAdminPermission(projectKey.getGuid(),
                    ADMIN_PLANNING_FOLDER_PERM, sessionKey);

        } else {
            // Without a parent, the new folder goes directly under the project's planning
            // application root folder.
            ProjectPath projectPath = getProjectPath(projectId, sessionKey);
            parentPath = PlanningApplication.getApplicationFolder(projectPath);
            parentId = coreService.getFolderKey(parentPath, sessionKey);
        }
        if (!StringUtils.isEmpty(pfEntity.getPlanningFolderType())) {
            folderType = EnumPlanningFolderType.getInstance(pfEntity
                    .getPlanningFolderType());
        }
        if (!StringUtils.isEmpty(pfEntity.getReleaseId())) {
            // The release id is wrapped as given without further checks here. The tracker unit, by
            // contrast, is validated against the path project before it is wrapped.
            releaseKey = new ReleaseKey(pfEntity.getReleaseId());
        }
        if (!StringUtils.isEmpty(pfEntity.getTrackerUnitId())) {
            validateTrackerUnitId(pfEntity.getTrackerUnitId(),projectId,sessionKey);
            trackerUnitKey = new TrackerUnitKey(pfEntity
                    .getTrackerUnitId());
        }

        // Dates are checked against the parent's start and end dates only when the parent is not
        // the root folder. Folders created under the root skip this validateDates call entirely.
        if (!isRootFolder(parentId.getGuid())) {
            validateParentData=true;
            PlanningFolderDO parentData=planningFolderService.
                    getPlanningFolderData(parentPath, sessionKey);
            parentEndDate =parentData.getEndDate();
            parentStartDate=parentData.getStartDate();
            validateDates(pfEntity.getStartDate(),pfEntity.getEndDate(),
                            validateParentData, parentStartDate, parentEndDate,
                            EnumPlanningFolderType.Standard);
        }

        // The internal folder name is derived from the parent path and the title, while the title
        // itself is stored separately.
        String name=generateFolderName(parentPath,pfEntity.getTitle(),sessionKey);
        // Optional values absent from the body are passed through: releaseKey and trackerUnitKey
        // stay null, and status, capacity and burn view mode are taken unchanged from the entity.
        planningFolderDO = planningFolderService.createPlanningFolder(
                parentPath, folderType, name, pfEntity.getTitle(),
                pfEntity.getDescription(), pfEntity.getStartDate(),
                pfEntity.getEndDate(),  pfEntity.getStatus(),
                pfEntity.getCapacity(), pfEntity.getPointsCapacity(),
                releaseKey,trackerUnitKey, pfEntity.getBurnViewMode(),
                sessionKey);

        // The response body is built from the created domain object, so it carries server-assigned
        // values such as the id and version.
        GetPlanningFolderEntity getEntity = GetPlanningFolderEntity
                .fromPlanningFolderDomain(planningFolderDO);
        // The reply is 201 with a Location taken from the resource space and a strong ETag (weak
        // flag false) holding the new version. The entity's update link, by contrast, embeds a
        // weak tag.
        return Response
                .created(resourceSpace.getUri(getEntity))
                .entity(getEntity)
                .tag(new EntityTag(String.valueOf(planningFolderDO.getVersion()),
                        false)).build();
    }

    /**
     * Move planning folder into root folder.
     * @param planningFolderId planning folder id
     * @param projectId  project id
     * @param sessionKey  session key
     * @param resourceSpace  resource space
     * @return  PlanningFolder entity
     * @throws SfApplicationException
     */
    @PUT
    @ApiOperation(value = "Moves a planningFolder into root planning folder", code = 200,  consumes = "application/json", nickname = "movePlanningFolderIntoRootFolder",
            produces = "application/json",  response = GetPlanningFolderEntity.class )
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "Planning folder is moved successfully."),
			@ApiResponse(code = 403, message = "Permission denied"),
			@ApiResponse(code = 404, message = "Invalid planning folder identifier") })
    @Path("/{planningFolderId:plan(\\d+)}")
	public GetPlanningFolderEntity movePlanningFolderIntoRootFolder(
			@ApiParam(value = "Project identifier", required = true) @PathParam("projectId") String projectId,
			@ApiParam(value = "Planning Folder identifier", required = true) @PathParam("planningFolderId") String planningFolderId,
            @Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // Delegates to the inherited movePlanningFolder, which takes the folder id before the
        // project id, the reverse of this method's parameter order, plus the literal true.
        return movePlanningFolder(planningFolderId,projectId, true, sessionKey);
    }
}
