/*
 * Serves a JSON list of all report types at /projects/{projectid}/report-types. The handler
 * resolves the project id to a ProjectPath and requires report-view permission for the calling
 * user. It then fetches every report type from the inherited reportService under the session's
 * GUID. The result is wrapped in an entity for the resource space's version number, with a self
 * link back to this endpoint.
 */
package com.galroto.ctf.rest.reports.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.server.report.domain.ReportType;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.reports.entities.GetReportTypesEntity;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Api(value = "Report Types",
consumes = MediaType.APPLICATION_JSON,
produces = MediaType.APPLICATION_JSON)
@Path(value="/projects/{projectid:((?:proj(?:\\d+))|(projects\\.[-a-z0-9_]+))}")
public class ProjectReportTypesController extends ReportsController {

    @GET
    @ApiOperation(value = "Gets report types.", response = GetReportTypesEntity.class, nickname = "getReportTypes")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Report types retrieved successfully."),
                            @ApiResponse(code = 403, message = "Permission denied"),
                            @ApiResponse(code = 404, message = "No such project") })
    @Path(value="/report-types")
    public Response getReportTypes(@PathParam("projectid") final String projectId,
                                      @Context UserSessionKey sessionKey,
                                      @Context UserDO userDO,
                                      @Context ResourceSpace resourceSpace) throws SfApplicationException {
        ProjectPath projectPath = getProjectPath(projectId, sessionKey);
        // A caller without view permission gets RBACPermissionDeniedException before any report
        // types are read.
        if (!hasReportViewPermission(sessionKey, userDO, projectPath)) {
            throw new RBACPermissionDeniedException("Permission denied.");
        }
        Iterable<ReportType> reportTypes =
        									reportService.getAllReportTypes(new String[]{sessionKey.getGuid()});
        GetReportTypesEntity result = GetReportTypesEntity.fromReportTypeList(reportTypes, resourceSpace.getVersionNumber());
        LinkMap links = result.getLinks();
        // The link is built from the method name given as a string, so renaming getReportTypes
        // means changing this literal too.
        links.addSelf(Link.toMethod(ProjectReportTypesController.class,
                        "getReportTypes", projectId));
        return Response.ok().entity(result).
            build();
    }

}
