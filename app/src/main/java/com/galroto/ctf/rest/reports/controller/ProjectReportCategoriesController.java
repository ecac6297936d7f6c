/*
 * Serves two read-only JSON endpoints under a project: the list of all report categories, and the
 * metadata of one report type within a named category. Each handler follows the same path. It
 * turns the project id from the URL into a ProjectPath and checks a permission for the calling
 * user. If the check passes, it asks the inherited reportService for the data under the session's
 * GUID. It then wraps the data in an entity built for the resource space's version number. The
 * category list needs report-view permission and gets a self link. The type metadata needs
 * create-report permission and gets no links.
 */
package com.galroto.ctf.rest.reports.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.server.report.domain.ReportCategory;
import com.galroto.ctf.common.server.report.domain.ReportTypeMetaData;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.reports.entities.GetReportCategoriesEntity;
import com.galroto.ctf.rest.reports.entities.GetReportTypeMetaDataEntity;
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

/**
 * The projectid segment matches either "proj" followed by digits, such as proj1042, or "projects."
 * followed by lowercase letters, digits, hyphens or underscores, such as projects.my-site. Any
 * other id does not match this resource.
 */
@Api(value = "Report Categories",
consumes = MediaType.APPLICATION_JSON,
produces = MediaType.APPLICATION_JSON)
@Path(value="/projects/{projectid:((?:proj(?:\\d+))|(projects\\.[-a-z0-9_]+))}")
public class ProjectReportCategoriesController extends ReportsController {

    @GET
    @ApiOperation(value = "Gets report categories.", response = GetReportCategoriesEntity.class, nickname = "getReportCategories")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Report categories retrieved successfully."),
                            @ApiResponse(code = 403, message = "Permission denied"),
                            @ApiResponse(code = 404, message = "No such project") })
    @Path(value="/report-categories")
    public Response getReportCategories(@PathParam("projectid") final String projectId,
                                        @Context UserSessionKey sessionKey,
                                        @Context UserDO userDO,
                                        @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // The permission check takes the ProjectPath, so the id must be resolved before the check.
        ProjectPath projectPath = getProjectPath(projectId, sessionKey);
        if (!hasReportViewPermission(sessionKey, userDO, projectPath)) {
            // A failed check throws instead of returning a response, so no categories are fetched
            // for an unauthorised caller.
            throw new RBACPermissionDeniedException("Permission denied.");
        }
        Iterable<ReportCategory> reportCategories =
                                                    reportService.getAllReportCategories(new String[]{sessionKey.getGuid()});
        GetReportCategoriesEntity result =
                                           GetReportCategoriesEntity.fromReportCategoryList(reportCategories, resourceSpace.getVersionNumber());
        // The link map belongs to the entity being returned, so adding to it changes the response
        // body.
        LinkMap links = result.getLinks();
        // The self link points back to this method with the same projectId, so a client can fetch
        // the list again.
        links.addSelf(Link.toMethod(ProjectReportCategoriesController.class,
                        "getReportCategories", projectId));
        return Response.ok().entity(result).
            build();
    }

    @GET
    @ApiOperation(value = "Gets report type metadata.", response = GetReportTypeMetaDataEntity.class, nickname = "getReportType")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Report type metadata retrieved successfully."),
    						@ApiResponse(code = 403, message = "Permission denied"),
    						@ApiResponse(code = 404, message = "No such project, no such report type, no such report category") })
    @Path(value="/report-categories/{reportcategory}/report-types/{reporttype}")
    public Response getReportType(@PathParam("projectid") final String projectId,
    								@PathParam("reportcategory") final String reportCategory,
    								@PathParam("reporttype") final String reportType,
    								@Context UserSessionKey sessionKey,
    								@Context UserDO userDO,
    									   @Context ResourceSpace resourceSpace) throws SfApplicationException {
    	ProjectPath projectPath = getProjectPath(projectId, sessionKey);
         // Reading a report type's metadata needs create-report permission, which is stricter than
         // the view permission used by the list endpoint above.
         if (!hasCreateReportPermission(sessionKey, userDO, projectPath)) {
             throw new RBACPermissionDeniedException("Permission denied.");
         }
         ReportTypeMetaData reportTypeMetaData =
                reportService.getReportTypeMetaData(reportType, reportCategory,
                                                                                        new String[]{sessionKey.getGuid()});
         GetReportTypeMetaDataEntity result =
        		 GetReportTypeMetaDataEntity.fromReportTypeMetaData(reportTypeMetaData, resourceSpace.getVersionNumber());
         // No self link is added here, unlike getReportCategories.
         return Response.ok().entity(result).
             build();
    }

}
