/*
 * Serves one project's tag collection: POST creates a tag and GET lists the project's tags. The
 * path accepts the project as proj followed by at least four digits, or as projects. followed by
 * lowercase letters, digits, dashes or underscores; either form is resolved to the project's GUID
 * before any check. Creating needs the tag-change tier and listing the view tier from the base
 * class. A name clash reported by the tag service becomes a 409 response with a JSON error body
 * instead of an exception.
 */
package com.galroto.ctf.rest.tag.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.tag.domain.Tag;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.tag.entities.GetTagEntity;
import com.galroto.ctf.rest.tag.entities.GetTagsEntity;
import com.galroto.ctf.rest.tag.entities.PostTagEntity;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.net.MalformedURLException;
import java.net.URI;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Api(value = "Tags", consumes = MediaType.APPLICATION_JSON, produces = MediaType.APPLICATION_JSON)
@Path("/projects/{projectId:((?:proj(?:\\d{4,}))|(projects\\.[-a-z0-9_]+))}/tags")
public class ProjectTagsController extends AbstractTagController {
  /**
   * Used only when the tag service refuses to list tags.
   */
  private static final Logger smLogger = Logger.getLogger(ProjectTagsController.class);


  /**
   * Order matters: the project is resolved and the caller's rights checked before the body is
   * validated, so a caller without rights is refused before input errors are reported. On success
   * the response is 201 with a Location built by the resource space from the new tag entity, that
   * entity as body, and a strong ETag holding the tag's version.
   */
  @POST
  @ApiOperation(value = "Creates a tag", code = 201, consumes = MediaType.APPLICATION_JSON,
      nickname = "createTag",
      responseHeaders = {
          @ResponseHeader(name = "Location", description = "Tag endpoint", response = URI.class) })
  @ApiResponses(value = {
      @ApiResponse(code = 201, message = "Tag created successfully"),
      @ApiResponse(code = 400, message = "Invalid parameter"),
      @ApiResponse(code = 403, message = "Permission denied"),
      @ApiResponse(code = 409,
          message = "Name conflict: Another tag with such name already exists for this project"),
      @ApiResponse(code = 500, message = "System Error") })
  @Consumes("application/json+v1")
  public Response postItem(
      @ApiParam(value = "Tag Data", required = true) final PostTagEntity tagEntity,
      @PathParam("projectId") final String projectIdOrPath, @Context final UserSessionKey sessionKey,
      @Context final ResourceSpace resourceSpace, @Context final UserDO user)
          throws SfApplicationException, MalformedURLException {
    // An unknown project, or an id naming a non-project object, raises NoSuchObjectException here
    // before any permission lookup.
    final String projectId = getProjectId(projectIdOrPath, sessionKey);

    validateUserHasTagsPermission(projectId, user, sessionKey);
    tagEntity.validate();
    Tag tag;
    try {
      // The session's GUID is passed as the acting user; the service reports a duplicate name
      // through ObjectAlreadyExistsException.
      tag =
          tagService.create(tagEntity.getName(), tagEntity.getDescription(), projectId,
              sessionKey.getGuid());
    } catch (final ObjectAlreadyExistsException e) {
      // The media type is set explicitly because the error map is not the tag entity type.
      return Response.status(409).entity(getNameConflictErrorEntity())
          .type(MediaType.APPLICATION_JSON).build();
    }
    final GetTagEntity getTagEntity = GetTagEntity.fromTagDomain(tag);
    return Response.created(resourceSpace.getUri(getTagEntity)).entity(getTagEntity)
        .tag(new EntityTag(String.valueOf(tag.getVersion()), false)).build();
  }

  /**
   * offset defaults to 0 and count to 25, so a plain GET passes 0 and 25 to
   * GetTagsEntity.fromTagsList along with the full tag iterable, the project GUID and the resource
   * space version number.
   */
  @GET
  @ApiOperation(value = "Gets list of tags for a project", response = GetTagsEntity.class,
      nickname = "getTagsList", responseHeaders = {
          @ResponseHeader(name = "ETag", description = "Tag version", response = String.class)})
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Returned tags list successfully."),
      @ApiResponse(code = 404, message = "Invalid project id"),
      @ApiResponse(code = 403, message = "Permission denied"),
      @ApiResponse(code = 500, message = "System Error") })
  public GetTagsEntity getTagsList(
      @ApiParam(value = "Project id",
      required = true) @PathParam("projectId") final String projectIdOrPath,
      @ApiParam(value = "Offset",
      required = false) @DefaultValue("0") @QueryParam("offset") final int offset,
      @ApiParam(value = "Max. number of tags to be returned in one call",
      required = false) @DefaultValue("25") @QueryParam("count") final int count,
      @Context final UserSessionKey sessionKey, @Context final ResourceSpace resourceSpace,
      @Context final UserDO user) throws SfApplicationException {
    final String projectId = getProjectId(projectIdOrPath, sessionKey);
    validateUserHasTagsViewPermission(projectId, user, sessionKey);
    if (StringUtil.isEmpty(projectId)) {
      throw new InvalidInputException("projectId", "Invalid parameter");
    }
    Iterable<Tag> tags = null;
    try {
      tags = tagService.getTagsForProjectId(projectId, sessionKey.getGuid());
    } catch (final PermissionDeniedException e) {
      smLogger.warn(e.getMessage(), e);
      throw new ForbiddenException();
    }
    return GetTagsEntity.fromTagsList(tags, projectId, offset, count,
        resourceSpace.getVersionNumber());
  }


}
