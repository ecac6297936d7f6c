/*
 * Tracker-scoped artifact endpoints: one POST creates an artifact in the tracker named by the
 * path, and POST /filter lists the tracker's artifacts. Creation checks the create permission on
 * the path tracker, then validates the body against that tracker id and hands its fields to the
 * inherited createArtifact. Listing loads the tracker's fields once, and uses them both to turn
 * the request's filter into a service Filter and to build an optional sorter. The service returns
 * the filtered rows, which are sorted here if a sort was given and then paged by offset and count
 * when the list entity is built.
 */
package com.galroto.ctf.rest.tracker.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.tracker.entities.FilterRequestEntity;
import com.galroto.ctf.rest.tracker.entities.GetArtifactEntity;
import com.galroto.ctf.rest.tracker.entities.ListArtifactEntity;
import com.galroto.ctf.rest.tracker.entities.PostTrackerArtifactEntity;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.services.core.DataListSorter;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailArrangedList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailArrangedRow;
import com.jalvinex.sf.server.services.user.UserDO;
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

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The tracker id must be "tracker" followed by at least four digits, under the parameter name
 * "trackerid".
 */
@Api(value = "Artifacts", consumes = "application/json", produces = "application/json")
@Path("/trackers/{trackerid: tracker(\\d{4,})}/artifacts")
public class TrackerArtifactController extends AbstractTrackerController {

    /**
     * POST /trackers/{trackerid}/artifacts
     */
    @POST
    @ApiOperation(value = "Create artifact",//
    code = HttpServletResponse.SC_CREATED, consumes = MediaType.APPLICATION_JSON, //
    nickname = "createArtifact", response = GetArtifactEntity.class,//
    responseHeaders = { @ResponseHeader(name = HttpHeaders.LOCATION, description = "Artifact endpoint",
            response = URI.class) })
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_CREATED, message = "Artifact is created successfully."),
            @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Invalid parameter"),
            @ApiResponse(code = HttpServletResponse.SC_FORBIDDEN, message = "Permission denied"),
            @ApiResponse(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message = "System Error") })
    public Response createArtifact(@ApiParam(required = true, value = "Tracker id")
    @PathParam("trackerid") String trackerId, @ApiParam(required = true, value = "Artifact data")
    PostTrackerArtifactEntity entity, @Context UserDO userDO, @Context UserSessionKey sessionKey,
            @Context ResourceSpace resourceSpace) throws SfApplicationException, MalformedURLException {
        // validate permission
        validateUserHasPermission(trackerId, CREATE_ARTIFACT, sessionKey);
        // validate the entity
        entity.validateAndUpdate(trackerId);
        // create artifact
        ArtifactDO artifactDO = createArtifact(entity.getTrackerKey(), entity.getPlanningFolderKey(), entity.getTeamKey(),
                entity.getTitle(), entity.getDescription(), entity.getGroup(), entity.getCategory(), entity.getStatus(),
                entity.getCustomer(), entity.getPriority(), entity.getEstimatedEffort(), entity.getRemainingEffort(),
                entity.getAutoSumming(), entity.getPoints(), entity.getAutoSummingPoints(), entity.getAssignedTo(),
                entity.getReleaseKey(), entity.getFlexfields(), entity.getTagIds(), sessionKey);
        // Unlike the team endpoint, the permission check here runs before entity validation,
        // because the tracker id comes from the path rather than from the body.
        GetArtifactEntity getEntity = GetArtifactEntity.fromArtifactDO(artifactDO, resourceSpace.getVersionNumber());
        return Response.created(resourceSpace.getUri(getEntity)).entity(getEntity)
                .tag(new EntityTag(String.valueOf(getEntity.getVersion()))).build();
    }

    /**
     * POST /trackers/{trackerid}/artifacts/filter
     *
     * @throws SfApplicationException 
     */
    @POST
    @ApiOperation(value = "List artifacts based on filter",//
    code = HttpServletResponse.SC_OK, consumes = MediaType.APPLICATION_JSON, //
    nickname = "listArtifacts", response = ListArtifactEntity.class)
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_OK, message = "Returns list of artifacts for the tracker."),
            @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Invalid filter/sort fieldname"),
            @ApiResponse(code = HttpServletResponse.SC_NOT_FOUND, message = "Invalid tracker id"),
            @ApiResponse(code = HttpServletResponse.SC_FORBIDDEN, message = "Permission denied"),
            @ApiResponse(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message = "System Error") })
    @Path("/filter")
    public ListArtifactEntity listArtifacts(@ApiParam(required = true, value = "Tracker id")
    @PathParam("trackerid") String trackerId, @ApiParam(value = "Filter data")
    FilterRequestEntity filterEntity, @Context UserDO userDO, @Context UserSessionKey sessionKey,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {
        //validate permission
        validateUserHasPermission(trackerId, VIEW_TRACKER_PERM, sessionKey);
        // A request with no body is treated as having no filter and no sort, with offset 0 and
        // count 0; what a count of 0 yields is decided by ListArtifactEntity.fromArtifactList.
        if (filterEntity == null)
            filterEntity = new FilterRequestEntity(null, null, 0, 0);
        // get the list of fields for the tracker
        FieldDO[] fields = fieldService.getAllFields(new TrackerKey(trackerId), new UserSessionKey[] { sessionKey });
        // The same field array feeds both the filter built here and the sorter built below, so
        // filter and sort field names are resolved against this tracker's fields.
        Filter artifactFilter = getArtifactFilter(fields, filterEntity.getFilter(), sessionKey);
        // The service receives only the filter; it does not sort or page, so it returns every
        // matching row for the tracker.
        ArtifactDetailArrangedList<ArtifactDetailArrangedRow> artifactDetailedList = trackerService
                .listArtifactsDetailedArranged(new TrackerKey(trackerId), artifactFilter,
                        new UserSessionKey[] { sessionKey });
        // The sorter is built from the request's sort criteria and is null when none was given,
        // which keeps the service's order.
        DataListSorter sorter = getDataListSorter(fields, filterEntity.getSort());
        if (sorter != null) // sort the list only if sort criteria was specified
            sorter.sort(artifactDetailedList);
        // Paging is applied after sorting, so offset and count select a window of the sorted list;
        // for example, offset 20 and count 10 give rows 21 to 30 in sort order.
        return ListArtifactEntity.fromArtifactList(artifactDetailedList, trackerId, filterEntity.getOffset(),
                filterEntity.getCount(), resourceSpace.getVersionNumber());
    }
}
