/*
 * Serves the /groups REST resource: it lists, creates, reads (by id or full name), patches and
 * deletes user groups, with the injected GroupService doing the work. Each handler runs
 * checkGeneralPermission, inherited from FoundationController, with the caller's username and a
 * GroupType category before the service call that answers the request. Every service call gets the
 * caller's session key wrapped in a one-element array. Group data objects are turned into
 * GetUserGroupEntity for the API version from ResourceSpace. Single-group responses carry a strong
 * ETag made from the entity version, which patchItem compares with the client's If-Match header
 * for optimistic locking.
 */
package com.galroto.ctf.rest.foundation.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.group.service.GroupService;
import com.galroto.ctf.rest.foundation.SortableUserGroupList;
import com.galroto.ctf.rest.foundation.entities.GetUserGroupEntity;
import com.galroto.ctf.rest.foundation.entities.GetUserGroupsEntity;
import com.galroto.ctf.rest.foundation.entities.PatchUserGroupEntity;
import com.galroto.ctf.rest.foundation.entities.PostUserGroupEntity;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.rest.EntityTagHelper;
import com.galroto.rest.PATCH;
import com.jalvinex.sf.server.services.group.GroupDO;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.GroupType;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.net.MalformedURLException;
import java.net.URI;

import javax.inject.Inject;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

/**
 * <p>
 * <code>UserGroupController</code> class is a REST-style controller to perform user group CRUD operations
 *
 */

@Api(value = "User Groups")
@Path("/groups")
public class UserGroupController extends FoundationController {

    /**
     * Used only in postItem, to record at debug level why the Location URI could not be built.
     */
    private static final Logger smLogger =
        Logger.getLogger(UserGroupController.class);

    /**
     * The only data source for these handlers; each one reaches groups through this service.
     */
    @Inject
    private GroupService groupService;

    /**
     * Gets paginated list of all user groups
     *
     * @param sortby group data sort by column name
     * @param offset page offset position
     * @param count one page group count
     * @param sessionKey session key
     * @param userDO user data object
     * @param resourceSpace API implementation version
     * @return user group list
     * @throws SfApplicationException group data retrieval error
     */
    @GET
    @ApiOperation(value = "Gets paginated user group list",
                  nickname = "getUserGroups")
    @ApiResponses(value = { @ApiResponse(code = 403, message = "Permission denied"),
                            @ApiResponse(code = 500, message = "Invalid sort by column name") })
    public GetUserGroupsEntity getItems(
                @ApiParam(value = "Sort by column name", required = false, allowableValues = "id, fullName")
                @DefaultValue("id") @QueryParam("sortby") String sortby,
                @ApiParam(value = "Offset", required = false)
                @DefaultValue("0") @QueryParam("offset") int offset,
                @ApiParam(value = "Max. number of groups to be returned in one call", required = false)
                @DefaultValue("25") @QueryParam("count") int count,
                                @Context UserSessionKey sessionKey,
                                @Context UserDO userDO,
                                @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // The list check uses the LIST permission of the view category and runs before the service
        // is asked for any group data.
        checkGeneralPermission(userDO.getUsername(), GroupType.CATEGORY_VIEW.LIST, sessionKey);
        // The whole group list is fetched in one call; offset and count are not passed here but to
        // fromGroupList below.
        GroupList gList = groupService.listGroups(null,new UserSessionKey[] { sessionKey });
        // Wraps the fetched list so it can be ordered by the sortby column; the API documents an
        // unknown column name as a 500 response.
        SortableUserGroupList sortableList = new SortableUserGroupList(sortby, gList);
        // Paging is applied to the sorted list; with the defaults (sortby id, offset 0, count 25)
        // the request asks for the first page of 25 groups ordered by id.
        return GetUserGroupsEntity.fromGroupList(sortableList, offset,
                count, resourceSpace.getVersionNumber());
    }

    /**
     * Create new group
     *
     * @param entity new group data object
     * @param sessionKey session key
     * @param userDO user data object
     * @param resourceSpace API implementation version
     * @return created group data object
     * @throws SfApplicationException group creation error
     */
    @POST
    @ApiOperation(value = "Creates user group",
                  consumes = "application/json",
                  code = 201,
                  response = GetUserGroupEntity.class,
                  nickname = "createUserGroup",
                  responseHeaders = { @ResponseHeader(name = "Location",
                                          description = "Group endpoint",
                                          response = URI.class) })
    @ApiResponses(value = { @ApiResponse(code = 400, message = "Invalid parameter"),
                            @ApiResponse(code = 403, message = "Permission denied") })
    public Response postItem(@ApiParam(value = "New user group data", required = true)
                PostUserGroupEntity entity,
                             @Context UserSessionKey sessionKey,
                                              @Context UserDO userDO,
                                              @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // The posted body is validated before the permission check and before anything is created;
        // the API documents bad input as 400.
        entity.validate();
        checkGeneralPermission(userDO.getUsername(), GroupType.CATEGORY_CREATE.CREATE, sessionKey);
        // Only the full name and description from the body are passed on; the returned GroupDO
        // supplies the new id used for the Location link.
        GroupDO grpDo = groupService.createGroup(entity.getFullname(), entity.getDescription(), new UserSessionKey[] { sessionKey });
        // Stays null if no link can be built or the URI is malformed.
        URI location = null;
        // Points at getItem with the new group's guid, so the Location header names the same
        // /groups/{groupid} route used to read the group.
        Link locationLink = Link.toMethod(UserGroupController.class, "getItem", grpDo.getId().getGuid());
        if (locationLink != null) {
            // The group already exists at this point, so a URI failure is not allowed to fail the
            // request.
            try {
                location = locationLink.toAbsoluteUri(resourceSpace.getBaseUri());
            } catch (MalformedURLException e) {
                // Logged only when debug is on; otherwise the failure is silent.
                if (smLogger.isDebugEnabled()) {
                    smLogger.debug("Failed to create location URI", e);
                }
            }
        }
        // The response body is built from the GroupDO returned by createGroup, so it shows the
        // stored values.
        GetUserGroupEntity responseEntity = GetUserGroupEntity.fromGroupDO(grpDo, resourceSpace.getVersionNumber());
        // Returns 201 with the Location header, the body and a strong ETag from the version, e.g.
        // version 1 gives ETag "1".
        return Response.created(location).entity(responseEntity).tag(new EntityTag(String.valueOf(responseEntity.getVersion()), false)).build();
    }

    /**
     * Gets group data by id
     *
     * @param groupid group id
     * @param sessionKey session key
     * @param userDO user data object
     * @param resourceSpace API implementation version
     * @return group data object
     * @throws SfApplicationException group data retrieval error
     */
    @GET
    @ApiOperation(value = "Gets group data by id",
                  response = GetUserGroupEntity.class,
                  nickname = "getUserGroup",
                  responseHeaders = { @ResponseHeader(name = "ETag",
                                          description = "Group version",
                                          response = String.class) })
    @ApiResponses(value = { @ApiResponse(code = 403, message = "Permission denied"),
                            @ApiResponse(code = 404, message = "Invalid group identifier") })
    @Path("/{groupid:group(\\d+)}")
    public Response getItem(@PathParam("groupid") String groupid,
                @Context UserSessionKey sessionKey,
                @Context UserDO userDO,
                @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // Reading one group needs the VIEW permission of the view category.
        checkGeneralPermission(userDO.getUsername(), GroupType.CATEGORY_VIEW.VIEW, sessionKey);
        // The path template only matches ids of the form "group" followed by digits, e.g.
        // "group1234", and that whole string becomes the key.
        GroupDO grpDo = groupService.getGroupData(new GroupKey(groupid), new UserSessionKey[] { sessionKey });
        GetUserGroupEntity entity = GetUserGroupEntity.fromGroupDO(grpDo, resourceSpace.getVersionNumber());
        // The ETag is the version number as a strong tag; clients send it back as If-Match when
        // calling patchItem.
        return Response.ok().entity(entity).tag(new EntityTag(String.valueOf(entity.getVersion()), false)).build();
    }

    /**
     * Gets group data by full name
     *
     * @param name group full name
     * @param sessionKey session key
     * @param userDO user data object
     * @param resourceSpace API implementation version
     * @return group data object
     * @throws SfApplicationException group data retrieval error
     */
    @GET
    @ApiOperation(value = "Gets group data by fullname",
                  response = GetUserGroupEntity.class,
                  responseHeaders = { @ResponseHeader(name = "ETag",
                                          description = "Group version",
                                          response = String.class) })
    @ApiResponses(value = { @ApiResponse(code = 403, message = "Permission denied"),
                            @ApiResponse(code = 404, message = "Invalid group name") })
    @Path("/by-name/{name}")
    public Response getItemByName(@ApiParam(value = "Group's full name", required = true)
                @PathParam("name") String name,
                @Context UserSessionKey sessionKey,
                @Context UserDO userDO,
                @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // Same VIEW permission as getItem, so looking up by name grants no wider access than by
        // id.
        checkGeneralPermission(userDO.getUsername(), GroupType.CATEGORY_VIEW.VIEW, sessionKey);
        // Looks the group up by its full name string instead of a GroupKey.
        GroupDO grpDo = groupService.getGroupData(name, new UserSessionKey[] { sessionKey });
        GetUserGroupEntity entity = GetUserGroupEntity.fromGroupDO(grpDo, resourceSpace.getVersionNumber());
        // Response shape and ETag match getItem.
        return Response.ok().entity(entity).tag(new EntityTag(String.valueOf(entity.getVersion()), false)).build();
    }

    /**
     * Updates group data by id
     *
     * @param entity updated group data object
     * @param ifMatch group version (used for optimistic locking)
     * @param groupid group id
     * @param sessionKey session key
     * @param userDO user data object
     * @param resourceSpace API implementation version
     * @return updated group data object
     * @throws SfApplicationException group data retrieval error
     */
    @PATCH
    @ApiOperation(value = "Updates group data by id",
                  response = GetUserGroupEntity.class,
                  nickname = "updateUserGroup",
                  responseHeaders = { @ResponseHeader(name = "ETag",
                                          description = "Group version",
                                          response = String.class) })
    @ApiResponses(value = { @ApiResponse(code = 304, message = "Group data is up to date."),
                            @ApiResponse(code = 400, message = "Invalid parameter"),
                            @ApiResponse(code = 403, message = "Permission denied"),
                            @ApiResponse(code = 404, message = "Invalid group identifier"),
                            @ApiResponse(code = 409, message = "Conflict"),
                            @ApiResponse(code = 412, message = "Missing If-Match header") })
    @Path("/{groupid:group(\\d+)}")
    public Response patchItem(@ApiParam(value = "Updated user group info", required = true)
                PatchUserGroupEntity entity, @ApiParam(value = "Group version", required = true)
                @HeaderParam("If-Match") EntityTag ifMatch,
                @PathParam("groupid") String groupid,
                @Context UserSessionKey sessionKey,
                @Context UserDO userDO,
                @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // Any patch needs the ADD_USER permission of the edit category, and it is checked before
        // the body is validated.
        checkGeneralPermission(userDO.getUsername(), GroupType.CATEGORY_EDIT.ADD_USER, sessionKey);
        entity.validate();
        // The stored group is loaded first so its current version can be compared with the
        // client's tag.
        GroupDO grpDo = groupService.getGroupData(new GroupKey(groupid), new UserSessionKey[] { sessionKey });
        // Compares If-Match with a strong tag built from the stored version, e.g. "4" against
        // version 4. It runs before updateGroupDO so the comparison sees the version the client
        // read, not one changed by this request.
        EntityTagHelper.validateIfMatch(ifMatch, new EntityTag(String.valueOf(grpDo.getVersion()), false));
        // updateGroupDO copies the patch fields into grpDo; when it reports no change, nothing is
        // saved and the reply is 304 with the current version tag.
        if (!entity.updateGroupDO(grpDo)) {
            return Response.notModified().tag(new EntityTag(String.valueOf(grpDo.getVersion()), false)).build();
        }
        // Saves the changed object through the service.
        groupService.setGroupData(grpDo, new UserSessionKey[] { sessionKey });
        // Reloaded after the save so the body and ETag reflect what the service stored, including
        // any version change made by the save.
        grpDo = groupService.getGroupData(grpDo.key(), new UserSessionKey[] { sessionKey });
        GetUserGroupEntity responseEntity = GetUserGroupEntity.fromGroupDO(grpDo, resourceSpace.getVersionNumber());
        // Returns 200 with the reloaded data and its new ETag, which the client needs for its next
        // patch.
        return Response.ok().entity(responseEntity).tag(new EntityTag(String.valueOf(responseEntity.getVersion()), false)).build();
    }

    /**
     * Deletes group
     *
     * @param groupid group id
     * @param sessionKey session key
     * @param userDO user data object
     * @return empty response
     * @throws SfApplicationException group data retrieval error
     */
    @DELETE
    @ApiOperation(value = "Deletes group data by id",
                  code = 204,
                  nickname = "deleteUserGroup")
    @ApiResponses(value = { @ApiResponse(code = 204, message = "User group is deleted"),
                            @ApiResponse(code = 403, message = "Permission denied"),
                            @ApiResponse(code = 404, message = "Invalid group identifier") })
    @Path("/{groupid:group(\\d+)}")
    public Response deleteItem(@PathParam("groupid") String groupid,
                @Context UserSessionKey sessionKey,
                @Context UserDO userDO) throws SfApplicationException {
        // Deleting needs the DELETE permission of the delete category.
        checkGeneralPermission(userDO.getUsername(), GroupType.CATEGORY_DELETE.DELETE, sessionKey);
        // No If-Match check is made here; the group is removed by key alone.
        groupService.deleteGroup(new GroupKey(groupid), new UserSessionKey[] { sessionKey });
        // Success is a 204 with no body.
        return Response.noContent().build();
    }

}
