/*
 * Serves the tracker REST resource under /trackers, with routes to clone, read, patch and delete
 * one tracker addressed by an id such as tracker1234. Each handler follows the same order: the
 * permission check on the path id runs first, then the tracker data is loaded through the shared
 * trackerService, then the result is turned into a GetTrackerEntity built for the caller's API
 * version. The tracker version is sent back as an ETag, and PATCH checks it against the If-Match
 * header before writing. Permission constants, trackerService, validator and the getTrackerData
 * and getTrackerName helpers come from AbstractTrackerController.
 */
package com.galroto.ctf.rest.tracker.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.tracker.entities.CloneTrackerEntity;
import com.galroto.ctf.rest.tracker.entities.GetTrackerEntity;
import com.galroto.ctf.rest.tracker.entities.PatchTrackerEntity;
import com.galroto.rest.EntityTagHelper;
import com.galroto.rest.PATCH;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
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
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

/**
 * Every route matches an id only when it is the word tracker followed by four or more digits:
 * tracker1234 and tracker000012 match, but tracker123 matches no route here.
 */
@Api(value = "Trackers", consumes = "application/json", produces = "application/json")
@Path("/trackers")
public class TrackerController extends AbstractTrackerController {
    /**
     * Create a new Tracker by cloning existing Tracker.
     * 
     * @param trackerId
     *            Tracker Id to be cloned
     * @param entity
     *            entity object which includes tracker information
     * @return the newly created <code>Tracker</code> entity.
     */
    @POST
    @Path("/{trackerId:(?:tracker(?:\\d{4,}))}/clone")
    @ApiOperation(value = "Clone a tracker", code = 201, response = GetTrackerEntity.class, consumes = "application/json", nickname = "cloneTracker", responseHeaders = @ResponseHeader(name = "Location", description = "Tracker endpoint", response = URI.class))
    @ApiResponses(value = { @ApiResponse(code = 201, message = "Tracker is cloned successfully."),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error") })
    public Response cloneTracker(
            @ApiParam(value = "Source tracker id", required = true) @PathParam("trackerId") final String trackerId,
            @ApiParam(value = "New tracker data", required = true) final CloneTrackerEntity entity,
            @Context final UserSessionKey sessionKey,
            @Context final ResourceSpace resourceSpace) throws SfApplicationException, MalformedURLException {
        // The request body is validated before the permission check, so a bad body is rejected
        // even for a caller who lacks admin rights on the source tracker.
        entity.validate();
        // Cloning needs the admin permission on the source tracker, not just view; if this call
        // throws, nothing is read or cloned.
        validateUserHasPermission(trackerId, ADMIN_TRACKER_PERM, sessionKey);
        // get tracker do from trackerid and load projectId
        TrackerDO trackerDO = trackerService.getTrackerData(new TrackerKey(trackerId), false,
                new UserSessionKey[] { sessionKey });
        // The title is checked against the validator only after the source tracker has loaded, so
        // an unknown source id surfaces before a title error does.
        validator.validateTitle(entity.getTitle());

        // The new tracker's name is derived from the source tracker's project and the requested
        // title, with null passed as the second argument.
        String trackerName = getTrackerName(trackerDO.getProjectId(), null, entity.getTitle(), sessionKey);
        // The clone is created in the same project as the source tracker, and trackerDO is
        // reassigned so that everything after this line describes the new tracker, not the source.
        trackerDO = trackerService.cloneTracker(trackerDO.getProjectId(), new TrackerKey(trackerId), trackerName,
                entity.getTitle(), entity.getDescription(), new UserSessionKey[] { sessionKey });

        // The entity is built for the caller's API version number, taken from the resource space
        // of this request.
        final GetTrackerEntity responseEntity = GetTrackerEntity.fromTrackerDO(trackerDO,
                resourceSpace.getVersionNumber());
        // Returns 201 with a Location URI built from the new entity and a strong ETag, for example
        // "3" when the new tracker has version 3.
        return Response.created(resourceSpace.getUri(responseEntity)).entity(responseEntity)
                .tag(new EntityTag(String.valueOf(responseEntity.getVersion()), false)).build();
    }

    /**
     * Get Tracker based on the trackerId.
     * 
     * @param trackerId
     *            The tracker identifier
     * @return The <code>Tracker</code> entity.
     */
    @GET
    @Path("/{trackerId:(?:tracker(?:\\d{4,}))}")
    @ApiOperation(value = "Gets tracker information", response = GetTrackerEntity.class, nickname = "getTracker", responseHeaders = @ResponseHeader(name = "ETag", description = "Tracker version", response = String.class))
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Returned Tracker details successfully."),
            @ApiResponse(code = 404, message = "Invalid tracker Identifier"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error") })
    public Response getItem(
            @ApiParam(value = "Tracker id", required = true) @PathParam("trackerId") final String trackerId,
            @Context final UserSessionKey sessionKey, @Context final ResourceSpace resourceSpace)
            throws SfApplicationException {
        // Reading a tracker needs only the view permission.
        validateUserHasPermission(trackerId, VIEW_TRACKER_PERM, sessionKey);
        TrackerDO trackerDO = getTrackerData(trackerId, sessionKey);

        // The entity is first built for the requested version number and may then be narrowed by
        // the branch below.
        GetTrackerEntity trackerEntity = GetTrackerEntity.fromTrackerDO(trackerDO, resourceSpace.getVersionNumber());

        // API versions below 2 get the entity in their own version's form
        if (resourceSpace.getVersion().isBelow(2)) {
            // For example, a version 1 client gets the entity closed as version 1, while clients
            // on version 2 or higher get it as built.
            trackerEntity = trackerEntity.closeAsVersion(resourceSpace.getVersionNumber());
        }
        // The ETag here is weak, so a tracker at version 7 is sent as W/"7"; PATCH builds the same
        // weak form to compare If-Match against.
        return Response.ok().entity(trackerEntity).tag(new EntityTag(String.valueOf(trackerEntity.getVersion()), true))
                .build();
    }

    /**
     * 
     * Update tracker fields. <br/>
     * HTTP <code>200</code>
     * 
     * @param entity
     *            entity object which includes tracker information
     * @param trackerId
     *            The tracker identifier
     * @param ifMatch
     *            If-Match Header
     * @return the updated <code>Tracker</code> entity.
     * @throws MalformedURLException
     */
    @PATCH
    @Path("/{trackerId:(?:tracker(?:\\d{4,}))}")
    @ApiOperation(value = "Updates tracker", code = 200, consumes = "application/json", nickname = "updateTracker", responseHeaders = @ResponseHeader(name = "ETag", description = "Updated Tracker version", response = String.class))
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Returned the Updated Tracker successfully."),
            @ApiResponse(code = 304, message = "Tracker data is up to date."),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error") })
    public Response patchItem(
            @ApiParam(value = "Updated tracker data", required = true) final PatchTrackerEntity entity,
            @ApiParam(value = "Tracker id to update", required = true) @PathParam("trackerId") final String trackerId,
            @ApiParam(value = "Tracker version", required = true) @HeaderParam("If-Match") final EntityTag ifMatch,
            @Context final UserSessionKey sessionKey, @Context final ResourceSpace resourceSpace)
            throws SfApplicationException, MalformedURLException {
        // Unlike cloneTracker, the permission check runs before the body is validated here.
        validateUserHasPermission(trackerId, UPDATE_TRACKER_PERM, sessionKey);
        entity.validate();

        // get tracker do from trackerid and load projectId
        final TrackerDO trackerDO = getTrackerData(trackerId, sessionKey);

        // The If-Match header is checked against a weak tag built from the stored version before
        // any change is applied, so a client holding an old version cannot overwrite newer data.
        EntityTagHelper.validateIfMatch(ifMatch, new EntityTag(String.valueOf(trackerDO.getVersion()), true));
        // apply changes
        if (!entity.updateChanges(trackerDO)) {
            // When the patch changes nothing, 304 is returned with the current version as the tag
            // and no save is made.
            return Response.notModified().tag(new EntityTag(String.valueOf(trackerDO.getVersion()))).build();
        }

        // Fields are validated after the patch is applied, so the check sees the merged values of
        // title, icon, tracker unit and project, not just the fields sent.
        validator.validateFields(trackerDO.getTitle(), trackerDO.getIcon(), trackerDO.getTrackerUnitId().getGuid(),
                trackerDO.getProjectId().getGuid(), sessionKey);
        // The modified data object is saved with the caller's session.
        trackerService.setTrackerData(trackerDO, new UserSessionKey[] { sessionKey });

        // The tracker is read again after saving so that the response and its ETag carry the
        // version the save produced, not the one loaded before it.
        final TrackerDO newTrackerDO = getTrackerData(trackerId, sessionKey);
        GetTrackerEntity trackerEntity = GetTrackerEntity.fromTrackerDO(newTrackerDO, resourceSpace.getVersionNumber());
        // API versions below 2 get the entity in their own version's form
        if (resourceSpace.getVersion().isBelow(2)) {
            trackerEntity = trackerEntity.closeAsVersion(resourceSpace.getVersionNumber());
        }

        // The ETag holds the new version; this constructor makes a strong tag, unlike the weak one
        // built in getItem.
        return Response.ok().entity(trackerEntity).tag(new EntityTag(String.valueOf(newTrackerDO.getVersion()))).build();
    }

    /**
     * Deletes the <code>Tracker</code> which matches the given <code>identifier</code> (trackerId).
     * 
     * @param trackerId
     *            The tracker identifier
     * @return A response with following status <br/>
     *         HTTP <code>204</code> On success <br/>
     *         HTTP <code>403</code> Permission denied <br/>
     *         HTTP <code>404</code> Invalid tracker identifier <br/>
     */
    @DELETE
    @Path("/{trackerId:(?:tracker(?:\\d{4,}))}")
    @ApiOperation(value = "Delete tracker", code = 204, nickname = "deleteTracker")
    @ApiResponses(value = { @ApiResponse(code = 204, message = "Tracker is deleted."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid tracker identifier") })
    public Response deleteItem(@ApiParam("Tracker id") @PathParam("trackerId") final String trackerId,
            @Context final UserSessionKey sessionKey) throws SfApplicationException {
        // Deleting needs the delete permission on that tracker.
        validateUserHasPermission(trackerId, DELETE_TRACKER_PERM, sessionKey);

        trackerService.deleteTracker(new TrackerKey(trackerId), new UserSessionKey[] { sessionKey });
        // Success returns 204 with no body.
        return Response.noContent().build();
    }
}
