/*
 * Serves REST endpoints that read, update or delete one document folder by its folder id, and that
 * read a project's top-level folder. Each handler first turns the path id into a FolderPath
 * through inherited helpers, then runs a permission check for the needed category, and only then
 * calls the document service. Both read endpoints share one private helper that checks view
 * permission, loads the folder and builds the response entity for the request's API version.
 * Deletion refuses the project's root folder, and updates use the folder version as the ETag.
 */
package com.galroto.ctf.rest.docman.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.rest.docman.entities.GetDocumentFolderEntity;
import com.galroto.ctf.rest.docman.entities.PatchDocumentFolderEntity;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.rest.ErrorEntity;
import com.galroto.rest.PATCH;
import com.jalvinex.sf.server.services.docman.DocumentFolderDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotSupportedException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Root path for the folder endpoints; each method path below adds the folder or project id as one
 * more path segment.
 */
@Api(value = "DocumentFolders", consumes = MediaType.APPLICATION_JSON, produces = MediaType.APPLICATION_JSON)
@Path("/documentfolders") // + ID
public class DocumentFoldersController extends DocManController {

    /**
     * Returns the entity directly, so the framework builds the 200 response. The id must be the
     * literal docf followed by digits, e.g. docf1234, or this route does not match.
     */
    @GET
    @ApiOperation(value = "Gets document folder information", response = GetDocumentFolderEntity.class, nickname = "getDocumentFolder",
    		responseHeaders = @ResponseHeader(name="ETag", description="Document folder version", response = String.class) )
    @ApiResponses(value = { 
        @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
        @ApiResponse(code = 404, message = "No such folder", response = ErrorEntity.class)
    })
    @Path("/{docfolderid:docf(\\d+)}")
    public GetDocumentFolderEntity getDocumentFolder(
    		@ApiParam(value="Document folder identifier", required=true)
	    	@PathParam("docfolderid") String docfolderid,
	    	@Context UserSessionKey sessionKey,
	    	@Context UserDO userDO,
	    	@Context ResourceSpace resourceSpace) throws SfApplicationException {
    	
    	FolderPath fp = getFolderPath(docfolderid, sessionKey);
    	return getDocumentFolderEntity(fp, userDO, resourceSpace, sessionKey);
    }
    
    @DELETE
	@ApiOperation(value = "Deletes a document folder", code = 204)
	@ApiResponses(value = { 
        @ApiResponse(code = 204, message = "Document folder is deleted."),
        @ApiResponse(code = 403, message = "Permission denied"),
        @ApiResponse(code = 404, message = "Invalid document folder identifier")
    })
	@Path("/{docfolderid:docf(\\d+)}")
	public Response deleteDocumentFolder(
			@ApiParam(value="Document folder identifier", required=true)
			@PathParam("docfolderid") String docfolderid,
			@Context UserSessionKey sessionKey, @Context UserDO userDO) throws SfApplicationException {

    	FolderPath fp = getFolderPath(docfolderid, sessionKey);
    	// Permission is checked on the folder's own path before the root test, so a caller without
    	// delete rights is refused whether or not the folder is the root.
    	checkPermission(userDO.getUsername(), DocumentFolderType.CATEGORY_DELETE.DELETE, fp, sessionKey);
    	
    	// The root is looked up from the folder's project. Only an exact FolderPath match with it
    	// blocks the delete, so folders below the root can still be deleted.
    	FolderPath rfp = getRootDocumentFolderPath(fp.getProjectPath());
    	if (fp.equals(rfp)) {
    		throw new NotSupportedException("Cannot delete the top-level document folder.");
    	}
    	docService.deleteDocumentFolder(fp, sessionKey);
		return Response.noContent().build();
	}
    
	@PATCH
	@ApiOperation(value = "Updates document folder", 
			code = 200, 
			consumes = MediaType.APPLICATION_JSON, 
			nickname = "updateDocumentFolder", 
			produces = MediaType.APPLICATION_JSON, 
			response = GetDocumentFolderEntity.class)
	@ApiResponses(value = {
		@ApiResponse(code = 200, message = "Document folder is updated successfully."),
		@ApiResponse(code = 304, message = "Document folder data is up to date."),
		@ApiResponse(code = 400, message = "Invalid parameter"),
		@ApiResponse(code = 403, message = "Permission denied"),
		@ApiResponse(code = 500, message = "Invalid document folder name") })
	@Path("/{docfolderid:docf(\\d+)}")
	public Response updateDocumentFolder(
			@ApiParam(value = "Updated folder data", required = true) PatchDocumentFolderEntity entity,
			@ApiParam(value = "Folder identifier", required = true)
			@PathParam("docfolderid") String docfolderid, @Context UserSessionKey sessionKey, 
			@Context UserDO userDO, @Context ResourceSpace resourceSpace) throws SfApplicationException {

		// The stored data is loaded before the permission check, so the check runs on the path
		// held in the loaded folder data rather than on the path resolved from the request.
		FolderPath fp = getFolderPath(docfolderid, sessionKey);
		DocumentFolderDO fdo = docService.getDocumentFolderData(fp, sessionKey);
		checkPermission(userDO.getUsername(), DocumentFolderType.CATEGORY_EDIT.EDIT, fdo.getPath(), sessionKey);
		// update applies the patch to fdo, which is the object saved next. A false result returns
		// 304 with the current version as a strong ETag, and nothing is written.
		if (!entity.update(fdo)) { // document folder data is up-to-date on client side
			return Response.notModified().tag(new EntityTag(String.valueOf(fdo.getVersion()), false)).build();
		}
		docService.setDocumentFolderData(fdo, sessionKey);
		// The folder is read again after saving, so the response body and its ETag carry the
		// version the service stored rather than the one loaded before the update.
		GetDocumentFolderEntity responseEntity = GetDocumentFolderEntity.fromDocumentFolderDO(
				docService.getDocumentFolderData(fp, sessionKey), resourceSpace.getVersionNumber());
		return Response.ok().entity(responseEntity)
				.tag(new EntityTag(String.valueOf(responseEntity.getVersion()), false)).build();
	}
    
    /**
     * Project ids match either proj followed by digits, e.g. proj12, or projects. followed by
     * lowercase letters, digits, hyphens or underscores, e.g. projects.my-app.
     */
    @GET
    @ApiOperation(value = "Gets root document folder information", response = GetDocumentFolderEntity.class, nickname = "getRootDocumentFolder",
    		responseHeaders = @ResponseHeader(name="ETag", description="Document folder version", response = String.class) )
    @ApiResponses(value = { 
        @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
        @ApiResponse(code = 404, message = "No such folder", response = ErrorEntity.class)
    })
    @Path(value = "/{projectid:((?:proj(?:\\d+))|(projects\\.[-a-z0-9_]+))}")
    public GetDocumentFolderEntity getRootDocumentFolder(
    		@ApiParam(value = "Project identifier", required = true)
	    	@PathParam("projectid") String projectid,
	    	@Context UserSessionKey sessionKey,
	    	@Context UserDO userDO,
	    	@Context ResourceSpace resourceSpace) throws SfApplicationException {
    	
		// The root folder is found from the project path string and the fixed name docman.root,
		// then turned into a FolderPath so the shared helper can check and load it like any other
		// folder.
		Folder folder = coreService.findByPath(
				getProjectPath(projectid, sessionKey).getProjectPathString(),
				"docman.root");
		FolderPath fp = coreService.getFolderPath(folder);

    	return getDocumentFolderEntity(fp, userDO, resourceSpace, sessionKey);
    }
    
    /**
     * Shared by both GET handlers: the view check runs before any folder data is read, and the
     * entity is built for the API version of the request's resource space.
     */
    private GetDocumentFolderEntity getDocumentFolderEntity(
    		FolderPath fp, UserDO userDO, 
    		ResourceSpace resourceSpace,
    		UserSessionKey sessionKey) throws SfApplicationException {
    	
    	checkPermission(userDO.getUsername(), DocumentFolderType.CATEGORY_VIEW.VIEW, fp, sessionKey);
    	DocumentFolderDO docFolderDo = docService.getDocumentFolderData(fp, sessionKey);
    	return GetDocumentFolderEntity.fromDocumentFolderDO(
    			docFolderDo, resourceSpace.getVersionNumber());
    }
    
}
