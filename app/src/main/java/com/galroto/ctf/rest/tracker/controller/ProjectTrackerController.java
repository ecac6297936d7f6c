/*
 * Serves the REST endpoints for the trackers of one project: GET returns a paged list of the
 * project's trackers, and POST creates a tracker, either new or cloned from an existing tracker
 * named by sourceId. Both methods first turn the path id into a ProjectKey. They call the
 * trackerService, validator and permission helpers inherited from AbstractTrackerController,
 * passing the caller's session each time as a one-element array. POST answers 201 Created, with a
 * Location header for the new tracker and an ETag taken from its version.
 */
package com.galroto.ctf.rest.tracker.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.dataobject.tracker.TrackerData;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.tracker.entities.GetTrackerEntity;
import com.galroto.ctf.rest.tracker.entities.ListTrackerEntity;
import com.galroto.ctf.rest.tracker.entities.PostTrackerEntity;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerUnitKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The projectId segment must be "proj" followed by at least four digits, or "projects." followed
 * by lowercase letters, digits, hyphens or underscores; ids of any other form do not match this
 * resource.
 */
@Api(value = "Trackers", consumes = "application/json", produces = "application/json")
@Path("/projects/{projectId:((?:proj(?:\\d{4,}))|(projects\\.[-a-z0-9_]+))}/trackers")
public class ProjectTrackerController extends AbstractTrackerController {

    /**
     * GET /projects/{projectId}/trackers
     * 
     * list all Trackers from project
     */
    @GET
    @ApiOperation(value = "Gets paginated Tracker list for project.", notes = "The list includes trackers for project.", //
    response = ListTrackerEntity.class, nickname = "getTrackersForProject")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Returns the list of Tracker"),
        @ApiResponse(code = 400, message = "Invalid parameter"),
        @ApiResponse(code = 404, message = "Invalid project id"),
        @ApiResponse(code = 403, message = "Permission denied") })
    public ListTrackerEntity listTrackers(@ApiParam(value = "Project id", required = true) @PathParam("projectId") String projectId,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @ApiParam(value = "Max. number of trackers to be returned in one call", required = false)
            @DefaultValue("10") @QueryParam("count") int count, @Context UserSessionKey sessionKey,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // The project key is resolved first because the service call below and the links built for
        // the response both need it.
        ProjectKey projectKey = getProjectKey(projectId, sessionKey);
        // The service is given no offset or count, so it returns every tracker of the project the
        // session can see; paging happens only when the list entity is built on the next line.
        List<TrackerData> list = trackerService.getTrackersForSoap(projectKey, new UserSessionKey[] { sessionKey });
        // Offset (default 0) and count (default 10) are applied to the full list here, together
        // with the project guid and the API version that the entity uses to build its links.
        return ListTrackerEntity.fromTrackerList(list, projectKey.getGuid(), offset, count, resourceSpace.getVersionNumber());
    }

    /**
     * POST /projects/{projectId}/trackers
     * 
     * creates new Tracker under project
     */
    
    @POST
    @ApiOperation(value = "Creates tracker in specified project (optionally cloning from a specified tracker)", //
    notes = "If <strong>sourceId</strong> parameter is specified, it has to be a tracker's id that exists in any project. " +
            "If the source tracker is in another project, then current user should have enough permission to view the tracker.",//
    code = HttpServletResponse.SC_CREATED, response = GetTrackerEntity.class, consumes = MediaType.APPLICATION_JSON, //
    nickname = "createTracker",
     responseHeaders = {
        @ResponseHeader(name = HttpHeaders.LOCATION, description = "Tracker endpoint", response = URI.class)
    })
    @ApiResponses(value = {
        @ApiResponse(code = HttpServletResponse.SC_CREATED, message = "Tracker is created/cloned successfully."),
        @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Invalid parameter"),
        @ApiResponse(code = HttpServletResponse.SC_FORBIDDEN, message = "Invalid permission to create tracker/to view source tracker"),
        @ApiResponse(code = HttpServletResponse.SC_NOT_FOUND, message = "Invalid source tracker id"),
        @ApiResponse(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message = "System Error") })
    public Response postItem(@ApiParam(value = "New tracker data", required = true)
    PostTrackerEntity entity,
            @ApiParam(value = "Project id", required = true) @PathParam("projectId") String projectId,
            @ApiParam(value = "Tracker id to clone from", required = false) @QueryParam("sourceId") String sourceId,
            @Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace)
            throws SfApplicationException, MalformedURLException {
        // The body is checked before any permission test, so a malformed request fails before
        // permissions are looked up. Cloning (non-empty sourceId) then needs the admin tracker
        // permission on the project, while a plain create needs only the create permission.
        entity.validate();
        // validate user has permission to create a tracker
        validateUserHasPermissionOnProject(projectId, (StringUtil.isEmpty(sourceId) ? CREATE_TRACKER_PERM : ADMIN_TRACKER_PERM), sessionKey);
        ProjectKey projectKey = getProjectKey(projectId, sessionKey);
        // Title, icon and tracker unit are checked against the target project's guid, so a unit id
        // must be valid for this project even when the tracker is a clone.
        validator.validateFields(entity.getTitle(), entity.getIcon(), entity.getTrackerUnitId(), projectKey.getGuid(), sessionKey);
        // The stored tracker name is resolved from the posted name and title within the project,
        // and it is used on both the clone path and the create path.
        String trackerName = getTrackerName(projectKey, entity.getName(), entity.getTitle(), sessionKey);
        TrackerDO newTrackerDo = null;
        // A null or empty sourceId leads to the createTrackerFolder branch below; any other value
        // leads to cloning.
        if (!StringUtil.isEmpty(sourceId)) {
            // get source tracker
            TrackerDO sourceTrackerDo = trackerService.getTrackerData(new TrackerKey(sourceId), new UserSessionKey[] { sessionKey });
            // Source and target projects are compared by guid. A clone within the same project
            // needs no further check, while a cross-project clone first needs view permission on
            // the source tracker.
            if (StringUtil.isEqual(projectKey.getGuid(), sourceTrackerDo.getProjectId().getGuid())) {
                newTrackerDo = trackerService.cloneTracker(projectKey, sourceTrackerDo.key(), trackerName, entity.getTitle(),
                        entity.getDescription(), new UserSessionKey[] { sessionKey });
            } else {
                // validate user has view permission on source tracker
                validateUserHasPermission(sourceId, VIEW_TRACKER_PERM, sessionKey);
                // The cross-project clone uses a separate service call, and it runs only after the
                // view permission check above has passed.
                newTrackerDo = trackerService.cloneTrackerAcrossProject(projectKey, sourceTrackerDo.key(), trackerName,
                        entity.getTitle(), entity.getDescription(), new UserSessionKey[] { sessionKey });
            }
            // get the latest version for the new tracker
            newTrackerDo = trackerService.getTrackerData(newTrackerDo.key(), new UserSessionKey[] { sessionKey });
            // check if values in posted entity differ from the corresponding
            // attributes of source tracker.If so update target tracker.
            boolean updateTracker = false;
            // The clone is re-read before this point so that the comparisons below use its stored
            // values. A posted unit id replaces the clone's only when it is non-empty and
            // different; a clone without a unit is compared as null and is not dereferenced.
            if (!StringUtil.isEmpty(entity.getTrackerUnitId())) {
                if (!StringUtil.isEqual(entity.getTrackerUnitId(), (newTrackerDo.getTrackerUnitId() == null ? null : newTrackerDo
                        .getTrackerUnitId().getGuid()))) {
                    newTrackerDo.setTrackerUnitId(new TrackerUnitKey(entity.getTrackerUnitId()));
                    updateTracker = true;
                }
            }
            // Like the unit, an icon overrides the clone's value only when it is non-empty and
            // differs, so an omitted icon keeps the source tracker's icon.
            if (!StringUtil.isEmpty(entity.getIcon())) {
                if (!StringUtil.isEqual(entity.getIcon(), newTrackerDo.getIcon())) {
                    newTrackerDo.setIcon(entity.getIcon());
                    updateTracker = true;
                }
            }
            // The autosum flag is a nullable Boolean: null keeps the clone's setting, and only an
            // explicit true or false that differs from it triggers an update.
            if (entity.isAutosumForeignChildren() != null
                    && entity.isAutosumForeignChildren().booleanValue() != newTrackerDo.getAutosumForeignChildren()) {
                newTrackerDo.setAutosumForeignChildren(entity.isAutosumForeignChildren());
                updateTracker = true;
            }
            // The tracker is saved only when at least one override changed something, which spares
            // a service write. After a write it is fetched again so that the response carries the
            // new version.
            if (updateTracker) {
                trackerService.setTrackerData(newTrackerDo, new UserSessionKey[] { sessionKey });
                // fetch the latest tracker data
                newTrackerDo = trackerService.getTrackerData(newTrackerDo.key(), new UserSessionKey[] { sessionKey });
            }
        } else {
            // For a new tracker, an empty unit id becomes a null key and an absent autosum flag
            // becomes false, so the service never receives an empty id or a null Boolean.
            newTrackerDo = trackerService.createTrackerFolder(projectKey, trackerName, entity.getTitle(), entity.getDescription(),
                    entity.getIcon(), (StringUtil.isEmpty(entity.getTrackerUnitId()) ? null : new TrackerUnitKey(entity
                            .getTrackerUnitId())), (entity.isAutosumForeignChildren() == null) ? false : entity
                            .isAutosumForeignChildren(), new UserSessionKey[] { sessionKey });
        }
        // The response entity is built from the final tracker state, which on the clone path is
        // the most recent re-read.
        GetTrackerEntity responseEntity = GetTrackerEntity.fromTrackerDO(newTrackerDo, resourceSpace.getVersionNumber());
        // The ETag is strong (the false argument means not weak), and it holds the tracker version
        // as a string, for example version 3 gives the tag "3".
        return Response.created(resourceSpace.getUri(responseEntity)).entity(responseEntity)
                .tag(new EntityTag(String.valueOf(responseEntity.getVersion()), false)).build();
    }

}
