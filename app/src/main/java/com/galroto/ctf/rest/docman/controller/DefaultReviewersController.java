/*
 * Serves reading and replacing a document folder's default reviewers over REST. GET and PATCH
 * share one flow: resolve the path's folder id to a FolderPath, require the folder admin operation
 * on that path for the calling user, then hand off to getReviewers or setReviewers. Both return
 * the resulting reviewers entity with status 200.
 */
package com.galroto.ctf.rest.docman.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.rest.docman.entities.GetReviewersEntity;
import com.galroto.ctf.rest.docman.entities.PatchReviewersEntity;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.rest.ErrorEntity;
import com.galroto.rest.PATCH;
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

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The docf(\d+) pattern admits only ids made of "docf" followed by digits, so other ids never
 * reach these methods.
 */
@Api(value = "Document Default Reviewers", consumes = MediaType.APPLICATION_JSON, produces = MediaType.APPLICATION_JSON)
@Path("/documents/{docfolderid:docf(\\d+)}/defaultreviewers")
public class DefaultReviewersController extends BaseDocumentsController {

  /**
   * Resolution runs before the permission check because the check needs the folder's FolderPath;
   * an unknown id fails at that first step.
   */
  @GET
  @ApiOperation(value = "Gets default document reviewers",
      response = GetReviewersEntity.class, nickname = "getDefaultReviewers")
  @ApiResponses(value = {@ApiResponse(code = 403, message = "Permission denied",
      response = ErrorEntity.class), @ApiResponse(code = 404, message = "No such document folder",
          response = ErrorEntity.class)})
  @RequireAuthentication
  public Response getDefaultReviewers(
      @ApiParam(value = "Document folder identifier", required = true) @PathParam(
          "docfolderid") String docfolderid,
      @Context UserSessionKey sessionKey, @Context UserDO userDO,
      @Context ResourceSpace resourceSpace) throws SfApplicationException {

    FolderPath docfPath = this.getFolderPath(docfolderid, sessionKey);

    // The check comes before the read, so a caller without folder admin rights gets a failure
    // before any reviewer data is fetched.
    this.checkPermission(userDO.getUsername(), DocumentFolderType.CATEGORY_ADMIN.ADMIN, docfPath,
        sessionKey);

    // The reviewers entity becomes the response body as is, with no links added here.
    GetReviewersEntity result = this.getReviewers(docfPath, sessionKey);

    return Response.ok().entity(result).build();
  }

  /**
   * Uses the same admin gate as the GET, so anyone who can change reviewers can also read them.
   */
  @PATCH
  @ApiOperation(value = "Updates default document reviewers",
      response = GetReviewersEntity.class, nickname = "updateDefaultReviewers")
  @ApiResponses(value = {@ApiResponse(code = 403, message = "Permission denied",
      response = ErrorEntity.class), @ApiResponse(code = 404, message = "No such document folder",
          response = ErrorEntity.class)})
  @RequireAuthentication
  public Response updateDefaultReviewers(
      @ApiParam(value = "Document folder identifier", required = true) @PathParam(
          "docfolderid") String docfolderid,
      @ApiParam(value = "Updated default document reviewers data",
          required = true) PatchReviewersEntity entity,
      @Context UserSessionKey sessionKey, @Context UserDO userDO,
      @Context ResourceSpace resourceSpace) throws SfApplicationException {

    // The folder must resolve before the permission check; a bad id fails before the body is used.
    FolderPath docfPath = this.getFolderPath(docfolderid, sessionKey);

    this.checkPermission(userDO.getUsername(), DocumentFolderType.CATEGORY_ADMIN.ADMIN, docfPath,
        sessionKey);

    // setReviewers returns the reviewers entity after the update, which is sent back so the client
    // need not issue a separate GET.
    GetReviewersEntity result = this.setReviewers(docfPath, entity, sessionKey);

    return Response.ok().entity(result).build();
  }
}
