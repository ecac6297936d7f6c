/*
 * Serves read-only REST resources under /projects/requests for site-wide project administrators.
 * Both handlers first call checkGeneralPermission for SITE_WIDE_PROJECT_ADMIN with the caller's
 * username and only then query coreService, so a caller without that permission never reaches the
 * data.
 */
package com.galroto.ctf.rest.foundation.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.rest.foundation.entities.GetProjectRequestsEntity;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.rest.ErrorEntity;
import com.jalvinex.sf.server.services.core.ProjectRequestList;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Api(value = "Projects", consumes = MediaType.APPLICATION_JSON, produces = MediaType.APPLICATION_JSON)
@Path("/projects/requests")
public class ProjectRequestController extends FoundationController {

    @GET
    @ApiOperation(value = "Gets paginated project request list",
            response = GetProjectRequestsEntity.class,
            nickname ="getProjectRequests")
    @ApiResponses( {
            @ApiResponse(code = 403, message = "Permission denied",
                    response = ErrorEntity.class)
    })
    public GetProjectRequestsEntity getProjectRequests(
            @ApiParam(value = "Offset", required = false)
            @DefaultValue("0") @QueryParam("offset") int offset,
            @ApiParam(value = "Max. number of project requests to be returned in one call", required = false)
            @DefaultValue("-1") @QueryParam("count") int count,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace)
            throws SfApplicationException {

        // The check is site-wide rather than tied to one project, because this route carries no
        // project identifier.
        checkGeneralPermission(userDO.getUsername(),
                ProjectType.CATEGORY_ADMIN.SITE_WIDE_PROJECT_ADMIN, sessionKey);
        // The full request list is fetched in one call; offset and count (defaults 0 and -1) are
        // applied only when GetProjectRequestsEntity builds the response.
        ProjectRequestList rmiList = coreService.listProjectRequests(sessionKey);
        return GetProjectRequestsEntity.fromProjectRequestList(rmiList, offset, count, resourceSpace.getVersionNumber());
    }

    @GET
    @ApiOperation(value = "Gets the number of pending project requests",
            response = Integer.class, nickname ="getProjectRequestCount")
    @ApiResponses( {
            @ApiResponse(code = 403, message = "Permission denied",
                    response = ErrorEntity.class)
    })
    @Path("/count")
    public Integer getProjectRequestCount(
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {

        checkGeneralPermission(userDO.getUsername(), ProjectType.CATEGORY_ADMIN.SITE_WIDE_PROJECT_ADMIN,
                sessionKey);
        return coreService.getPendingProjectRequestsCount(sessionKey);

    }
}
