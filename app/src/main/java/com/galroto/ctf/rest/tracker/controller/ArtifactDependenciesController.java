package com.galroto.ctf.rest.tracker.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.tracker.entities.GetArtifactEntity;
import com.galroto.ctf.rest.tracker.entities.ListArtifactDependentEntity;
import com.galroto.ctf.rest.tracker.entities.PostDependentTrackerArtifactEntity;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyList;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.net.MalformedURLException;
import java.net.URI;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

/**
 * Artifact dependencies controller class.
 */
@Api(value = "Artifacts", consumes = "application/json", produces = "application/json")
@Path("/artifacts/{artifactid:(?:artf(?:\\d{4,}))}/dependencies")
public class ArtifactDependenciesController extends AbstractTrackerController {

    /**
     * Create the parent artifact for the given child artifact identifier.
     *
     * @param childArtifactId Child artifact's identifier.
     * @param entity          Parent artifact data.
     * @param userDO          User who is logged in.
     * @param sessionKey      User session key information.
     * @return returns the parent artifact data which is created.
     * @throws SfApplicationException Errors thrown when WSDL calls fail.
     * @throws MalformedURLException  Malformed URL exception.
     */
    @POST
    @Path("/parent")
    @ApiOperation(value = "Create parent artifact", code = 201, consumes = "application/json",
        nickname = "createParent", response = GetArtifactEntity.class,
        responseHeaders = @ResponseHeader(name = "Location", description = "Artifact endpoint", response = URI.class))
    @ApiResponses(value = {
        @ApiResponse(code = 201, message = "Parent artifact is created successfully."),
        @ApiResponse(code = 400, message = "Invalid parameter"),
        @ApiResponse(code = 403, message = "Permission denied"),
        @ApiResponse(code = 500, message = "System Error")
    })
    public Response createParent(@ApiParam(value = "Child artifact id", required = true)
                                 @PathParam("artifactid") String childArtifactId,
                                 @ApiParam(value = "Artifact data", required = true)
                                 PostDependentTrackerArtifactEntity entity,
                                 @Context UserDO userDO, @Context UserSessionKey sessionKey,
                                 @Context ResourceSpace resourceSpace)
        throws SfApplicationException, MalformedURLException {
        // The child is loaded first because its folder is the default tracker for the new parent.
        // The cast requires that folder id to be a TrackerKey.
        ArtifactDO artifactDO = getArtifactDO(childArtifactId, sessionKey);
        // validateAndUpdate fills in and checks the target tracker and related keys. Everything
        // below reads them back from the entity.
        entity.validateAndUpdate((TrackerKey) artifactDO.getFolderId());
        // Create permission is checked on the tracker the new artifact will go into, which may
        // differ from the child's tracker.
        validateUserHasPermission(entity.getTrackerKey().getGuid(), CREATE_ARTIFACT, sessionKey);
        // An artifact may have only one parent, so a child that already has one is rejected before
        // anything is created.
        ArtifactKey parentKey = trackerService.getArtifactParentKey(new ArtifactKey(childArtifactId), sessionKey);
        if (parentKey != null) {
            throw new InvalidInputException("You cannot create parent artifact for: " + childArtifactId);
        }
        // This call matches the one in createChildren except for the marker string, which tells
        // createDependent that the new artifact becomes the parent of the existing one.
        artifactDO = createDependent(artifactDO.getId(), entity.getTrackerKey(), entity.getPlanningFolderKey(),
            entity.getTeamKey(), entity.getTitle(), entity.getDescription(), entity.getGroup(),
            entity.getCategory(), entity.getStatus(), entity.getCustomer(), entity.getPriority(),
            entity.getEstimatedEffort(), entity.getRemainingEffort(), entity.getAutoSumming(),
            entity.getPoints(), entity.getAutoSummingPoints(), entity.getAssignedTo(), entity.getReleaseKey(),
            entity.getFlexfields(), "NEW_DEPENDENCY_PARENT", entity.getDependencyComment(),
            entity.getTagIds(), sessionKey);
        GetArtifactEntity getEntity = GetArtifactEntity.fromArtifactDO(artifactDO, resourceSpace.getVersionNumber());
        // The reply is 201 with a Location from the resource space and the new version as a strong
        // ETag.
        return Response.created(resourceSpace.getUri(getEntity)).entity(getEntity)
            .tag(new EntityTag(String.valueOf(getEntity.getVersion()))).build();
    }

    /**
     * Add the given parent artifact as a dependency of the child artifact.
     *
     * @param childArtfId  Child artifact's identifier
     * @param parentArtfId Parent artifact identifier.
     * @param sessionKey   User session key information.
     * @return If operation is successfully executed, returns 200 Response.
     * @throws SfApplicationException Errors thrown when WSDL calls fail.
     * @throws MalformedURLException  Malformed URL exception.
     */
    @POST
    @Path("/parent/{parentid:(?:artf(?:\\d{4,}))}")
    @ApiOperation(value = "Add dependency as parent", code = 200, consumes = "application/json",
        nickname = "addDependencyAsParent")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Created the dependency as parent artifact successfully."),
        @ApiResponse(code = 404, message = "Invalid id"),
        @ApiResponse(code = 403, message = "Permission denied"),
        @ApiResponse(code = 500, message = "System Error")
    })
    public Response addDependentAsParent(@ApiParam(value = "Child artifact id", required = true)
                                         @PathParam("artifactid") String childArtfId,
                                         @ApiParam(value = "Parent artifact id", required = true)
                                         @PathParam("parentid") String parentArtfId,
                                         @ApiParam(value = "Dependency comment")
                                         String dependencyComment,
                                         @Context UserSessionKey sessionKey)
        throws SfApplicationException, MalformedURLException {
        // Permission is checked for both artifacts, with the child id passed first.
        checkUserHasPermissionForDependency(childArtfId, parentArtfId, sessionKey);
        // The service always takes the parent key first and then the child key. An existing link
        // between the two is passed through the same call.
        trackerService.createOrEditDependency(new ArtifactKey(parentArtfId), new ArtifactKey(childArtfId),
            dependencyComment, sessionKey);
        return Response.ok().build();
    }

    /**
     * Get the details of the parent artifact.
     *
     * @param artifactId    Artifact id
     * @param sessionKey    Session Key
     * @param resourceSpace resource space
     * @return Response with parent artifact data
     * @throws SfApplicationException For session key errors and Micro-WSDL
     *                                related errors.
     */
    @GET
    @Path("/parent")
    @ApiOperation(value = "Get the parent artifact", response = ListArtifactDependentEntity.class,
        nickname = "getParent", code = 200)
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Return parent artifact details successfully."),
        @ApiResponse(code = 404, message = "Invalid artifact id"),
        @ApiResponse(code = 403, message = "Permission denied"),
        @ApiResponse(code = 500, message = "System Error")
    })
    public ListArtifactDependentEntity getDependencies(@ApiParam(value = "Child Artifact id", required = true)
                                                       @PathParam("artifactid") String artifactId,
                                                       @Context UserSessionKey sessionKey,
                                                       @Context ResourceSpace resourceSpace)
        throws SfApplicationException {
        // Only view permission on the child is needed to read its parent.
        validateUserHasPermission(artifactId, VIEW_ARTIFACT, sessionKey);
        // The parent list is fetched whole, and offset 0 with count 1 below keeps at most one
        // entry in the reply.
        ArtifactDependencyList dependencyList = trackerService.getParentDependencyList(new ArtifactKey(artifactId), true,
            sessionKey);
        return ListArtifactDependentEntity
            .fromDependentList(dependencyList, artifactId, 0, 1, true, resourceSpace.getVersionNumber());
    }

    /**
     * Create child artifact for the given parent identifier.
     *
     * @param parentArtifactId Parent artifact's identifier.
     * @param entity           child artifact data.
     * @param userDO           User who is logged in.
     * @param sessionKey       User session key information.
     * @return returns the child artifact data which is created.
     * @throws SfApplicationException Errors thrown when WSDL calls fail.
     * @throws MalformedURLException  Malformed URL exception.
     */
    @POST
    @Path("/children")
    @ApiOperation(value = "Create child artifact", code = 201, consumes = "application/json",
        nickname = "createChildren", response = GetArtifactEntity.class,
        responseHeaders = @ResponseHeader(name = "Location", description = "Artifact endpoint", response = URI.class))
    @ApiResponses(value = {
        @ApiResponse(code = 201, message = "Child artifact is created successfully."),
        @ApiResponse(code = 400, message = "Invalid parameter"),
        @ApiResponse(code = 403, message = "Permission denied"),
        @ApiResponse(code = 500, message = "System Error")
    })
    public Response createChildren(@ApiParam(value = "Parent artifact id", required = true)
                                   @PathParam("artifactid") String parentArtifactId,
                                   @ApiParam(value = "Artifact data", required = true)
                                   PostDependentTrackerArtifactEntity entity,
                                   @Context UserDO userDO, @Context UserSessionKey sessionKey,
                                   @Context ResourceSpace resourceSpace)
        throws SfApplicationException, MalformedURLException {
        // Here the path artifact is the parent, and its folder is the default tracker for the new
        // child.
        ArtifactDO artifactDO = getArtifactDO(parentArtifactId, sessionKey);
        entity.validateAndUpdate((TrackerKey) artifactDO.getFolderId());
        // There is no existing-link check like the one in createParent, so a parent can gain any
        // number of children this way.
        validateUserHasPermission(entity.getTrackerKey().getGuid(), CREATE_ARTIFACT, sessionKey);
        // The marker string tells createDependent that the new artifact becomes a child of the
        // path artifact.
        artifactDO = createDependent(artifactDO.getId(), entity.getTrackerKey(), entity.getPlanningFolderKey(),
            entity.getTeamKey(), entity.getTitle(), entity.getDescription(), entity.getGroup(),
            entity.getCategory(), entity.getStatus(), entity.getCustomer(), entity.getPriority(),
            entity.getEstimatedEffort(), entity.getRemainingEffort(), entity.getAutoSumming(),
            entity.getPoints(), entity.getAutoSummingPoints(), entity.getAssignedTo(), entity.getReleaseKey(),
            entity.getFlexfields(), "NEW_DEPENDENCY_CHILD", entity.getDependencyComment(),
            entity.getTagIds(), sessionKey);
        GetArtifactEntity getEntity = GetArtifactEntity.fromArtifactDO(artifactDO, resourceSpace.getVersionNumber());
        return Response.created(resourceSpace.getUri(getEntity)).entity(getEntity)
            .tag(new EntityTag(String.valueOf(getEntity.getVersion()))).build();
    }

    /**
     * Add the given child artifact as a dependency of the parent artifact.
     *
     * @param parentArtfId Parent artifact identifier.
     * @param childArtfId  Child artifact identifier.
     * @param sessionKey   User session key information.
     * @return If operation is successfully executed, returns 200 Response.
     * @throws SfApplicationException Errors thrown when WSDL calls fail.
     * @throws MalformedURLException  Malformed URL exception.
     */
    @POST
    @Path("/children/{childid:(?:artf(?:\\d{4,}))}")
    @ApiOperation(value = "Add dependency as child", code = 200, consumes = "application/json",
        nickname = "addDependencyAsChildren")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Created the dependency as child successfully."),
        @ApiResponse(code = 404, message = "Invalid id"),
        @ApiResponse(code = 403, message = "Permission denied"),
        @ApiResponse(code = 500, message = "System Error")
    })
    public Response addDependentAsChildren(@ApiParam(value = "Parent artifact id", required = true)
                                           @PathParam("artifactid") String parentArtfId,
                                           @ApiParam(value = "Child artifact id", required = true)
                                           @PathParam("childid") String childArtfId,
                                           @ApiParam(value = "Dependency comment")
                                           String dependencyComment,
                                           @Context UserSessionKey sessionKey)
        throws SfApplicationException, MalformedURLException {
        // The path gives the parent first, but the check takes the child id first. Swapping them
        // would check the wrong roles.
        checkUserHasPermissionForDependency(childArtfId, parentArtfId, sessionKey);
        // This is the same service call as in addDependentAsParent, so both endpoints create the
        // same kind of link.
        trackerService.createOrEditDependency(new ArtifactKey(parentArtfId), new ArtifactKey(childArtfId),
            dependencyComment, sessionKey);
        return Response.ok().build();
    }

    /**
     * Query child artifact(s) for the given parent identifier.
     *
     * @param artifactId    artifact identifier
     * @param sessionKey    User session key information.
     * @param resourceSpace Resource space
     * @return return the child artifact data for the given parent
     * @throws SfApplicationException Errors thrown when WSDL calls fail.
     */
    @GET
    @Path("/children")
    @ApiOperation(value = "Get the children artifact(s)", response = ListArtifactDependentEntity.class,
        nickname = "getChildren", code = 200)
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Return list of child artifacts."),
        @ApiResponse(code = 404, message = "Invalid artifact id"),
        @ApiResponse(code = 403, message = "Permission denied"),
        @ApiResponse(code = 500, message = "System Error")
    })
    public ListArtifactDependentEntity getChildren(@ApiParam(value = "Parent Artifact id", required = true)
                                                   @PathParam("artifactid") String artifactId,
                                                   @Context UserSessionKey sessionKey,
                                                   @Context ResourceSpace resourceSpace,
                                                   @ApiParam(value = "Offset")
                                                   @QueryParam("offset") @DefaultValue("0") int offset,
                                                   @ApiParam(value = "Max. number of artifacts to be returned in " +
                                                       "one call")
                                                   @QueryParam("count") @DefaultValue("25") int count)
        throws SfApplicationException {
        // Only view permission on the parent is needed to list its children.
        validateUserHasPermission(artifactId, VIEW_ARTIFACT, sessionKey);
        // The whole child list is fetched. The offset and count (default 0 and 25) are applied
        // when the reply entity is built.
        ArtifactDependencyList<ArtifactDependencyRow> dependencyList = trackerService
            .getChildDependencyList(new ArtifactKey(artifactId), true, true, sessionKey);
        return ListArtifactDependentEntity
            .fromDependentList(dependencyList, artifactId, offset, count, false, resourceSpace.getVersionNumber());
    }

    /**
     * Delete the dependency between the artifacts.
     *
     * @param childArtfId Child artifact id
     * @param parentArtfId Parent or Current artifact identifier
     * @param userDO      User who is logged in.
     * @param sessionKey  User session key information.
     * @return returns 204 response
     * @throws SfApplicationException Errors thrown when WSDL calls fail.
     */
    @DELETE
    @Path("/{artfid:(?:artf(?:\\d{4,}))}")
    @ApiOperation(value = "Remove dependency between artifacts", code = 204,
        consumes = "application/json", nickname = "removeDependency")
    @ApiResponses(value = {
        @ApiResponse(code = 204, message = "Removed the dependency successfully."),
        @ApiResponse(code = 404, message = "No relationship found"),
        @ApiResponse(code = 403, message = "Permission denied"),
        @ApiResponse(code = 500, message = "System Error")
    })
    public Response deleteDependency(@ApiParam(value = "Child artifact id", required = true)
                                     @PathParam("artifactid") String childArtfId,
                                     @ApiParam(value = "Parent artifact id", required = true)
                                     @PathParam("artfid") String parentArtfId,
                                     @Context UserDO userDO, @Context UserSessionKey sessionKey)
        throws SfApplicationException {
        // The artifact in the main path is treated as the child and artfid as the parent. Calling
        // this on a parent with one of its children' ids names no link in that direction.
        checkUserHasPermissionForDependency(childArtfId, parentArtfId, sessionKey);
        // The service takes the parent key first, the same order as createOrEditDependency.
        trackerService.removeDependency(new ArtifactKey(parentArtfId), new ArtifactKey(childArtfId), sessionKey);
        return Response.noContent().build();
    }
}
