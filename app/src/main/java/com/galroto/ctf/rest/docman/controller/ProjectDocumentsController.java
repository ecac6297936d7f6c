/*
 * Serves the REST endpoints for documents in a project's root document folder. The projectid
 * pattern accepts proj followed by digits, such as proj1001, or projects. followed by lowercase
 * letters, digits, hyphens or underscores, such as projects.my_project. Every handler first
 * resolves the project's root document folder through getDocumentFolderPath with the caller's
 * session key, then hands that folder to an inherited helper. Single-document copy and move share
 * the /{docid} path and are told apart by HTTP method (POST copies, PUT moves); /multiple works
 * the same way for batches. Only creation builds its response here, while the other handlers
 * return whatever their helper builds.
 */
package com.galroto.ctf.rest.docman.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.rest.docman.entities.GetDetailedDocumentEntity;
import com.galroto.ctf.rest.docman.entities.GetDetailedDocumentsEntity;
import com.galroto.ctf.rest.docman.entities.GetDocumentEntity;
import com.galroto.ctf.rest.docman.entities.MoveDocumentsEntity;
import com.galroto.ctf.rest.docman.entities.PostDocumentEntity;
import com.galroto.ctf.rest.docman.entities.PostDocumentsEntity;
import com.galroto.ctf.rest.docman.entities.PostDocumentsResponseEntity;
import com.galroto.ctf.rest.docman.entities.PutDocumentsResponseEntity;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.rest.ErrorEntity;
import com.galroto.rest.auth.RequireAuthentication;
import com.jalvinex.sf.server.apps.sfmain.access.rbac.RbacPermissionQueryIF;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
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
import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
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
 * Resources for handling project document-related REST calls.
 */
@Api(value = "Documents", consumes = MediaType.APPLICATION_JSON, produces = MediaType.APPLICATION_JSON)
@Path("/projects/{projectid:((?:proj(?:\\d+))|(projects\\.[-a-z0-9_]+))}/documents")
public class ProjectDocumentsController extends BaseDocumentsController {

    /**
     * Lists one page of documents in the project's root folder. The page starts at offset (default
     * 0) and holds at most count entries (default 25). Both values reach
     * getFolderDetailedDocuments unchanged, so any range checking happens there.
     */
    @GET
    @ApiOperation(value = "Gets documents under root document folder which current user can view", nickname = "getRootFolderDocuments",
            response = GetDetailedDocumentsEntity.class)
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such project", response = ErrorEntity.class)})
    @RequireAuthentication
    public GetDetailedDocumentsEntity getRootFolderDocuments( 
    		@ApiParam(value = "Project identifier", required = true) @PathParam (value = "projectid") String projectid,
    		@ApiParam(value = "Offset", required = false) @DefaultValue("0") @QueryParam("offset") int offset,
            @ApiParam(value = "Max. number of documents to be returned in one call", required = false) @DefaultValue("25") @QueryParam("count") int count,
            @Context UserSessionKey sessionKey, @Context UserDO userDO,  @Context ResourceSpace resourceSpace) throws SfApplicationException {
		FolderPath folderPath = getDocumentFolderPath (projectid,sessionKey);
        Map<String, String> pathParamMap = new HashMap<String, String>();
        pathParamMap.put ("projectid", projectid);
        // Expands the class-level @Path template with the real project identifier. For proj1001
        // the builder then starts from /projects/proj1001/documents instead of the template with
        // its regular expression. Only the path of the built URI is kept.
        UriBuilder uriBuilder = UriBuilder.fromPath(UriBuilder.fromResource(ProjectDocumentsController.class).
                buildFromMap(pathParamMap).getPath());
        return getFolderDetailedDocuments(uriBuilder, folderPath, projectid, offset, count, sessionKey, resourceSpace);
	} 
    
    /**
     * Creates a document in the project's root folder and answers 201 Created with the new
     * document in the body. The response carries an ETag built from the document's version number
     * and, when one can be built, a Location pointing at DocumentsController's getDocument
     * endpoint for the new id.
     */
    @POST
    @ApiOperation(
    		value = "Create document in root folder", code = 201, nickname = "createDocument",
    		response = GetDetailedDocumentEntity.class, consumes = MediaType.APPLICATION_JSON,
            produces = MediaType.APPLICATION_JSON, responseHeaders = @ResponseHeader(name = "Location",
            description = "Document endpoint", response = URI.class))
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Document is created successfully in root folder."),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "Invalid document name")
    })
    public Response createDocument(  
    		@ApiParam(value = "New document data", required = true) PostDocumentEntity entity,
    		@ApiParam(value = "Project identifier", required = true) @PathParam (value = "projectid") String projectid,
    		@Context UserSessionKey sessionKey, @Context UserDO userDO, @Context ResourceSpace resourceSpace)
            throws SfApplicationException {
    	// The create helper takes a folder GUID rather than a path, so the root folder path is
    	// first turned into a FolderKey under the same session.
    	FolderKey rootFolderKey = coreService.getFolderKey( getDocumentFolderPath (projectid,sessionKey), sessionKey);
    	final GetDetailedDocumentEntity responseEntity = createDocument(rootFolderKey.getGuid(), entity, 
        		sessionKey, userDO, resourceSpace.getVersionNumber());
        // Location stays null if no link to getDocument resolves or if making it absolute fails.
        // The document has already been created by then, so neither case aborts the request.
        URI location = null;
        Link locationLink = Link.toMethod(DocumentsController.class, "getDocument", responseEntity.getId());

        if (locationLink != null) {
            try {
                // Resolves the relative link against the resource space's base URI so the response
                // gets an absolute URI.
                location = locationLink.toAbsoluteUri(resourceSpace.getBaseUri());
            }
            catch(MalformedURLException e) {
                // A malformed URL is only logged, and only when debug logging is enabled on the
                // shared logger held by RbacPermissionQueryIF.
                if (RbacPermissionQueryIF.smLogger.isDebugEnabled()) {
                    RbacPermissionQueryIF.smLogger.debug("Failed to create location URI", e);
                }
            }
        }
        // The ETag is strong (weak flag false), and its value is the version number as text, so a
        // document at version 1 is tagged "1".
        return Response.created(location).entity(responseEntity).tag(new EntityTag(String.valueOf(responseEntity.getVersionNumber()), false)).build();
    }

    /**
     * Copies one existing document into the project's root folder. The docid segment must be doc
     * followed by digits, such as doc1234, so a request to /multiple never matches this path. The
     * operation parameter is documented with copy as its only allowed value.
     */
    @POST
    @ApiOperation(value = "Copy single document to root folder", code = 200, nickname = "copyDocument",
            response = GetDocumentEntity.class, consumes = MediaType.APPLICATION_JSON, produces = MediaType.APPLICATION_JSON)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Document is copied to root folder successfully."),
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "Invalid document identifier", response = ErrorEntity.class)
    })
    @Path ("/{docid:doc(\\d+)}")
    public Response copyDocument (
            @ApiParam(value = "documentId", required = true) @PathParam ("docid") String documentId,            
    		@ApiParam(value = "Project identifier", required = true) @PathParam (value = "projectid") String projectid,
            @Context UserSessionKey sessionKey, @Context UserDO userDO, @Context ResourceSpace resourceSpace,
            @ApiParam(value = "To perform operation", allowableValues = "copy") @QueryParam("operation") String operation)
            throws SfApplicationException {
    	// The root folder path is handed over as the destination, and the Response is returned
    	// exactly as getCopyDocumentResponse builds it.
    	FolderPath folderPath = getDocumentFolderPath (projectid,sessionKey);
    	return getCopyDocumentResponse(documentId, sessionKey, userDO, resourceSpace, folderPath);
    }

    /**
     * Copies several documents into the root folder in one call. It shares /multiple with
     * moveDocuments, and the HTTP method picks between them: POST copies here, PUT moves.
     */
    @POST
    @ApiOperation(value = "Copy multiple documents to root folder", code = 200, nickname = "multipleDocument",
            response = PostDocumentsResponseEntity.class, consumes = MediaType.APPLICATION_JSON,
            produces = MediaType.APPLICATION_JSON)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Document is copied successfully to root folder."),
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "Invalid document identifier", response = ErrorEntity.class)
    })
    @Path ("/multiple")
    public Response postDocuments (
            @ApiParam(value = "List of documents", required = true) PostDocumentsEntity entity,
    		@ApiParam(value = "Project identifier", required = true) @PathParam (value = "projectid") String projectid,
            @Context UserSessionKey sessionKey, @Context UserDO userDO, @Context ResourceSpace resourceSpace,
            @ApiParam(value = "To perform operation", allowableValues = "copy") @QueryParam("operation") String operation)
            throws SfApplicationException {
    	FolderPath folderPath = getDocumentFolderPath (projectid,sessionKey);
    	// Only the copy-from id list is read from the body; the helper gets the root folder as
    	// destination along with the session and user.
    	return getCopyDocumentsResponse (entity.getCopyFromIds(),folderPath, sessionKey,userDO);
    }
    
    /**
     * Moves one document into the project's root folder. It uses the same docid pattern and path
     * as copyDocument but is selected by PUT.
     */
    @PUT
    @ApiOperation(value = "Move single document to root folder", code = 200, nickname = "moveDocument",
            response = GetDocumentEntity.class, consumes = MediaType.APPLICATION_JSON, produces = MediaType.APPLICATION_JSON)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Document is moved to root folder successfully."),
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "Invalid document identifier", response = ErrorEntity.class)
    })
    @Path ("/{docid:doc(\\d+)}")
    public Response moveDocument (
            @ApiParam(value = "documentId", required = true) @PathParam ("docid") String documentId,
            @ApiParam(value = "Project identifier", required = true) @PathParam (value = "projectid") String projectid,
            @Context UserSessionKey sessionKey, @Context UserDO userDO, @Context ResourceSpace resourceSpace)
            throws SfApplicationException {
    	FolderPath folderPath = getDocumentFolderPath (projectid,sessionKey);
    	// As with the copy, the root folder path is the destination and the helper's Response is
    	// returned unchanged.
    	return getMoveDocumentResponse(documentId, sessionKey, userDO, resourceSpace, folderPath);
    }
    
    /**
     * Moves several documents into the root folder. Unlike the batch copy, the whole
     * MoveDocumentsEntity is passed on, so getMoveDocumentsResponse reads the ids out of it.
     */
    @PUT
    @ApiOperation(value = "Move multiple documents to root folder", code = 200, nickname = "moveDocuments",
            response = PutDocumentsResponseEntity.class, consumes = MediaType.APPLICATION_JSON,
            produces = MediaType.APPLICATION_JSON)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Documents moved successfully to root folder."),
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "Invalid document identifier", response = ErrorEntity.class)
    })
    @Path ("/multiple")
    public Response moveDocuments (
            @ApiParam(value = "documentId", required = true)MoveDocumentsEntity entity,
            @ApiParam(value = "Project identifier", required = true) @PathParam (value = "projectid") String projectid,
            @Context UserSessionKey sessionKey, @Context UserDO userDO, @Context ResourceSpace resourceSpace)
            throws SfApplicationException {
    	FolderPath folderPath = getDocumentFolderPath (projectid,sessionKey);
    	return getMoveDocumentsResponse(entity, sessionKey, userDO, folderPath);
    }
}
