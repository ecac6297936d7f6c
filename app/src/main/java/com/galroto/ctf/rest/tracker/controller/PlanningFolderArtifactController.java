/*
 * Exposes REST endpoints for artifacts within one planning folder, which is addressed by a path id
 * of "plan" followed by at least four digits. Creation validates the posted entity against that
 * folder and then checks create permission on the entity's tracker. Both move endpoints first
 * resolve the folder id through coreService and reject ids that are not planning folders. The
 * single move reports an unchanged folder as 304, while the batch move collects each id's outcome.
 * Listing builds a filter, resolves the folder's project, and asks trackerService for detailed
 * rows within that project.
 */
package com.galroto.ctf.rest.tracker.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.tracker.entities.FilterEntity;
import com.galroto.ctf.rest.tracker.entities.GetArtifactEntity;
import com.galroto.ctf.rest.tracker.entities.GetMoveArtifactsEntity;
import com.galroto.ctf.rest.tracker.entities.ListArtifactEntity;
import com.galroto.ctf.rest.tracker.entities.MoveArtifactsEntity;
import com.galroto.ctf.rest.tracker.entities.PostPlanningArtifactEntity;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.PlanningFolderType;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

@Api(value = "Artifacts", consumes = "application/json", produces = "application/json")
@Path("/planningfolders/{planningFolderId:(?:plan(?:\\d{4,}))}/artifacts")
public class PlanningFolderArtifactController extends AbstractTrackerController {

    /**
     * Responds with 201 plus a Location header pointing at the new artifact and an ETag taken from
     * its version.
     */
    @POST
    @ApiOperation(value = "Create artifact", code = 201, consumes = "application/json", nickname = "createArtifact", response = GetArtifactEntity.class, responseHeaders = @ResponseHeader(name = "Location", description = "Artifact endpoint", response = URI.class))
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Artifact is created successfully."),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error")})
    public Response createArtifact(@ApiParam(required = true, value = "PlanningFolder Id")
                                         @PathParam("planningFolderId") String planningFolderId,
                                         @ApiParam(required = true, value = "Artifact data") PostPlanningArtifactEntity entity,
                                         @Context UserDO userDO,
                                         @Context UserSessionKey sessionKey,
                                         @Context ResourceSpace resourceSpace) throws SfApplicationException, MalformedURLException {
        // This runs before the permission check because that check reads the tracker id from the
        // entity, after validateAndUpdate has been given the folder id from the path.
        entity.validateAndUpdate(planningFolderId);

        validateUserHasPermission(entity.getTrackerId(), AbstractTrackerController.CREATE_ARTIFACT, sessionKey);

        ArtifactDO artifactDO = createArtifact(entity.getTrackerKey(), entity.getPlanningFolderKey(),
                entity.getTeamKey(), entity.getTitle(), entity.getDescription(), entity.getGroup(),
                entity.getCategory(), entity.getStatus(), entity.getCustomer(), entity.getPriority(),
                entity.getEstimatedEffort(), entity.getRemainingEffort(), entity.getAutoSumming(), entity.getPoints(),
                entity.getAutoSummingPoints(), entity.getAssignedTo(), entity.getReleaseKey(), entity.getFlexfields(),
                entity.getTagIds(), sessionKey);

        GetArtifactEntity getEntity = GetArtifactEntity.fromArtifactDO(artifactDO, resourceSpace.getVersionNumber());

        // resourceSpace builds the Location URI from the returned entity. The ETag is the entity's
        // version number as a string.
        return Response.created(resourceSpace.getUri(getEntity)).
                entity(getEntity).tag(new EntityTag(String.valueOf(getEntity.getVersion()))).build();

    }

    @PUT
    @Path("/{artifactid:(?:artf(?:\\d{4,}))}")
    @ApiOperation(value = "Move artifact to destination planningfolder", code = 200, consumes = "application/json", nickname = "moveArtifact", response = GetArtifactEntity.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Artifact moved to destination planningfolder successfully."),
            @ApiResponse(code = 404, message = "Invalid planningFolderid or artifactid"),
            @ApiResponse(code = 304, message = "Artifact is already in given planning folder"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error")
    })
    public Response moveArtifact(@ApiParam(required = true, value = "PlanningFolder Id")
                                             @PathParam("planningFolderId") String planningFolderId,
                                         @ApiParam(required = true, value = "Artifact id")
                                             @PathParam("artifactid") String artifactid,
                                         @Context UserSessionKey sessionKey,
                                         @Context ResourceSpace resourceSpace) throws SfApplicationException {

        // The path id is resolved to a typed key. The type check below is what makes the later
        // cast to PlanningFolderKey valid.
        ObjectKey objectKey = coreService.getObjectKey(planningFolderId, sessionKey);
        // An id that matches the path pattern but resolves to some other object type is reported
        // as not found rather than failing on the cast.
        if (!objectKey.getObjectType().equals(PlanningFolderType.getType()))
            throw new NoSuchObjectException(planningFolderId);

        // A false result is answered with 304 and no body, following the documented case where the
        // artifact is already in the folder.
        if (!moveArtifact(artifactid, (PlanningFolderKey) objectKey, sessionKey)) {
            return Response.notModified().build();
        }
        // The artifact is re-read after the move so the body and ETag reflect its new state and
        // version.
        ArtifactDO artifactDO = getArtifactDO(artifactid, sessionKey);
        return Response.ok().entity(GetArtifactEntity.fromArtifactDO(artifactDO, resourceSpace.getVersionNumber()))
                .tag(new EntityTag(String.valueOf(artifactDO.getVersion()))).build();
    }

    @PUT
    @ApiOperation(value = "Move multiple artifacts to destination planning folder", code = 200, consumes = "application/json", nickname = "moveArtifacts")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Artifacts moved to destination planningfolder successfully."),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error")})
    @Path("/multiple")
    public Response moveArtifacts(@ApiParam(required = true, value = "PlanningFolder Id")
                                        @PathParam("planningFolderId") String planningFolderId,
                                        @ApiParam(required = true, value = "Move artifact id(s)")
                                            MoveArtifactsEntity moveEntity,
                                        @Context UserSessionKey sessionKey,
                                        @Context ResourceSpace resourceSpace) throws SfApplicationException {

        // Uses the same folder check as the single move, so a wrong folder type fails the whole
        // request before any artifact is touched.
        ObjectKey objectKey = coreService.getObjectKey(planningFolderId, sessionKey);
        if (!objectKey.getObjectType().equals(PlanningFolderType.getType()))
            throw new NoSuchObjectException(planningFolderId);

        // Both outcome collections are HashSets. A repeated input id is therefore listed once, and
        // the response order does not follow the input order.
        Set<String> successIds = new HashSet<>();
        Set<String> invalidIds = new HashSet<>(); //artifactId's

        // Each id is moved on its own, so one failure does not stop the rest.
        for (String artifactId : moveEntity.getArtifactIds()) {
            try {
                // The boolean result is ignored here. An artifact already in the folder is counted
                // as a success whenever no exception is thrown.
                moveArtifact(artifactId, (PlanningFolderKey) objectKey, sessionKey);
                successIds.add(artifactId);
            } catch (SfApplicationException e) {
                // Any SfApplicationException for this id, such as not found or denied, only moves
                // the id into the invalid set. The request still returns 200.
                invalidIds.add(artifactId);
            }
        }
        return Response.ok(new GetMoveArtifactsEntity(successIds, invalidIds, null)).build();
    }

    @POST
    @ApiOperation(value = "List artifacts based on filter", code = 200, consumes = "application/json", nickname = "listArtifacts", response = ListArtifactEntity.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Returns list of artifacts for a given planning folder and team."),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error")})
    @Path("/list")
    public ListArtifactEntity listArtifacts(@PathParam("planningFolderId") String planningFolderId,
                                                 @ApiParam(value = "Recursive", required = false)
                                                     @DefaultValue("false") @QueryParam("recursive") boolean recursive,
                                                 @ApiParam("Filter data") FilterEntity filterEntity,
                                                 @Context UserDO userDO,
                                                 @Context UserSessionKey sessionKey,
                                                 @Context ResourceSpace resourceSpace) throws SfApplicationException {

        // Checks view rights on the planning folder itself, not on a tracker id.
        validateUserHasTrackerViewPermission(planningFolderId, TrackerAppFolderType.CATEGORY_VIEW.VIEW, sessionKey);

        // The recursive flag defaults to false when the query parameter is absent. It is passed to
        // both the filter builder and the listing call.
        Filter filter = getArtifactFilter(filterEntity, sessionKey, recursive, planningFolderId);

        // The listing service is scoped by project, so the folder's project id is fetched first.
        // The filter narrows the result to the folder.
        FolderDO folderData = coreService.getFolderData(new PlanningFolderKey(planningFolderId), sessionKey);
        ArtifactDetailList<ArtifactDetailRow> artifacts = trackerService.listArtifactsDetailed(folderData.getProjectId(), filter, recursive, null, sessionKey);

        // The two zero arguments are passed as literals. The response is built from every row the
        // service returned.
        return ListArtifactEntity.fromArtifactList(artifacts, planningFolderId, 0, 0, resourceSpace.getVersionNumber());
    }

}
