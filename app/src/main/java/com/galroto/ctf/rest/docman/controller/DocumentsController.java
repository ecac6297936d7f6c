/*
 * Serves REST endpoints for one document: reading its details, getting the storage id of its file,
 * deleting it, and deleting several documents in one call. Reads resolve the path id to an
 * ItemPath and check view permission through the access control service before loading data. Both
 * delete endpoints use the same inherited per-document delete. The batch endpoint turns selected
 * exceptions into per-id failure groups instead of failing the whole request.
 */
package com.galroto.ctf.rest.docman.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.rest.docman.entities.DeleteDocumentsEntity;
import com.galroto.ctf.rest.docman.entities.DeleteDocumentsResponseEntity;
import com.galroto.ctf.rest.docman.entities.GetDetailedDocumentEntity;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.rest.ErrorEntity;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Api(value = "Documents", consumes = MediaType.APPLICATION_JSON, produces = MediaType.APPLICATION_JSON)
@Path("/documents")
public class DocumentsController extends BaseDocumentsController {
	
	/**
	 * Answers 200 with the detailed entity and a weak ETag built from its version number. Ids must
	 * be doc followed by digits, e.g. doc42.
	 */
	@GET
    @ApiOperation(value = "Gets document data by id", response = GetDetailedDocumentEntity.class, nickname = "getDocument", 
    	responseHeaders = @ResponseHeader(name = "ETag", description = "Document data version", response = String.class) )
    @ApiResponses(value = { 
        @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
        @ApiResponse(code = 404, message = "No such document", response = ErrorEntity.class)
    })
    @Path("/{docid:doc(\\d+)}")
    public Response getDocument(
    		@PathParam("docid") String docId,
    		@Context UserSessionKey sessionKey,
    		@Context UserDO userDO,
    		@Context ResourceSpace resourceSpace) throws SfApplicationException {
		
    	ItemPath itemPath = getItemPath(docId, sessionKey);
    	// The project path for the check is taken from the resolved item path, and the check runs
    	// before the document data is read.
    	accessControlService.checkPermission(userDO.getUsername(), 
    			itemPath.getProjectPath(),
                DocumentType.CATEGORY_VIEW.VIEW, 
                itemPath,
                sessionKey);
    	
    	DocumentDO documentDO = docService.getDocumentData(itemPath, sessionKey);
    	GetDetailedDocumentEntity documentEntity = GetDetailedDocumentEntity
    			.fromDocumentDO(documentDO, resourceSpace.getVersionNumber());
    	
		return Response.ok()
				.entity(documentEntity)
				.tag(new EntityTag(String.valueOf(documentEntity.getVersionNumber()), true))
				.build();
    }
	
	@GET
    @ApiOperation(value = "Gets file storage id for download", response = GuidKey.class, nickname="getFileStorageId")
    @ApiResponses(value = { 
        @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
        @ApiResponse(code = 404, message = "No such file", response = ErrorEntity.class)
    })
    @Path("/{docid:doc(\\d+)}/file-id")
    public Response getFileStorageId(
    		@PathParam("docid") String docId,
    		@Context UserSessionKey sessionKey,
    		@Context UserDO userDO,
    		@Context ResourceSpace resourceSpace) throws SfApplicationException {
		
		// The raw path id, the user and the session are passed to the file storage utility. Its
		// string result is wrapped in a GuidKey so the body is an entity rather than a bare
		// string.
		String fileStorageId = getFileStorageUtil().getDocumentFileId(docId, userDO, sessionKey);
		
		GuidKey fileKey = new GuidKey(fileStorageId);
		return Response.ok().entity(fileKey).build();
    }
	
	
	@DELETE
	@Path("/{docid:doc(\\d+)}")
	@ApiOperation(value = "Delete single document", code = 204, nickname = "deleteDocument")
	@ApiResponses(value = { 
	        @ApiResponse(code = 204, message = "Document is deleted."),
	        @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
	        @ApiResponse(code = 404, message = "Invalid document identifier", response = ErrorEntity.class)
	    })
	public Response deleteDocument(@ApiParam("documentId") @PathParam("docid") String documentId,
			@Context UserSessionKey sessionKey, @Context UserDO userDO) throws SfApplicationException {

		// Delegates to the inherited three-argument delete. Any exception it throws reaches the
		// caller, unlike in the batch endpoint.
		deleteDocument(documentId, userDO, sessionKey);
		return Response.noContent().build();
	}

	@POST
	@ApiOperation(value = "Delete multiple documents", code = 204, nickname = "deleteDocuments", 
		response = DeleteDocumentsResponseEntity.class)
	@ApiResponses(value = { 
	        @ApiResponse(code = 204, message = "Document is deleted."),
	        @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
	        @ApiResponse(code = 404, message = "Invalid document identifier", response = ErrorEntity.class)
	    })
	@Path("/multiple")
	public Response deleteDocuments(@ApiParam("documentIds") DeleteDocumentsEntity entity,
			@Context UserSessionKey sessionKey, @Context UserDO userDO, 
			@ApiParam(allowableValues = "delete", value = "To perform operation") 
			@QueryParam("operation") String operation) throws SfApplicationException {
		
		// Sets drop repeated ids, so an id sent twice appears at most once in each group.
		Set<String> successIds = new HashSet<String>();
		Map<String, Set<String>> failureMap = new HashMap<String, Set<String>>();
		for (String documentId : entity.getDocumentIds()) {
			try {
				// Each id is deleted on its own. An exception type not caught below leaves the
				// loop and propagates, so that call returns no result entity.
				deleteDocument(documentId, userDO, sessionKey);
				successIds.add(documentId);
			} catch (RBACPermissionDeniedException e) {
				// Permission failures are sorted by message text. A message containing delete goes
				// to deleteFailure first, so a message with both words never reaches the unlock
				// test. computeIfAbsent creates a group's set only on its first failure, so an
				// absent key means no failures of that kind.
				if (e.getMessage().contains("delete")) {
					failureMap.computeIfAbsent("deleteFailure", k -> new HashSet<String>()).add(documentId);
					continue;
				} else if (e.getMessage().contains("unlock")) {
					failureMap.computeIfAbsent("unlockFailure", k -> new HashSet<String>()).add(documentId);
				}
			} catch (NoSuchObjectException | PermissionDeniedException e) {
				// Missing documents and other permission errors share the otherFailure group.
				failureMap.computeIfAbsent("otherFailure", k -> new HashSet<String>()).add(documentId);
			}
		}
		// Example: for ids doc1, doc2 and doc3, where deleting doc2 throws NoSuchObjectException,
		// the result is successIds {doc1, doc3} and failureMap {otherFailure: {doc2}}, sent with
		// status 200.
		return Response.ok().entity(new DeleteDocumentsResponseEntity(successIds, failureMap)).build();
	}
}
