/*
 * Exposes a document folder's child folders over REST. Clients can list the children, create a
 * child, move a folder into this one, and read the caller's permissions on it. Each handler
 * resolves the path's folder id, delegates the work, and adds only the response details. Those
 * details are hypermedia links, a Location header with an ETag, or an explicit view check.
 */
package com.galroto.ctf.rest.docman.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.rest.docman.entities.GetDocumentFolderEntity;
import com.galroto.ctf.rest.docman.entities.GetDocumentFolderPermissionsEntity;
import com.galroto.ctf.rest.docman.entities.GetDocumentFoldersEntity;
import com.galroto.ctf.rest.docman.entities.PostDocumentFolderEntity;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.rest.ErrorEntity;
import com.galroto.rest.auth.RequireAuthentication;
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

import java.net.MalformedURLException;
import java.net.URI;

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

/**
 * The path pattern accepts only "docf" followed by digits, so this resource never receives project
 * ids.
 */
@Api(value = "DocumentFolders", consumes = MediaType.APPLICATION_JSON, produces = MediaType.APPLICATION_JSON)
@Path("/documentfolders/{docfolderid:docf(\\d+)}/documentfolders")
public class DocumentFolderController extends BaseDocumentFolderController {
  private static final Logger smLogger = Logger.getLogger(DocumentFolderController.class);

  /**
   * The recursive and basic query flags default to false and are passed on unchanged, together
   * with the client's API version number.
   */
  @GET
  @ApiOperation(value = "Gets children folders which current user can view",
      response = GetDocumentFoldersEntity.class, nickname = "getDocumentFolders")
  @ApiResponses(value = {@ApiResponse(code = 403, message = "Permission denied",
      response = ErrorEntity.class), @ApiResponse(code = 404, message = "No such folder",
          response = ErrorEntity.class)})
  @RequireAuthentication
  public GetDocumentFoldersEntity getDocumentFolders(
      @ApiParam(value = "Parent document folder identifier", required = true) @PathParam(
          "docfolderid") String docfolderid,
      @DefaultValue("false") @QueryParam("recursive") boolean recursive,
      @DefaultValue("false") @QueryParam("basic") boolean basic,
      @Context UserSessionKey sessionKey, @Context UserDO userDO,
      @Context ResourceSpace resourceSpace) throws SfApplicationException {
    GetDocumentFoldersEntity result = getDocumentFolderList(docfolderid, recursive, basic,
        sessionKey, userDO, resourceSpace.getVersionNumber());

    // Links are added to the entity's own LinkMap after the list is built, so they always point
    // back at this resource.
    LinkMap linkMap = result.getLinks();
    // Add self link
    linkMap.addSelf(Link.to(DocumentFolderController.class, docfolderid));

    // Add create link
    linkMap.add("create", linkMap.getSelf().getHref(), "POST");

    return result;
  }

  @POST
  @ApiOperation(value = "Creates document folder", response = GetDocumentFolderEntity.class,
      consumes = MediaType.APPLICATION_JSON, produces = MediaType.APPLICATION_JSON,
      nickname = "createChildDocumentFolder", code = 201,
      responseHeaders = {@ResponseHeader(name = "Location",
          description = "Document Folder endpoint", response = URI.class)})
  @ApiResponses(value = {@ApiResponse(code = 201, message = "Document folder is created successfully."),
      @ApiResponse(code = 400, message = "Invalid parameter"),
      @ApiResponse(code = 403, message = "Permission denied"),
      @ApiResponse(code = 500, message = "Invalid document folder name")})
  public Response createDocumentFolder(
      @ApiParam(value = "New folder data", required = true) PostDocumentFolderEntity entity,
      @ApiParam(value = "Parent folder identifier", required = true) @PathParam(
          "docfolderid") String docfolderid, @Context UserSessionKey sessionKey,
      @Context UserDO userDO, @Context ResourceSpace resourceSpace) throws SfApplicationException {
    // The version number from the resource space is passed on so the created entity matches the
    // API version the client called.
    GetDocumentFolderEntity responseEntity = createDocumentFolder(docfolderid, entity, sessionKey,
        userDO, resourceSpace.getVersionNumber());

    URI location = null;
    // The Location target is the single-folder endpoint on DocumentFoldersController, keyed by the
    // new folder's id, not this collection.
    Link locationLink = Link.toMethod(DocumentFoldersController.class, "getDocumentFolder",
        responseEntity.getId());
    if (locationLink != null) {
      try {
        location = locationLink.toAbsoluteUri(resourceSpace.getBaseUri());
      } catch (MalformedURLException e) {
        // A URI that cannot be built is only logged at debug level; the folder is still created
        // and location stays null.
        if (smLogger.isDebugEnabled()) {
          smLogger.debug("Failed to create location URI", e);
        }
      }
    }

    // Version number is the basis for the ETag.
    return Response.created(location).entity(responseEntity)
        .tag(new EntityTag(String.valueOf(responseEntity.getVersion()), false)).build();
  }

  /**
   * The path's docfolderid is the destination and childfolderid is the folder being moved.
   */
  @PUT
  @ApiOperation(value = "Moves a document folder into another document folder",
      response = GetDocumentFolderEntity.class, consumes = MediaType.APPLICATION_JSON,
      produces = MediaType.APPLICATION_JSON, nickname = "moveDocumentFolder", code = 200)
  @ApiResponses(value = {@ApiResponse(code = 200, message = "Document folder is moved successfully."),
      @ApiResponse(code = 403, message = "Permission denied"),
      @ApiResponse(code = 404, message = "Invalid document folder identifier")})
  @Path("/{childfolderid:docf(\\d+)}")
  public GetDocumentFolderEntity moveDocumentFolder(
      @ApiParam(value = "Destination folder identifier", required = true) @PathParam(
          "docfolderid") String docfolderid,
      @ApiParam(value = "Folder identifier", required = true) @PathParam(
          "childfolderid") String childfolderid,
      @Context UserSessionKey sessionKey, @Context UserDO userDO,
      @Context ResourceSpace resourceSpace) throws SfApplicationException {
    // The argument order swaps here: the folder being moved goes first and the destination second.
    return moveDocumentFolder(childfolderid, docfolderid, sessionKey, userDO,
        resourceSpace.getVersionNumber());
  }

  /**
   * Marked hidden, so this operation is left out of the generated API documentation while still
   * being served.
   */
  @GET
  @ApiOperation(value = "Gets document folder permissions for the user",
      response = GetDocumentFolderPermissionsEntity.class, nickname = "getDocumentFolderPermissions",
      hidden = true)
  @ApiResponses(value = {@ApiResponse(code = 403, message = "Permission denied",
      response = ErrorEntity.class), @ApiResponse(code = 404, message = "No such folder",
          response = ErrorEntity.class)})
  @Path("/permissions")
  @RequireAuthentication
  public GetDocumentFolderPermissionsEntity getDocumentFolderPermissions(
      @ApiParam(value = "Parent document folder identifier", required = true) @PathParam(
          "docfolderid") String docfolderid,
      @Context UserSessionKey sessionKey, @Context UserDO userDO,
      @Context ResourceSpace resourceSpace) throws SfApplicationException {
    // getDocumentFolderPath can also accept project ids, but the class path pattern lets only docf
    // ids reach this call, so it resolves as a folder.
    FolderPath folderPath = this.getDocumentFolderPath(docfolderid, sessionKey);

    // The project path is taken straight from the resolved folder, and view permission on the
    // folder is required before any permissions are reported.
    this.checkPermission(userDO.getUsername(), folderPath.getProjectPath(),
        DocumentFolderType.CATEGORY_VIEW.VIEW, folderPath, sessionKey);
    return this.getDocFolderPermissions(folderPath, sessionKey, userDO, resourceSpace);
  }
}
