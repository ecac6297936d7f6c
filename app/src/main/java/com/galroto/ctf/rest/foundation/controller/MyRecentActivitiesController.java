/*
 * Serves the logged-in user's recently used projects and objects under /myself/recent. Each
 * handler passes the requested count and the session key to the injected AuditingService and
 * converts the returned list into a response entity for the requested API version. No user object
 * is passed to the service, so the user comes from the session key.
 */
package com.galroto.ctf.rest.foundation.controller;

import com.galroto.ctf.auditing.service.AuditingService;
import com.galroto.ctf.rest.foundation.entities.recentactivities.RecentObjectsEntity;
import com.galroto.ctf.rest.foundation.entities.recentactivities.RecentProjectsEntity;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.rest.auth.RequireAuthentication;
import com.jalvinex.sf.server.services.auditing.RecentObjectList;
import com.jalvinex.sf.server.services.auditing.RecentProjectList;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.inject.Inject;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

/**
 * Both endpoints require authentication and document 401 for callers without a valid session.
 */
@Api(value = "Recent Activities", produces = "application/json", consumes = "application/json")
@Path("/myself/recent")
public class MyRecentActivitiesController extends FoundationController {

    /**
     * Field-injected by the container, so it stays null on an instance created with new, and the
     * handlers would then fail.
     */
    @Inject
    private AuditingService auditService;

    /**
     * count defaults to 5; the documented range starts at 1, but nothing here checks the value
     * before handing it to the service.
     */
    @RequireAuthentication
    @GET
    @ApiOperation(value = "Gets recent project list for the current user")
    @ApiResponses(value = {
            @ApiResponse(code = 401, message = "Unauthorized")
    })
    @Path("/projects")
    public RecentProjectsEntity getMyRecentProjects(
            @ApiParam(value = "Max. number of projects to be returned", allowableValues = "range[1, infinity]", required = false) @QueryParam("count") @DefaultValue("5") int count,
            @Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace) {

        // The session key is the only way the service knows whose history to read.
        RecentProjectList recentProjectList = auditService.listRecentProjects(count, sessionKey);

        // The version number selects the API version the entity is built for.
        return RecentProjectsEntity.fromRecentProjectList(recentProjectList, resourceSpace.getVersionNumber());
    }


    /**
     * Same pattern as the project listing, with a default count of 10.
     */
    @RequireAuthentication
    @GET
    @ApiOperation(value = "Gets recent object list for the current user")
    @ApiResponses(value = {
            @ApiResponse(code = 401, message = "Unauthorized")
    })
    @Path("/objects")
    public RecentObjectsEntity getMyRecentObjects(
            @ApiParam(value = "Max. number of objects to be returned", allowableValues = "range[1, infinity]", required = false) @QueryParam("count") @DefaultValue("10") int count,
            @Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace) {

        // The count goes unchecked to the service together with the session key.
        RecentObjectList recentObjectList = auditService.listRecentObjects(count, sessionKey);

        // The object list is converted for the same requested API version.
        return RecentObjectsEntity.fromRecentObjectList(recentObjectList, resourceSpace.getVersionNumber());
    }
}
