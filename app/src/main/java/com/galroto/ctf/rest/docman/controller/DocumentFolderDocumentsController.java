package com.galroto.ctf.rest.docman.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.rest.docman.entities.FilterDocumentsRequestEntity;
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
import com.jalvinex.sf.server.services.user.UserDO;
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
import javax.ws.rs.core.UriBuilder;

/*
 * A controller to handle requests on the /documentfolders/{docfolderid}/documents resource.
 */
@Api(value = "Documents", consumes = "application/json", produces = "application/json")
@Path("/documentfolders/{docfolderid:docf(\\d+)}/documents")
public class DocumentFolderDocumentsController extends BaseDocumentsController {
    
    /**
     * Used only to log, at debug level, a failure to build the Location URI in createDocument.
     */
    private static final Logger smLogger = Logger.getLogger(DocumentFolderDocumentsController.class);

    /**
     * Gets a collection of folder document detail resources which current user can view
     * 
     * @param docfolderid is the folder identifier
     * @param offset denotes the number of item to skip
     * @param count denotes the maximum number of items to return.
     * @param sessionKey an instance of UserSessionKey.
     * @param userDO an instance of UserDO.
     * @param resourceSpace an instance of ResourceSpace.
     * @return a GetDetailedDocumentsEntity.
     * @throws SfApplicationException If any exception occurs.
     */
    @ApiOperation(value = "Gets documents under given folder which current user can view", response = GetDetailedDocumentsEntity.class, nickname = "getFolderDetailedDocuments")
    @ApiResponses(value = { 
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such folder", response = ErrorEntity.class)})
    @GET
    @RequireAuthentication
    public GetDetailedDocumentsEntity getFolderDocuments(
            @PathParam("docfolderid") String docfolderid,
            @ApiParam(value = "Offset", required = false) @DefaultValue("0") @QueryParam("offset") int offset,
            @ApiParam(value = "Max. number of documents to be returned in one call", required = false) @DefaultValue("25") @QueryParam("count") int count,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // The folder path is resolved first because it scopes the listing below, and the raw id is
        // only used again for building links.
        FolderPath folderPath = getFolderPath(docfolderid, sessionKey);
        Map<String, String> pathParamMap = new HashMap<String, String>();
        pathParamMap.put("docfolderid", docfolderid);
        // Fills the class-level @Path template with the folder id and keeps only the path part.
        // For example, "docf1234" gives "/documentfolders/docf1234/documents". Wrapping it in
        // fromPath drops any scheme or host, so links built from this builder stay relative to the
        // resource path.
        UriBuilder uriBuilder = UriBuilder.fromPath(UriBuilder.fromResource(DocumentFolderDocumentsController.class).buildFromMap(pathParamMap).getPath());
        // offset and count reach here unchecked. They are 0 and 25 when the query omits them, so
        // paging limits are left to the base class.
        return getFolderDetailedDocuments(uriBuilder, folderPath, docfolderid, offset, count, sessionKey, resourceSpace);
    }

    /**
     * Filters a collection of folder document detail resources which current user can view
     * 
     * @param docfolderid is the folder identifier
     * @param filterInfo the filter to apply.
     * @param sessionKey an instance of UserSessionKey.
     * @param userDO an instance of UserDO.
     * @param resourceSpace an instance of ResourceSpace.
     * @return a GetDetailedDocumentsEntity.
     * @throws SfApplicationException If any exception occurs.
     */
    @ApiOperation(value = "Filters documents under given folder which current user can view", response = GetDetailedDocumentsEntity.class, code = 200, consumes = "application/json", produces = "application/json", hidden = true, nickname = "filterFolderDocuments")
    @ApiResponses(value = { 
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such folder", response = ErrorEntity.class)})
    @POST
    @Path("/filter")
    @RequireAuthentication
    public GetDetailedDocumentsEntity filterFolderDocuments(@PathParam("docfolderid") String docfolderid,
            @ApiParam(value = "filter documents", required = false) FilterDocumentsRequestEntity filterInfo,
            @Context UserSessionKey sessionKey, @Context UserDO userDO, @Context ResourceSpace resourceSpace)
            throws SfApplicationException {
        // Resolved the same way as in getFolderDocuments, so the filter runs against the folder
        // named in the path.
        FolderPath folderPath = getFolderPath(docfolderid, sessionKey);
        Map<String, String> pathParamMap = new HashMap<String, String>();
        pathParamMap.put("docfolderid", docfolderid);
        // Same base path as the plain listing, e.g. "/documentfolders/docf1234/documents" and not
        // ".../filter". Paging links from a filtered call therefore point back at the collection
        // resource.
        UriBuilder uriBuilder = UriBuilder.fromPath(UriBuilder.fromResource(DocumentFolderDocumentsController.class).buildFromMap(pathParamMap).getPath());
        // filterInfo is declared optional, so a request without a body passes it through here as
        // it arrives.
        return filterFolderDocumentDetails(uriBuilder, folderPath, docfolderid, filterInfo, resourceSpace, null, sessionKey);
    }

    /**
	 * Create a document in the given folder
	 * 
	 * @param entity Contains data of the documents.
	 * @param docfolderid The id of the parent folder.
	 * @param sessionKey An instance of UserSessionKey.
	 * @param userDO An instance of UserDO.
	 * @param resourceSpace the resource space information.
	 * @return A Response holding the created document.
	 * @throws SfApplicationException If any exception occurs.
	 */
    @ApiOperation(value = "Create document", code = 201, consumes = "application/json", nickname = "createDocument", response = GetDetailedDocumentEntity.class, responseHeaders = {@ResponseHeader(name = "Location", description = "Document endpoint", response = URI.class)}, produces = "application/json")
    @ApiResponses(value = { @ApiResponse(code = 201, message = "Document is created successfully."),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "Invalid document name") })
    @Consumes("application/json+v1")
    @POST
    public Response createDocument(
                @ApiParam(value = "New document data", required = true) PostDocumentEntity entity,
                @ApiParam(value = "Parent folder identifier", required = true) @PathParam("docfolderid") String docfolderid,
                @Context UserSessionKey sessionKey, @Context UserDO userDO,
                @Context ResourceSpace resourceSpace)  throws SfApplicationException {
            // The document is created before any URI work. A later failure to build the Location
            // value does not undo the creation.
            GetDetailedDocumentEntity responseEntity = createDocument(docfolderid, entity, sessionKey, userDO, resourceSpace.getVersionNumber());
            // Stays null if no link can be resolved or the base URI gives a malformed URL.
            URI location = null;
            // The Location header points at the single-document resource on DocumentsController,
            // not at this folder collection.
            Link locationLink = Link.toMethod(DocumentsController.class, "getDocument", new Object[] { responseEntity.getId() });
            if (locationLink != null) {
                try {
                    location = locationLink.toAbsoluteUri(resourceSpace.getBaseUri());
                } catch (MalformedURLException e) {
                    // The guard keeps the message and exception from being passed to the logger
                    // when debug output is off.
                    if (smLogger.isDebugEnabled()) {
                        smLogger.debug("Failed to create location URI", e);
                    }
                }
            }
            // The ETag is the document's version number as a strong tag, e.g. version 3 gives ETag
            // "3".
            return Response.created(location).entity(responseEntity).tag(new EntityTag(String.valueOf(responseEntity.getVersionNumber()), false)).build();
   }

    /**
     * Copy a document into existing folder
     * 
     * @param documentId the document to copy.
     * @param destFolderId is the destination folder.
     * @param sessionKey an instance of UserSessionKey.
     * @param userDO an instance of UserDO.
     * @param resourceSpace an instance of ResourceSpace.
     * @param operation the operation to perform.
     * @return a Response
     * @throws SfApplicationException If any exception occurs.
     */
    @ApiOperation(value = "Copy single document to folder", code = 200, consumes = "application/json", nickname = "copyDocument", response = GetDocumentEntity.class, produces = "application/json")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Document is copied to folder successfully."),
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "Invalid document identifier", response = ErrorEntity.class) })
    @POST
    @Path("/{docid:doc(\\d+)}")
    public Response copyDocument(
            @ApiParam(value = "documentId", required = true) @PathParam("docid") String documentId,
            @ApiParam(value = "Folder identifier", required = true) @PathParam("docfolderid") String destFolderId,
            @Context UserSessionKey sessionKey, @Context UserDO userDO, @Context ResourceSpace resourceSpace,
            @ApiParam(value = "To perform operation", allowableValues = "copy") @QueryParam("operation") String operation ) throws SfApplicationException {
        // The path's folder id is the copy destination. The source is identified only by
        // documentId.
        FolderPath folderPath = getFolderPath(destFolderId, sessionKey);
        return getCopyDocumentResponse(documentId, sessionKey, userDO, resourceSpace, folderPath);
    }

    /**
     * Copies several documents, named by the ids in the request body, into the folder given in the
     * path. Each id is copied from its own current location.
     */
    @ApiOperation(value = "Copy multiple documents to folder", code = 200, consumes = "application/json", nickname = "multipleDocument", response = PostDocumentsResponseEntity.class, produces = "application/json")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Document is copied successfully."),
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "Invalid document identifier", response = ErrorEntity.class) })
    @POST
    @Path("/multiple")
    public Response postDocuments( 
            @ApiParam(value = "List of documents", required = true) PostDocumentsEntity entity,
            @ApiParam(value = "Folder identifier", required = true) @PathParam("docfolderid") String destFolderId,
            @Context UserSessionKey sessionKey, @Context UserDO userDO, @Context ResourceSpace resourceSpace,
            @ApiParam(value = "To perform operation", allowableValues = "copy") @QueryParam("operation") String operation) throws SfApplicationException {
        // Destination folder comes from the path and the source ids from the body. The body must
        // be present, because getCopyFromIds is called on it directly.
        FolderPath folderPath = getFolderPath(destFolderId, sessionKey);
        return getCopyDocumentsResponse(entity.getCopyFromIds(), folderPath, sessionKey, userDO);
    }


    /**
     * Move document root record with all the versions to folder
     * 
     * @param documentId the document to move.
     * @param destFolderId is the destination folder.
     * @param sessionKey an instance of UserSessionKey.
     * @param userDO an instance of UserDO.
     * @param resourceSpace an instance of ResourceSpace.
     * @return a Response
     * @throws SfApplicationException If any exception occurs.
     */
    @ApiOperation(value = "Move single document to folder", code = 200, consumes = "application/json", nickname = "moveDocument", response = GetDocumentEntity.class, produces = "application/json")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Document is moved successfully."),
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "Invalid document identifier", response = ErrorEntity.class) })
    @PUT
    @Path("/{docid:doc(\\d+)}")
    public Response moveDocument(
            @ApiParam(value = "documentId", required = true) @PathParam("docid") String documentId, 
            @ApiParam(value = "Folder identifier", required = true) @PathParam("docfolderid") String destFolderId,
            @Context UserSessionKey sessionKey, @Context UserDO userDO, @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // The path's folder id is the move destination. The document is identified only by
        // documentId, not by a source folder.
        FolderPath folderPath = getFolderPath(destFolderId, sessionKey);
        return getMoveDocumentResponse(documentId, sessionKey, userDO, resourceSpace, folderPath);
    }

    
    /**
     * Move multiple document roots with all of their versions to folder
     * 
     * @param entity the documents to move.
     * @param destFolderId is the destination folder.
     * @param sessionKey an instance of UserSessionKey.
     * @param userDO an instance of UserDO.
     * @param resourceSpace an instance of ResourceSpace.
     * @return a Response
     * @throws SfApplicationException If any exception occurs.
     */
    @ApiOperation(value = "Move multiple documents to folder", code = 200, consumes = "application/json", nickname = "moveDocuments", response = PutDocumentsResponseEntity.class, produces = "application/json")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Documents moved successfully."),
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "Invalid document identifier", response = ErrorEntity.class) })
    @PUT
    @Path("/multiple")
    public Response moveDocuments(
            @ApiParam(value = "documentId", required = true) MoveDocumentsEntity entity, 
            @ApiParam(value = "Folder identifier", required = true) @PathParam("docfolderid") String destFolderId,
            @Context UserSessionKey sessionKey, @Context UserDO userDO, @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // Destination comes from the path. Everything about which documents to move stays inside
        // the entity handed to the base class.
        FolderPath folderPath = getFolderPath(destFolderId, sessionKey);
        return getMoveDocumentsResponse(entity, sessionKey, userDO, folderPath);
    }
}
