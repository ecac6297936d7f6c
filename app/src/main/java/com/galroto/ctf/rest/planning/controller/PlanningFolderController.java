/*
 * Serves REST endpoints for a single planning folder: read its details, patch its fields, delete
 * it, move it under another folder, and list its child folders. Each handler turns the path id
 * into a key, checks the caller's permission, and calls planningFolderService or coreService. The
 * handlers convert the service result into a response entity, downgrading it for clients below
 * resource version 2. Reads attach a weak ETag built from the folder version. Patch requires that
 * version back in If-Match, so a client must read before it writes.
 */
package com.galroto.ctf.rest.planning.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.planning.entities.GetPlanningFolderEntity;
import com.galroto.ctf.rest.planning.entities.GetPlanningFolderListEntity;
import com.galroto.ctf.rest.planning.entities.PatchPlanningFolderEntity;
import com.galroto.rest.EntityTagHelper;
import com.galroto.rest.PATCH;
import com.jalvinex.sf.common.util.EnumPlanningFolderType;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.planning.PlanningFolderList;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.TrackerUnitKey;
import com.jalvinex.sf.server.types.UserSessionKey;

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
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * Every item route requires ids of the form "plan" followed by at least four digits, for example
 * plan1234; an id such as plan12 does not match these routes.
 */
@Api(value = "PlanningFolders", consumes = "application/json", produces = "application/json")
@Path("/planningfolders")
public class PlanningFolderController extends AbstractPlanningFolderController {
	
	/**
	 * Builds a hypermedia link that resolves to getItem below for the given folder id, so other
	 * resources can point at a folder's detail endpoint.
	 */
	public static Link itemLink(String pfId) {
        return Link.toMethod(PlanningFolderController.class, "getItem", pfId);
    }
    
    /**
     * Checks view permission before loading anything, so an unauthorised caller is refused before
     * any folder data is read.
     */
    @SuppressWarnings("checkstyle:all")
	@GET
    @Path("/{planningFolderId:(?:plan(?:\\d{4,}))}")
    @ApiOperation(value = "Gets planning folder details", response = GetPlanningFolderEntity.class, nickname = "getPlanningFolder",
			responseHeaders = @ResponseHeader(name = "ETag", description = "Planning Folder version", response = String.class))
	@ApiResponses({
            @ApiResponse(code = 200, message = "Returned Planning Folder details successfully."),
            @ApiResponse(code = 404, message = "Invalid Planning Folder id"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error") })
    public Response getItem (@PathParam("planningFolderId")
            	String planningFolderId, 
            	@Context UserSessionKey sessionKey, 
            	@Context ResourceSpace resourceSpace)
    	    throws SfApplicationException {
    	
    	// Filled by the service call below; the initial null is never used.
    	PlanningFolderDO planningFolderDO = null ;
    	// construct the PlanningFolder id (String) to a PlanningFolder key i.e. numeric representation
    	PlanningFolderKey folderKey = new PlanningFolderKey(planningFolderId);
    	
    	// Authorize the permission to do View on the tracker
    	validateUserHasOperationPermission(planningFolderId, VIEW_TRACKER_PERM, sessionKey);
    	
    	// Get Planning Folder information
    	planningFolderDO = planningFolderService.getPlanningFolderData(folderKey, sessionKey);
    	// add the resources to the Planning Folder DO
    	GetPlanningFolderEntity getPlanningFolderEntity = 
    		                GetPlanningFolderEntity.fromPlanningFolderDomain(planningFolderDO);    
    
        // Older clients get an entity reduced by closeAsVersion to their requested version number;
        // version 2 and above receive it unchanged.
        if (resourceSpace.getVersion().isBelow(2)) {
            getPlanningFolderEntity = getPlanningFolderEntity.closeAsVersion(resourceSpace.getVersionNumber());
        }
        
        // The second EntityTag argument marks the tag as weak, so the ETag carries the folder
        // version, for example W/"7" for version 7.
        return Response.ok().entity(getPlanningFolderEntity).tag(new EntityTag(
            String.valueOf(getPlanningFolderEntity.getVersion()), true)).build();
    }
    
    /**
     * Steps run in a fixed order: load the current folder, check project admin permission, match
     * If-Match against the stored version, then validate and apply fields. The change is saved
     * only if something changed, and the folder is reloaded for the response.
     */
    @PATCH
    @Path("/{planningFolderId:(?:plan(?:\\d{4,}))}")
    @Consumes("application/json+v1")
    @ApiOperation(value = "Updates planning folder data", responseHeaders = @ResponseHeader(name = "ETag",
            description = "Planning Folder version", response = String.class),
            consumes = "application/json", nickname = "updatePlanningFolder")
    @ApiResponses({ @ApiResponse(code = 204, message = "Planning Folder data updated successfully."),
            @ApiResponse(code = 304, message = "Not Modified"),
            @ApiResponse(code = 400, message = "Invalid Parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid Planning Folder id"),
            @ApiResponse(code = 409, message = "Version Conflict"),
            @ApiResponse(code = 412, message = "Missing If-Match header") })
    public Response patchItem(
            @ApiParam(value = "Planning Folder data", required = true)
            PatchPlanningFolderEntity pfEntity,
            @ApiParam(value = "Planning Folder version", required = true) 
            @HeaderParam("If-Match") EntityTag ifMatch,
            @ApiParam(value = "Updated planning folder id", required = true) 
            @PathParam("planningFolderId") String pfId,
            @Context  UserSessionKey sessionKey, @Context ResourceSpace resourceSpace)
            throws SfApplicationException {
    	// These stay null when the request leaves the matching field empty; updateChanges receives
    	// the nulls.
    	PlanningFolderDO  planningFolderDO = null ;
        ReleaseKey releaseKey = null ;
        TrackerUnitKey trackerUnitKey = null;
        /* construct the PlanningFolderId (String) to a PlanningFolder key i.e. numeric representation
    	 ** No need to check the PlanningFolder Id validation. 
    	 ** Not found exception would thrown by the service call automatically check the 
    	 ** validation for PlanningFolder Id. */
    	PlanningFolderKey planningFolderKey = new PlanningFolderKey(pfId) ;
       
        // Used when the request gives no folder type, so a patch without a type passes FOLDER to
        // updateChanges.
        EnumPlanningFolderType folderType = EnumPlanningFolderType.FOLDER;
        // Get planningFolder data
			planningFolderDO = planningFolderService
                .getPlanningFolderData(planningFolderKey, sessionKey);    

			// validate the user has permission or not
	    	validateUserHasAdminPermission(planningFolderDO.getProjectId().getGuid(), ADMIN_PLANNING_FOLDER_PERM, sessionKey);
			
            // Checked against the version just loaded and before any field validation, so a client
            // holding an older version is refused before its input is examined or written.
            EntityTagHelper.validateIfMatch(ifMatch, new EntityTag(String.valueOf(planningFolderDO.getVersion()),
                true));
            // validate the PatchPlanningFolderEntity object
            pfEntity.validate();
            
            // StringUtils.isEmpty is true for both null and "", so fields the client omits skip
            // their validation and keep their stored values.
            if (!StringUtils.isEmpty(pfEntity.getTitle())) {
                validateTitle(pfEntity.getTitle());
            }

            // The tracker unit is validated against the folder's own project guid, not a project
            // supplied by the client.
            if (!StringUtils.isEmpty(pfEntity.getTrackerUnitId())) {
                validateTrackerUnitId(pfEntity.getTrackerUnitId(), planningFolderDO.getProjectId().getGuid(),
                    sessionKey);
            }
            // The release key is built straight from the id with no separate validation call here.
            if (!StringUtils.isEmpty(pfEntity.getReleaseId())) {
                // construct the Release id (string) to a corresponding release key i.e. numeric representation
                releaseKey = new ReleaseKey(pfEntity.getReleaseId());
            }
            // Runs only after the tracker unit id passed validation at the step above, so the key
            // is built from a checked id.
            if (!StringUtils.isEmpty(pfEntity.getTrackerUnitId())) {
                // construct the TrackerUnit id (string) to a corresponding tracker unit key i.e. numeric representation
                trackerUnitKey = new TrackerUnitKey(pfEntity.getTrackerUnitId()) ;
            }
            // Replaces the FOLDER default with the type the client named.
            if (!StringUtils.isEmpty(pfEntity.getPlanningFolderType())) {
            	folderType = EnumPlanningFolderType.getInstance(pfEntity.getPlanningFolderType());;
            }
            // Status is only validated here; it is not passed to updateChanges as an argument.
            if (!StringUtils.isEmpty(pfEntity.getStatus())) {
                validateStatus(pfEntity.getStatus());
            }
            // update the planningFolderDO
            if (!pfEntity.updateChanges(planningFolderDO, releaseKey, trackerUnitKey, folderType)) {
                // If updateChanges reports no change, nothing is saved and 304 is returned with
                // the unchanged version. This tag is built without the weak flag.
                return Response.notModified().tag(new EntityTag(String.valueOf(planningFolderDO.getVersion())))
                    .build();
            }
            
            // set the Updated planningFolderDO Data
            planningFolderService.setPlanningFolderData(planningFolderDO, sessionKey);
            
            // get planningFolder data
			planningFolderDO = planningFolderService
                .getPlanningFolderData(planningFolderKey, sessionKey);
			// add the resources to the planning folder DO
			GetPlanningFolderEntity planningFolderEntity = GetPlanningFolderEntity
		        	.fromPlanningFolderDomain(planningFolderDO);
        
        // The reloaded folder goes through the same version downgrade as getItem.
        if (resourceSpace.getVersion().isBelow(2)) {
            planningFolderEntity = planningFolderEntity.closeAsVersion(resourceSpace.getVersionNumber());
        }
        
        // The tag comes from the reloaded folder, so it holds the version after the save, which
        // the client must send in its next If-Match.
        return Response.ok().entity(planningFolderEntity).tag(new EntityTag(
            String.valueOf(planningFolderDO.getVersion()))).build();
    }
    
    /**
     * Checks delete permission on the folder id first. It then resolves the folder's path through
     * coreService, because the service deletes by path rather than by key.
     */
    @DELETE
    @Path("/{planningFolderId:(?:plan(?:\\d{4,}))}")
    @ApiOperation(value = "Deletes a planning folder", code = 204, nickname = "deletePlanningFolder")
    @ApiResponses({ @ApiResponse(code = 204, message = "Planning Folder is deleted."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid planning folder id")})
    public Response deleteItem (@ApiParam(value = "Planning Folder id", required = true)
    		@PathParam("planningFolderId") final String pfId,
            @Context UserSessionKey sessionKey) 
            		throws SfApplicationException {
    	
        // Authorize the permission to do the delete.
		validateUserHasOperationPermission(pfId, DELETE_PLANNING_FOLDER_PERM, sessionKey);

      // A PlanningFolderKey is used where a general FolderKey is expected to look up the path.
      final FolderKey folderKey = new PlanningFolderKey(pfId);
      final FolderPath  folderPath = coreService.getFolderPath(folderKey, sessionKey);
      planningFolderService.deletePlanningFolder(folderPath, sessionKey);
      
      // A successful delete returns 204 with no body.
      return Response.noContent().build();
    }
 
    /**
     * This route accepts "plan" followed by any number of digits, unlike the four-digit minimum on
     * the item routes.
     */
    @PUT
    @ApiOperation(value = "Moves a child planning folder into a parent planning folder", code = 200,
        nickname = "moveChildPlanningFolderIntoParentPlanningFolder", 
        consumes = "application/json", response = GetPlanningFolderEntity.class,
        produces = "application/json")
    @ApiResponses({
            @ApiResponse(code = 200,
                message = "Planning folder is moved successfully."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid Planning folder identifier") })
    @Path("/{parentFolderId:plan(\\d+)}/planningfolders/{childFolderId:plan(\\d+)}")
    public GetPlanningFolderEntity movePlanningFolder(
    		@ApiParam(value = "Parent Planning folder Identifier", required = true) 
    		@PathParam("parentFolderId") final String parentFolderId,
            @ApiParam(value = "Child Planning Folder Identifier", required = true) 
            @PathParam("childFolderId") final String childFolderId,
            @Context final UserSessionKey sessionKey,
            @Context final ResourceSpace resourceSpace) throws SfApplicationException {
    	// The inherited move takes the child id first and the parent second, the reverse of the
    	// URL order, with false as its third argument.
    	return movePlanningFolder(childFolderId, parentFolderId, false, sessionKey);
    }
    
    /**
     * Returns the planning folders under this folder, only one level down unless recursive is
     * true, paged by offset and count.
     */
    @SuppressWarnings("checkstyle:all")
    @GET
    @Path("/{planningFolderId:(?:plan(?:\\d{4,}))}/planningfolders")
    @ApiOperation(value = "Gets list of Planning Folders in a planning folder",
        response = GetPlanningFolderListEntity.class,
        nickname = "getPlanningFolderListForAPlanningFolder",
        responseHeaders = @ResponseHeader(name = "ETag", description = "PlanningFolder version",
        response = String.class))
    @ApiResponses({ @ApiResponse(code = 200, message = "Returned planning folder list successfully."),
        @ApiResponse(code = 404, message = "Invalid planning folder id"),
        @ApiResponse(code = 403, message = "Permission denied"),
        @ApiResponse(code = 500, message = "System Error") })
    public GetPlanningFolderListEntity getPlanningFolderList(
    		@ApiParam(value = "planning folder id", required = true) 
    		@PathParam("planningFolderId") String pfId,
    		@ApiParam(value = "Offset", required = false) @DefaultValue("0") 
    		@QueryParam("offset") final int offset,
    		@ApiParam(value = "Max. number of planning folders to be returned in one call", required = false) 
    		@DefaultValue("25") @QueryParam("count") final int count,
    		@ApiParam(value = "Recursive", required = false) @DefaultValue("false")
    		@QueryParam("recursive") final boolean recursive,
    		@Context final UserSessionKey sessionKey, 
    		@Context final ResourceSpace resourceSpace) throws SfApplicationException {		
    	// Validate pfId
		if (StringUtil.isEmpty(pfId)) {
			// An empty id is rejected before any service call.
			throw new InvalidInputException("projectId", "Invalid parameter");
		}
		
		// Get a list of Planning Folders in this planning folder
		PlanningFolderList planningFolderList = null;
		// Loaded only to read the project guid that the list entity needs.
		PlanningFolderDO planningFolderDO = null;
		
		// Get the folder path for the planning folder
		FolderPath folderPath = getFolderPath(pfId, sessionKey);
		// Get planningFolder data
		final PlanningFolderKey pfKey=new PlanningFolderKey(pfId);		
		// Loading the folder before the permission check means an unknown id fails in this service
		// call.
		planningFolderDO = planningFolderService.getPlanningFolderData(pfKey, sessionKey);
		String projectId = planningFolderDO.getProjectId().getGuid();
		// Authorize the permission to View Tracker
		validateUserHasOperationPermission(pfId, VIEW_TRACKER_PERM, sessionKey);
		 
		// The service gets the full list for the folder path, with null as its second argument;
		// paging is not done here.
		planningFolderList = planningFolderService.getPlanningFolderList(
										folderPath,
										null,
										recursive,
										sessionKey);
		 
		// Paging happens while building the entity: with the defaults, offset 0 and count 25, at
		// most the first 25 folders are returned.
		return GetPlanningFolderListEntity.fromPlanningFolderList(
							planningFolderList, projectId, offset, count,
							resourceSpace.getVersionNumber());
    }
}
