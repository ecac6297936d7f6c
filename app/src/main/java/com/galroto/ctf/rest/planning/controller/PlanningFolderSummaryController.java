/*
 * Returns summary counts for one planning folder. It checks view permission, loads the folder, and
 * asks planningFolderService for counts by the folder's project guid and path. The description can
 * be passed through coreService.parseText on request. The entity is downgraded for clients below
 * resource version 2 and returned with a weak ETag of its version.
 */
package com.galroto.ctf.rest.planning.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.dataobject.planning.PlanningFolderSummaryData;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.planning.entities.GetPlanningFolderSummaryEntity;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

/**
 * The class path already holds the folder id and the summary segment, so the GET handler needs no
 * path of its own.
 */
@Api(value = "PlanningFolders", consumes = "application/json", produces = "application/json")
@Path("/planningfolders/{planningFolderId:(?:plan(?:\\d{4,}))}/summary")
public class PlanningFolderSummaryController extends AbstractPlanningFolderController {
	
	/**
	 * The link goes to PlanningFolderController.getItem, the folder's detail endpoint, not to this
	 * summary endpoint.
	 */
	public static Link itemLink(String pfId) {
        return Link.toMethod(PlanningFolderController.class, "getItem", pfId);
    }

    @GET
    @ApiOperation(value = "Gets planning folder  summary details", response = GetPlanningFolderSummaryEntity.class, 
			nickname = "getPlanningFolderSummary",
			responseHeaders = @ResponseHeader(name = "ETag", description = "Planning Folder version", 
			response = String.class))
	@ApiResponses({
            @ApiResponse(code = 200, message = "Returned Planning Folder summary details successfully."),
            @ApiResponse(code = 404, message = "Invalid Planning Folder id"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error") })
    public Response getPfSummary (
            @PathParam("planningFolderId") String planningFolderId, 
            @QueryParam("linkifyDescription") boolean linkifyDescription,
            @QueryParam("detailedSummary") boolean detailedSummary,
            @Context UserSessionKey sessionKey, 
            @Context ResourceSpace resourceSpace)
    	    throws SfApplicationException {
    	
    	PlanningFolderDO planningFolderDO = null ;
    	// construct the PlanningFolder id (String) to a PlanningFolder key i.e. numeric representation
    	PlanningFolderKey folderKey = new PlanningFolderKey(planningFolderId);
    	
    	// Authorize the permission to do View on the tracker
    	validateUserHasOperationPermission(planningFolderId, VIEW_TRACKER_PERM, sessionKey);
    	
    	// Get Planning Folder information
    	planningFolderDO = planningFolderService.getPlanningFolderData(folderKey, sessionKey);
    	// Get the summary counts of the Planning Folder
    	PlanningFolderSummaryData summaryData = null;
   		// detailedSummary is forwarded unchanged to the service; the folder's path, not its key,
   		// selects the folder.
   		summaryData = 
    			planningFolderService.getPlanningFolderSummaryCounts(
    						planningFolderDO.getProjectId().getGuid(), 
    						planningFolderDO.getPath(), detailedSummary, sessionKey);
    	// A null summary gives an empty description instead of a null one.
    	String formattedDescription = (summaryData != null) ? 
    			summaryData.getDescription() : "";
    	
   		// When linkifyDescription is true, the plain description is replaced by the text parseText
   		// returns from the summary's project path and description.
   		if(linkifyDescription){
    		formattedDescription =	coreService.parseText(
    				summaryData.getProjectPath(), 
    				summaryData.getDescription(), 
    				summaryData.getDescription(), 
    				true, false, sessionKey);
    	}
    	// The entity is built from the summary data and the chosen description, whether plain or
    	// parsed.
    	GetPlanningFolderSummaryEntity getPlanningFolderSummaryEntity =	
    		GetPlanningFolderSummaryEntity.fromPlanningFolderSummaryData(summaryData, formattedDescription);
        // The same rule as the folder endpoints: clients below version 2 get an entity reduced to
        // their version number.
        if (resourceSpace.getVersion().isBelow(2)) {
            getPlanningFolderSummaryEntity = 
            		getPlanningFolderSummaryEntity.closeAsVersion(resourceSpace.getVersionNumber());
        }
        
        // The weak ETag uses the summary entity's version.
        return Response.ok().entity(getPlanningFolderSummaryEntity).tag(new EntityTag(
            String.valueOf(getPlanningFolderSummaryEntity.getVersion()), true)).build();
    }
}
