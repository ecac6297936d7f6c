/*
 * Exposes REST endpoints under /monitoring/users that list, add, remove and check monitoring
 * subscriptions for the caller ("myself"), for a user named by username, or for a user given as
 * "user" plus digits. Each handler first resolves the target user, then hands the work to an
 * inherited helper (listMonitoringSubscription, monitorObject, monitorOrUnmonitorObjects,
 * unmonitorObject or isObjectMonitored) and turns its result into a response. The "myself"
 * handlers pass the injected UserDO as the target and null as the second user argument. The other
 * handlers pass the looked-up user as the target and the logged-in user in that second slot. No
 * state is kept between calls, and the session key goes with every helper call.
 */
package com.galroto.ctf.rest.foundation.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.foundation.entities.GetMonitorItemsEntity;
import com.galroto.ctf.rest.foundation.entities.ListMonitorEntity;
import com.galroto.ctf.rest.foundation.entities.MonitorItemsEntity;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.rest.auth.RequireAuthentication;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.services.monitoring.MonitoringSubscriptionListFilter;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * Three route families share the /monitoring/users root: /myself, /by-username/{username} and
 * /{userid:user(\\d+)}. The regex only accepts ids such as "user1234", so a "myself" or
 * "by-username" segment is never taken for a user id.
 */
@Api(value = "Monitor", consumes = "application/json")
@Path("/monitoring/users")
public class MonitorController extends AbstractMonitorController {

    /**
     * Gets the monitoring items for logged in user.
     */
    @GET
    @Path("/myself/objects")
    @ApiOperation(value = "Returns the list of monitoring items for current user", response = ListMonitorEntity.class, nickname = "monitoringItemsForUser",
        code = 200)
    @ApiResponses(
            value = {
                @ApiResponse(code = 200, message = "Returns the list of monitoring items for the current user"),
                @ApiResponse(code = 404, message = "Invalid project id"),})
    public ListMonitorEntity listMonitorSubscription(@ApiParam(value = "Project id", required = false) @QueryParam("projectid") String projectId,
            @ApiParam(value = "Offset", required = false) @QueryParam("offset") @DefaultValue("0") int offset,
            @ApiParam(value = "Max. number of monitoring items to be returned in one call", required = false) @QueryParam("count") @DefaultValue("15") int count,
            final @Context UserSessionKey sessionKey, @Context UserDO userDO, @Context ResourceSpace resourceSpace)
            throws SfApplicationException {

        // Stays null unless a project id is supplied, so by default the listing is not restricted
        // to any project.
        FilterCombiner filterCombiner = null;
        // Only a projectid that StringUtil.isEmpty does not report as empty adds a project
        // restriction, so "?projectid=" behaves like leaving the parameter out.
        if (!StringUtil.isEmpty(projectId)) {
            // The id is turned into a project path because the subscription filter matches on the
            // path string, not on the id.
            ProjectPath projectPath = getProjectPath(projectId, sessionKey);
            // An AND combiner holding a single equality filter; any further conditions added to it
            // would all have to hold at once.
            filterCombiner = new FilterAndCombiner();
            filterCombiner.add(StringFilter.newEqualsFilter(MonitoringSubscriptionListFilter.PROJECT_PATH_STRING, projectPath.getProjectPathString()));
        }

        // Paging defaults to offset 0 and count 15 from the query defaults, and the resource
        // space's version number is passed so the returned entity is built for the requested API
        // version.
        return listMonitoringSubscription(userDO, filterCombiner, offset, count, resourceSpace.getVersionNumber(), sessionKey);

    }

    /**
     * Gets the monitoring items for given user name.
     */
    @GET
    @Path("/by-username/{username}/objects")
    @ApiOperation(value = "Returns the list of monitoring items for the given username", response = ListMonitorEntity.class, nickname = "monitoringItemsForUsername",
        code = 200)
    @ApiResponses(
            value = {
                @ApiResponse(code = 200, message = "Returns the list of monitoring items for the user"),
                @ApiResponse(code = 404, message = "Invalid object id"),})
    @RequireAuthentication
    public ListMonitorEntity listMonitorSubscriptionByUsername(@ApiParam(value = "Username", required = true) @PathParam("username") String username,
            @ApiParam(value = "Project Id", required = false) @QueryParam("projectid") String projectId,
            @ApiParam(value = "Offset", required = false) @QueryParam("offset") @DefaultValue("0") int offset,
            @ApiParam(value = "Max. number of monitoring items to be returned in one call", required = false) @QueryParam("count") @DefaultValue("15") int count,
            final @Context UserSessionKey sessionKey, @Context UserDO userDO, @Context ResourceSpace resourceSpace)
            throws SfApplicationException {


        // The named user is resolved before the project filter is built, so an exception from this
        // lookup ends the request before any project lookup happens.
        final UserDO forUser = getUserDataByUsername(username, sessionKey);

        // Same optional project filter as in the myself listing, where null means no restriction.
        FilterCombiner filterCombiner = null;
        if (!StringUtil.isEmpty(projectId)) {
            ProjectPath projectPath = getProjectPath(projectId, sessionKey);
            filterCombiner = new FilterAndCombiner();
            filterCombiner.add(StringFilter.newEqualsFilter(MonitoringSubscriptionListFilter.PROJECT_PATH_STRING, projectPath.getProjectPathString()));
        }


        // Lists the looked-up user's subscriptions; unlike the monitor and unmonitor handlers, the
        // caller's UserDO is not passed to the helper here.
        return listMonitoringSubscription(forUser, filterCombiner, offset, count, resourceSpace.getVersionNumber(), sessionKey);
    }

    /**
     * Gets the monitoring items for given user id.
     */
    @GET
    @Path("/{userid:user(\\d+)}/objects")
    @ApiOperation(value = "Returns the list of monitoring items for the given userid", response = ListMonitorEntity.class, nickname = "monitorSubforUserId",
        code = 200)
    @ApiResponses(
            value = {
                @ApiResponse(code = 200, message = "Returns the list of monitoring items for the user"),
                @ApiResponse(code = 404, message = "Invalid object id"),})
    @RequireAuthentication
    public ListMonitorEntity listMonitorSubscriptionByUserId(@ApiParam(value = "User id", required = true) @PathParam("userid") String userid,
            @ApiParam(value = "Project Id", required = false) @QueryParam("projectid") String projectId,
            @ApiParam(value = "Offset", required = false) @QueryParam("offset") @DefaultValue("0") int offset,
            @ApiParam(value = "Max. number of monitoring items to be returned in one call", required = false) @QueryParam("count") @DefaultValue("15") int count,
            final @Context UserSessionKey sessionKey, @Context UserDO userDO, @Context ResourceSpace resourceSpace)
            throws SfApplicationException {

        // The userid arrives as the whole matched segment, for example "user42", and is passed
        // unchanged to getUserById.
        final UserDO forUser = getUserById(userid, sessionKey);

        // Same optional project filter as above, built only after the user lookup has succeeded.
        FilterCombiner filterCombiner = null;
        if (!StringUtil.isEmpty(projectId)) {
            ProjectPath projectPath = getProjectPath(projectId, sessionKey);
            filterCombiner = new FilterAndCombiner();
            filterCombiner.add(StringFilter.newEqualsFilter(MonitoringSubscriptionListFilter.PROJECT_PATH_STRING, projectPath.getProjectPathString()));
        }

        // Lists the subscriptions of the user found by id; the caller's UserDO is not passed on.
        return listMonitoringSubscription(forUser, filterCombiner, offset, count, resourceSpace.getVersionNumber(), sessionKey);
    }

    /**
     * Monitors the current object for logged in user.
     */
    @POST
    @Path("/myself/objects/{objectid}")
    @ApiOperation(value = "Monitors the current object for current user.", nickname = "monitorObjectForUser", code = 200)
    @ApiResponses(
            value = {
                @ApiResponse(code = 200, message = "Monitored the current object successfully"),
                @ApiResponse(code = 404, message = "Invalid object id"),
                @ApiResponse(code = 403, message = "Permission denied")})
    public Response monitorObjectMyself(@ApiParam(value = "Object id", required = true) @PathParam("objectid") String objectId,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {

        // The caller is both the target and the actor here, so the second user slot is null; any
        // SfApplicationException from the helper propagates to the caller.
        monitorObject(objectId, userDO, null, sessionKey);
        // A 200 with no body is returned only when monitorObject returns without throwing.
        return Response.ok().build();
    }

    /**
     * Monitors or unmonitors items for logged in user.
     */
    @POST
    @Path("/myself/objects")
    @ApiOperation(value = "Monitors / Unmonitors the list of objects for current user.", nickname = "monitorOrUnmonitorObjectsForUser", code = 200)
    @ApiResponses(
            value = {
                @ApiResponse(code = 200, message = "Monitored / Unmonitored the current objects successfully.")})
    public Response monitorOrUnmonitorObjectsMyself(@ApiParam(value = "Monitor / Unmonitor items", required = true) MonitorItemsEntity entity,
            @ApiParam(value = "To perform action", allowableValues = "monitor, unmonitor", required = true) @QueryParam("action") @DefaultValue("monitor") String action,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {

        // The action defaults to "monitor" when the query leaves it out, and it goes to the helper
        // unchanged with the body entity; the helper's result becomes the response body.
        GetMonitorItemsEntity getEntity = monitorOrUnmonitorObjects(userDO, null, action, entity, sessionKey);

        // Unlike the single-object handlers, this replies with a body: the GetMonitorItemsEntity
        // the helper returned.
        return Response.ok().entity(getEntity).build();

    }

    /**
     * Monitors the current object for given user name.
     */
    @POST
    @Path("/by-username/{username}/objects/{objectid}")
    @ApiOperation(value = "Monitors the current object for the given username.", nickname = "monitorObjectByUsername", code = 200)
    @ApiResponses(
            value = {
                @ApiResponse(code = 200, message = "Monitored the current object successfully"),
                @ApiResponse(code = 404, message = "Invalid object id"),
                @ApiResponse(code = 403, message = "Permission denied")})
    public Response monitorObjectByUsername(@ApiParam(value = "Username", required = true) @PathParam("username") final String username,
            @ApiParam(value = "Object id", required = true) @PathParam("objectid") final String objectId,
            @Context UserSessionKey sessionKey,
            final @Context UserDO loginUserDO) throws SfApplicationException {

        // The target user is looked up by name before anything is subscribed, so an unknown name
        // fails here first.
        final UserDO forUser = getUserDataByUsername(username, sessionKey);

        // The target user goes first and the logged-in user second; only that second slot differs
        // from the myself variant.
        monitorObject(objectId, forUser, loginUserDO, sessionKey);
        return Response.ok().build();
    }

    /**
     * Monitors or unmonitors list of items for given user name.
     */
    @POST
    @Path("/by-username/{username}/objects")
    @ApiOperation(value = "Monitors / Unmonitors the list of objects for the given username", nickname = "monitorOrUnmonitorObjectsByUsername", code = 200)
    @ApiResponses(
            value = {
                @ApiResponse(code = 200, message = "Monitored / Unmonitored the current objects successfully.")})
    public Response monitorOrUnmonitorObjectsByUsername(@ApiParam(value = "Username", required = true) @PathParam("username") final String username,
            @ApiParam(value = "Monitor / Unmonitor items", required = true) MonitorItemsEntity entity,
            @ApiParam(value = "To perform action", allowableValues = "monitor, unmonitor", required = true) @QueryParam("action") @DefaultValue("monitor") String action,
            @Context UserSessionKey sessionKey,
            final @Context UserDO loginUserDO) throws SfApplicationException {

        // The body's items are applied to the named user, not to the caller.
        UserDO forUserDO = getUserDataByUsername(username, sessionKey);

        // Both users are passed so the helper receives the logged-in user along with the target.
        GetMonitorItemsEntity getEntity = monitorOrUnmonitorObjects(forUserDO, loginUserDO, action, entity, sessionKey);

        // Replies 200 with the helper's result as the body, as in the myself variant.
        return Response.ok().entity(getEntity).build();
    }

    /**
     * Monitors the current object for given user id.
     */
    @POST
    @Path("/{userid:user(\\d+)}/objects/{objectid}")
    @ApiOperation(value = "Monitors the current object for the given userid.", nickname = "monitorObjectByUserid", code = 200)
    @ApiResponses(
            value = {
                @ApiResponse(code = 200, message = "Monitored the current object successfully"),
                @ApiResponse(code = 404, message = "Invalid object id"),
                @ApiResponse(code = 403, message = "Permission denied")})
    public Response monitorObjectByUserid(@ApiParam(value = "User id", required = true) @PathParam("userid") String userId,
            @ApiParam(value = "Object id", required = true) @PathParam("objectid") String objectId,
            @Context UserSessionKey sessionKey,
            final @Context UserDO loginUserDO) throws SfApplicationException {

        // Resolves a "user"-plus-digits id such as "user42" to the target user before monitoring.
        final UserDO forUser = getUserById(userId, sessionKey);

        // The logged-in user fills the second slot, as in the by-username variant.
        monitorObject(objectId, forUser, loginUserDO, sessionKey);
        return Response.ok().build();
    }

    /**
     * Monitors or unmonitors list of items for given user id.
     */
    @POST
    @Path("/{userid:user(\\d+)}/objects")
    @ApiOperation(value = "Monitors / Unmonitors the list of objects for the given userid.", nickname = "monitorOrUnmonitorObjectsByUserid", code = 200)
    @ApiResponses(
            value = {
                @ApiResponse(code = 200, message = "Monitored / Unmonitored the current objects successfully.")})
    public Response monitorOrUnmonitorObjectsByUserid(@ApiParam(value = "User id", required = true) @PathParam("userid") String userid,
            @ApiParam(value = "Monitor / Unmonitor items", required = true) MonitorItemsEntity entity,
            @ApiParam(value = "To perform action", allowableValues = "monitor, unmonitor", required = true) @QueryParam("action") @DefaultValue("monitor") String action,
            @Context UserSessionKey sessionKey,
            final @Context UserDO loginUserDO) throws SfApplicationException {

        // The target user is resolved from the id before the monitor/unmonitor action runs.
        UserDO forUserDO = getUserById(userid, sessionKey);

        // The action string and entity are passed through unchanged, with the logged-in user in
        // the second slot.
        GetMonitorItemsEntity getEntity = monitorOrUnmonitorObjects(forUserDO, loginUserDO, action, entity, sessionKey);

        return Response.ok().entity(getEntity).build();
    }

    /**
     * Unmonitors the current object for logged in user.
     */
    @DELETE
    @Path("/myself/objects/{objectid}")
    @ApiOperation(value = "UnMonitors the current object for the current user,", nickname = "unMonitorObject", code = 204)
    @ApiResponses(
            value = {
                @ApiResponse(code = 204, message = "Unmonitored the object successfully"),
                @ApiResponse(code = 304, message = "Not Modified"),
                @ApiResponse(code = 404, message = "Invalid object id"),
                @ApiResponse(code = 403, message = "Permission denied")})
    public Response unmonitorObject(@ApiParam(value = "Object id", required = true) @PathParam("objectid") String objectId,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO) throws SfApplicationException {

        // Calls the inherited four-argument unmonitorObject overload, not this three-argument
        // endpoint; its boolean picks the status code.
        boolean result = unmonitorObject(objectId, userDO, null, sessionKey);
        if (result) {
            // true gives 204 No Content.
            return Response.noContent().build();
        } else {
            // false gives 304 Not Modified rather than an error status, so the client sees that
            // nothing changed without a failure.
            return Response.notModified().build();
        }

    }

    /**
     * Unmonitors the current object for given user name.
     */
    @DELETE
    @Path("/by-username/{username}/objects/{objectid}")
    @ApiOperation(value = "UnMonitors the current object for the given username.", nickname = "unMonitorObjectByuser", code = 204)
    @ApiResponses(
            value = {
                @ApiResponse(code = 204, message = "Unmonitored the object successfully"),
                @ApiResponse(code = 304, message = "Not Modified"),
                @ApiResponse(code = 404, message = "Invalid object id"),
                @ApiResponse(code = 403, message = "Permission denied")})
    public Response unmonitorObjectByUsername(@ApiParam(value = "Username", required = true) @PathParam("username") final String username,
            @ApiParam(value = "Object id", required = true) @PathParam("objectid") final String objectId,
            @Context UserSessionKey sessionKey,
            final @Context UserDO loginUserDO) throws SfApplicationException {

        // The named user is resolved first; an exception here means no unsubscribe is attempted.
        final UserDO forUser = getUserDataByUsername(username, sessionKey);

        // The logged-in user goes in the second slot, and the boolean result maps to a status code
        // as in the myself variant.
        boolean result = unmonitorObject(objectId, forUser, loginUserDO, sessionKey);
        if (result) {
            // true gives 204 No Content.
            return Response.noContent().build();
        } else {
            // false gives 304 Not Modified.
            return Response.notModified().build();
        }

    }

    /**
     * Unmonitors the current object for given user id.
     */
    @DELETE
    @Path("/{userid:user(\\d+)}/objects/{objectid}")
    @ApiOperation(value = "UnMonitors the current object for given userid", nickname = "unMonitorObjectByid", code = 204)
    @ApiResponses(
            value = {
                @ApiResponse(code = 204, message = "Unmonitored the object successfully"),
                @ApiResponse(code = 304, message = "Not Modified"),
                @ApiResponse(code = 404, message = "Invalid object id"),
                @ApiResponse(code = 403, message = "Permission denied")})
    public Response unmonitorObjectByUserid(@ApiParam(value = "User id", required = true) @PathParam("userid") String userId,
            @ApiParam(value = "Object id", required = true) @PathParam("objectid") String objectId,
            @Context UserSessionKey sessionKey,
            final @Context UserDO loginUserDO) throws SfApplicationException {

        // The id must match user(\d+) for routing to reach here; the lookup then turns it into the
        // target user.
        final UserDO forUser = getUserById(userId, sessionKey);

        // Same boolean-to-status mapping as the other unmonitor handlers.
        boolean result = unmonitorObject(objectId, forUser, loginUserDO, sessionKey);
        if (result) {
            // true gives 204 No Content.
            return Response.noContent().build();
        } else {
            // false gives 304 Not Modified.
            return Response.notModified().build();
        }

    }

    /**
     * Checks if monitoring the current object or not for logged in user.
     */
    @GET
    @Path("/myself/objects/{objectid}")
    @ApiOperation(value = "The logged in user is monitoring the current object or not (true / false)", nickname = "isObjectMonitored", code = 200)
    @ApiResponses(
            value = {
                @ApiResponse(code = 200, message = "Returns boolean if the object is being monitored or not"),
                @ApiResponse(code = 404, message = "Invalid object id")
            })
    public boolean isObjectMonitored(@ApiParam(value = "Object id", required = true) @PathParam("objectid") String objectId,
            @Context UserSessionKey sessionKey, @Context UserDO userDO) throws SfApplicationException {
        // Calls the inherited four-argument isObjectMonitored overload rather than recursing into
        // this endpoint; the boolean is returned directly as the response body, with null in the
        // second user slot as in the other myself handlers.
        return isObjectMonitored(userDO, null, objectId, sessionKey);
    }

    /**
     * Checks if monitoring the current object or not for given user id.
     */
    @GET
    @Path("/{userid:user(\\d+)}/objects/{objectid}")
    @ApiOperation(value = "Monitoring the current object or not for the given user id (true / false)", nickname = "isObjectMonitoredByUserid", code = 200)
    @ApiResponses(
            value = {
                @ApiResponse(code = 200, message = "Returns boolean if the object is being monitored or not"),
                @ApiResponse(code = 404, message = "Invalid object id")
            })
    public boolean isObjectMonitoredByUserid(@ApiParam(value = "User id", required = true) @PathParam("userid") String userid,
            @ApiParam(value = "Object id", required = true) @PathParam("objectid") String objectId,
            @Context UserSessionKey sessionKey, @Context UserDO loginUserDO) throws SfApplicationException {

        // The user given by id is resolved before the check, so a failed lookup ends the request
        // before the object is examined.
        final UserDO forUserDO = getUserById(userid, sessionKey);

        // Passes the looked-up user and the logged-in user, and returns the helper's boolean as
        // the body.
        return isObjectMonitored(forUserDO, loginUserDO, objectId, sessionKey);
    }

    /**
     * Checks if monitoring the current object or not for given user name.
     */
    @GET
    @Path("/by-username/{username}/objects/{objectid}")
    @ApiOperation(value = "Monitoring the current object or not for the given username (true / false)", nickname = "isObjectMonitoredByUsername", code = 200)
    @ApiResponses(
            value = {
                @ApiResponse(code = 200, message = "Returns boolean if the object is being monitored or not"),
                @ApiResponse(code = 404, message = "Invalid object id")
            })
    public boolean isObjectMonitoredByUsername(@ApiParam(value = "Username", required = true) @PathParam("username") final String username,
            @ApiParam(value = "Object id", required = true) @PathParam("objectid") final String objectId,
            @Context UserSessionKey sessionKey, @Context UserDO loginUserDO) throws SfApplicationException {

        // The named user is resolved before the check runs.
        final UserDO forUserDO = getUserDataByUsername(username, sessionKey);

        // Same call as the by-id variant, with the user found by name as the target.
        return isObjectMonitored(forUserDO, loginUserDO, objectId, sessionKey);
    }
}
