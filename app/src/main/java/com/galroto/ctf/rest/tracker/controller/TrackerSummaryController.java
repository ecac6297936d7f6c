/*
 * Returns a summary of one tracker at /trackers/{trackerId}/summary, mixing the stored tracker
 * data with summary data that trackerService builds from the tracker's project path and tracker
 * path. The description can be parsed into linked text on request, and the tracker version is sent
 * back as a weak ETag.
 */
package com.galroto.ctf.rest.tracker.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.dataobject.tracker.TrackerSummaryData;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.tracker.entities.GetTrackerSummaryEntity;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

/**
 * The id pattern here is written with a plain capture group, yet it accepts the same ids as the
 * other tracker routes, for example tracker1234 but not tracker123.
 */
@Api(value = "Trackers", consumes = "application/json", produces = "application/json")
@Path("/trackers/{trackerId: tracker(\\d{4,})}/summary")
public class TrackerSummaryController extends AbstractTrackerController {

    /**
     * Gets the Tracker summary based on the trackerId.
     * 
     * @param trackerId
     *            the tracker id
     * @param resourceSpace
     * @param linkifyDescription
     *            whether the description is parsed into linked text
     * @return The <code>Tracker</code> summary entity.
     */
    @GET
    @ApiOperation(value = "Gets tracker summary", response = GetTrackerSummaryEntity.class, nickname = "summary", responseHeaders = @ResponseHeader(name = "ETag", description = "Tracker version", response = String.class))
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Returned Tracker summary successfully."),
            @ApiResponse(code = 404, message = "Invalid tracker Identifier"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error") })
    public Response summary(
            @ApiParam(value = "Tracker id", required = true) @PathParam("trackerId") final String trackerId,
            @Context final UserSessionKey sessionKey, @Context final ResourceSpace resourceSpace,
            @DefaultValue("false") @QueryParam(value = "linkifyDescription") final boolean linkifyDescription)
            throws SfApplicationException {

        // The summary needs the view permission on the tracker, the same as a plain read.
        validateUserHasPermission(trackerId, VIEW_TRACKER_PERM, sessionKey);
        TrackerDO trackerDO = getTrackerData(trackerId, sessionKey);
        // The summary is looked up by the project path taken from the tracker's own path, together
        // with that path.
        TrackerSummaryData summaryData = trackerService.getTrackerSummary(trackerDO.getPath().getProjectPath(),
                trackerDO.getPath(), new UserSessionKey[] { sessionKey });

        String formattedDescription = trackerDO != null ? trackerDO.getDescription() : "";
        // Unless linkifyDescription=true is sent, the description is returned as stored, since the
        // query parameter defaults to false.
        if (linkifyDescription) {
            // The stored description is passed to coreService.parseText as both text arguments,
            // with the project path from the summary data.
            formattedDescription = coreService.parseText(summaryData.getProjectPath(), trackerDO.getDescription(),
                    trackerDO.getDescription(), true, false, new UserSessionKey[] { sessionKey });
        }

        // Tracker data, summary data and the chosen description text are combined into one entity
        // for the request's version number.
        GetTrackerSummaryEntity trackerSummary = GetTrackerSummaryEntity.build(trackerDO, summaryData,
                formattedDescription, resourceSpace.getVersionNumber());

        // The ETag is weak and uses the tracker version, so a tracker at version 5 gives W/"5",
        // the same tag GET /trackers/{trackerId} returns.
        return Response.ok().entity(trackerSummary)
                .tag(new EntityTag(String.valueOf(trackerSummary.getTrackerVersion()), true)).build();
    }
}
