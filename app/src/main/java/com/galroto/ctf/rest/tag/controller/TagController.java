/*
 * Serves single tags addressed as tag followed by at least four digits: read, partial update and
 * delete. Each handler first loads the tag through the tag service and uses its project id for the
 * permission check, so an unknown tag fails before any permission lookup. Reading needs the view
 * tier while update and delete need project admin. Read and update return the tag version as ETag,
 * and for API versions below 2 the returned entity is passed through closeAsVersion.
 */
package com.galroto.ctf.rest.tag.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.server.tag.domain.Tag;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.tag.entities.GetTagEntity;
import com.galroto.ctf.rest.tag.entities.PatchTagEntity;
import com.galroto.rest.EntityTagHelper;
import com.galroto.rest.PATCH;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Api(value = "Tags", consumes = "application/json", produces = "application/json")
@Path("/tags")
public class TagController extends AbstractTagController {

  /**
   * Refers to getItem by its name as a string, so that string must follow any renaming of the
   * method.
   */
  public static Link itemLink(final String tagId) {
    return Link.toMethod(TagController.class, "getItem", tagId);
  }


  /**
   * Steps run as body validation, load, admin check, change detection, If-Match check, save,
   * reload. When updateChanges reports that the patch changes nothing, the response is 304
   * carrying the current version and the If-Match header is never examined, so an unchanged patch
   * succeeds even without that header.
   */
  @PATCH
  @Path("/{tagId:(?:tag(?:\\d{4,}))}")
  @Consumes("application/json+v1")
  @ApiOperation(value = "Updates tag data",
      responseHeaders = {
          @ResponseHeader(name = "ETag", description = "Tag version", response = String.class) },
      consumes = MediaType.APPLICATION_JSON, nickname = "updatesTag")
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Tag data updated successfully."),
      @ApiResponse(code = 304, message = "Not Modified"),
      @ApiResponse(code = 400, message = "Invalid Parameter"),
      @ApiResponse(code = 403, message = "Permission denied"),
      @ApiResponse(code = 404, message = "Invalid Tag id"),
      @ApiResponse(code = 409,
          message = "Version conflict or Name conflict (Another tag with such name already exists for this project)"),
      @ApiResponse(code = 412, message = "Missing If-Match header") })

  public Response patchItem(
      @ApiParam(value = "Tag data", required = true) final PatchTagEntity patchTagEntity,
      @ApiParam(value = "Tag version", required = true) @HeaderParam(
          "If-Match") final EntityTag ifMatch,
          @ApiParam(value = "Updated Tag id", required = true) @PathParam("tagId") final String tagId,
          @Context final UserSessionKey sessionKey, @Context final ResourceSpace resourceSpace,
          @Context final UserDO user) throws SfApplicationException {
    patchTagEntity.validate();
    Tag tag = tagService.getTagData(tagId, sessionKey.getGuid());
    validateUserHasProjectAdminPermission(tag.getProjectId(), user, sessionKey);
    if (!patchTagEntity.updateChanges(tag)) {
      return Response.notModified().tag(new EntityTag(String.valueOf(tag.getVersion()))).build();
    }

    // The client's If-Match is compared against a weak entity tag built from the loaded version,
    // and only once a real change is known.
    EntityTagHelper.validateIfMatch(ifMatch, new EntityTag(String.valueOf(tag.getVersion()), true));
    try {
      // The version read before the change goes to setTag together with the new name and
      // description.
      tagService.setTag(tagId, patchTagEntity.getName(), patchTagEntity.getDescription(),
          tag.getVersion(), sessionKey.getGuid());
    } catch (final ObjectAlreadyExistsException e) {
      // Same 409 error body as tag creation, built by the base class.
      return Response.status(409).entity(getNameConflictErrorEntity())
          .type(MediaType.APPLICATION_JSON).build();
    }
    // Reloaded so the body and ETag show the version after the save rather than the one read
    // before it.
    tag = tagService.getTagData(tagId, sessionKey.getGuid());
    GetTagEntity getTagEntity = GetTagEntity.fromTagDomain(tag);
    // For a version 1 client isBelow(2) is true and the entity is converted with closeAsVersion
    // using that version number; version 2 and above get it unchanged.
    if (resourceSpace.getVersion().isBelow(2)) {
      getTagEntity = getTagEntity.closeAsVersion(resourceSpace.getVersionNumber());
    }
    // This ETag is strong, while getItem returns a weak one for the same version.
    return Response.ok().entity(getTagEntity).tag(new EntityTag(String.valueOf(tag.getVersion())))
        .build();
  }

  /**
   * The tag is loaded first only to learn its project for the admin check; no If-Match is needed,
   * and success is 204 with no body.
   */
  @DELETE
  @Path("/{tagId:(?:tag(?:\\d{4,}))}")
  @ApiOperation(value = "Deletes a tag", code = 204, nickname = "deleteTag")
  @ApiResponses(value = {
      @ApiResponse(code = 204, message = "Tag is deleted."),
      @ApiResponse(code = 403, message = "Permission denied"),
      @ApiResponse(code = 404, message = "Invalid tag id") })
  public Response deleteItem(@ApiParam(value = "tag id",
  required = true) @PathParam("tagId") final String tagId, @Context final UserSessionKey sessionKey,
  @Context final UserDO user) throws SfApplicationException {
    final Tag tag = tagService.getTagData(tagId, sessionKey.getGuid());
    validateUserHasProjectAdminPermission(tag.getProjectId(), user, sessionKey);
    tagService.deleteTag(tagId, sessionKey.getGuid());
    return Response.noContent().build();
  }

  /**
   * Loads the tag, checks the view tier on its project, and returns the entity with a weak ETag of
   * its version.
   */
  @GET
  @Path("/{tagId:(?:tag(?:\\d{4,}))}")
  @ApiOperation(value = "Gets tag details", response = GetTagEntity.class, nickname = "getTag",
      responseHeaders = {
          @ResponseHeader(name = "ETag", description = "Tag version", response = String.class)})
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Returned tag details successfully."),
      @ApiResponse(code = 404, message = "Invalid tag id"),
      @ApiResponse(code = 403, message = "Permission denied"),
      @ApiResponse(code = 500, message = "System Error") })
  public Response getItem(@PathParam("tagId") final String tagId,
      @Context final UserSessionKey sessionKey, @Context final ResourceSpace resourceSpace,
      @Context final UserDO user) throws SfApplicationException {
    final Tag tag = tagService.getTagData(tagId, sessionKey.getGuid());
    validateUserHasTagsViewPermission(tag.getProjectId(), user, sessionKey);
    GetTagEntity getTagEntity = GetTagEntity.fromTagDomain(tag);
    if (resourceSpace.getVersion().isBelow(2)) {
      getTagEntity = getTagEntity.closeAsVersion(resourceSpace.getVersionNumber());
    }
    return Response.ok().entity(getTagEntity).tag(new EntityTag(String.valueOf(tag.getVersion()),
        true)).build();
  }
}
