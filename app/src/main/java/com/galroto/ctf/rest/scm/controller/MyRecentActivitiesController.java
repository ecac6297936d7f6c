/*
 * Serves the signed-in user's recently used repositories at /myself/recent/repositories under the
 * application root. It passes the requested count and the session key to the auditing service and
 * turns the returned list into a response entity tagged with the API version of the request's
 * resource space.
 */
package com.galroto.ctf.rest.scm.controller;

import com.galroto.ctf.auditing.service.AuditingService;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.scm.entities.recentactivities.RecentRepositoriesEntity;
import com.galroto.rest.auth.RequireAuthentication;
import com.jalvinex.sf.server.services.auditing.RecentObjectList;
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

@Api(value = "Recent Activities", produces = "application/json", consumes = "application/json")
@Path("/myself/recent")
public class MyRecentActivitiesController extends ScmController {
    /**
     * Injected by the container; it is the only data source for the recent-repository lookup.
     */
    @Inject
    private AuditingService auditService;

    /**
     * count falls back to 10 when the query parameter is absent and is passed to the auditing
     * service as given.
     */
    @RequireAuthentication
    @GET
    @ApiOperation(value = "Gets recent repository list for the current user")
    @ApiResponses(value = {@ApiResponse(code=401, message="Unauthorized")})
    @Path("/repositories")
    public RecentRepositoriesEntity getMyRecentRepositories(
            @ApiParam(value = "Max. number of repositories to be returned", 
                      allowableValues = "range[1, infinity]", required = false)
            @DefaultValue("10") @QueryParam("count") int count,
            @Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace) {
        RecentObjectList recentRepositoryList = auditService.listRecentRepositories(count, sessionKey);
        return RecentRepositoriesEntity.fromRecentObjectList(recentRepositoryList, resourceSpace.getVersionNumber());
    }
}
