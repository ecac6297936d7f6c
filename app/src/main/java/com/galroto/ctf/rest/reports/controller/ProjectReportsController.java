/*
 * Serves the report REST endpoints scoped to one project: the report types a user may create, a
 * filtered, sorted and paged report list, and create, read, update and delete of single reports.
 * Each endpoint first turns the path's project id into a ProjectPath and checks an RBAC permission
 * for that project, throwing RBACPermissionDeniedException on failure before any report data is
 * touched. Single-report endpoints then load the report through the private getReport helper and
 * repeat datamart, private-ownership and license checks before calling the report service. The
 * list endpoint builds one SortAndFilter query by chaining visibility, project, deletion, license
 * and configuration filters, then the client's own filters, sorts and paging. Updates need the
 * report's current version in If-Match and clear the report cache after writing.
 */
package com.galroto.ctf.rest.reports.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.InvalidReportException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.field.Field;
import com.galroto.ctf.common.field.ReportDetailField;
import com.galroto.ctf.common.filter.BooleanFilterOperator;
import com.galroto.ctf.common.filter.FilterCombiner;
import com.galroto.ctf.common.filter.FilterOperator;
import com.galroto.ctf.common.filter.StringFilterOperator;
import com.galroto.ctf.common.pagination.SortAndFilter;
import com.galroto.ctf.common.server.report.domain.Report;
import com.galroto.ctf.common.server.report.domain.ReportCategory;
import com.galroto.ctf.common.server.report.domain.ReportDetail;
import com.galroto.ctf.common.server.report.domain.ReportTypeMetaData;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.reports.entities.FilterField;
import com.galroto.ctf.rest.reports.entities.GetReportCategoryOfferingsEntity;
import com.galroto.ctf.rest.reports.entities.GetReportDetailEntity;
import com.galroto.ctf.rest.reports.entities.GetReportEntity;
import com.galroto.ctf.rest.reports.entities.GetReportOfferingsEntity;
import com.galroto.ctf.rest.reports.entities.GetReportTypeEntity;
import com.galroto.ctf.rest.reports.entities.GetReportsEntity;
import com.galroto.ctf.rest.reports.entities.PatchReportEntity;
import com.galroto.ctf.rest.reports.entities.PostReportEntity;
import com.galroto.ctf.rest.reports.entities.SortAndFilterEntity;
import com.galroto.ctf.rest.reports.entities.SortField;
import com.galroto.ctf.rest.reports.handlers.IReportHandler;
import com.galroto.ctf.rest.reports.handlers.ReportTypeHandler;
import com.galroto.ctf.rest.reports.handlers.RequestValidation;
import com.galroto.rest.EntityTagHelper;
import com.galroto.rest.ErrorEntity;
import com.galroto.rest.PATCH;
import com.galroto.rest.RestException;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Implements a REST resource that represents a collection of reports
 */

@Api(value = "Reports", consumes = MediaType.APPLICATION_JSON, produces = MediaType.APPLICATION_JSON
)
@Path("/projects/{projectid:((?:proj(?:\\d+))|(projects\\.[-a-z0-9_]+))}")
public class ProjectReportsController extends ReportsController {

    /**
     * Lists the report types the caller may create in this project, grouped by category. Metadata
     * comes from the report service already narrowed by the user's licenses and by whether
     * datamart and events are configured. Each category becomes one offerings entity, and the
     * categories are sorted by id with Miscellaneous last. The response carries a self link back
     * to this method.
     */
    @GET
    @ApiOperation(
            value = "Gets report offerings.",
            response = GetReportOfferingsEntity.class,
            nickname = "getReportOfferings"
    )
    @ApiResponses({
            @io.swagger.annotations.ApiResponse(
                    code = HttpURLConnection.HTTP_OK,
                    message = "Report offerings retrieved successfully."
            ),
            @io.swagger.annotations.ApiResponse(
                    code = HttpURLConnection.HTTP_FORBIDDEN,
                    message = "Permission denied"
            ),
            @io.swagger.annotations.ApiResponse(
                    code = HttpURLConnection.HTTP_NOT_FOUND,
                    message = "No such project"
            )
    })
    @Path("/report-offerings")
    public Response getReportOfferings(@PathParam("projectid") String projectId,
                                       @Context UserSessionKey sessionKey,
                                       @Context UserDO userDO,
                                       @Context ResourceSpace resourceSpace) throws SfApplicationException {

        // Resolves the project id from the path, which the class-level regex allows in two forms,
        // into the path used by the permission checks.
        ProjectPath projectPath = getProjectPath(projectId, sessionKey);
        // Offerings are guarded by the create-report permission, not the list permission, so a
        // user who can only view reports is refused here.
        if (!hasCreateReportPermission(sessionKey, userDO, projectPath)) {
            throw new RBACPermissionDeniedException("Permission denied.");
        }

        // licenseTypes stays null when the user has no license list, and that null is handed to
        // the service unchanged. Otherwise each license value is converted to a String and mapped
        // by LicenseType.fromSaturn.
        List<LicenseType> licenseTypes = null;
        if(userDO.getLicenseType() != null) {
            licenseTypes = LicenseType.fromSaturn(userDO.getLicenseType().stream().map(String::valueOf).collect(Collectors.toList()));
        }

        // The last two flags decide whether datamart-backed and events-backed report types may
        // appear among the offerings.
        Iterable<ReportTypeMetaData> reportMetaData = reportService.getFilteredReportMetaDetails(licenseTypes, isDatamartConfigured(sessionKey), isEventsConfigured(sessionKey, userDO), sessionKey.getGuid());

        List<GetReportCategoryOfferingsEntity> offeringsList = new ArrayList<>();

        // Groups the report types by category while keeping the order in which the service
        // returned them, because the map is a LinkedHashMap.
        Map<ReportCategory, List<GetReportTypeEntity>> offeringsDataMap = getReportOfferingsData(reportMetaData, resourceSpace.getVersionNumber());

        for (Map.Entry<ReportCategory, List<GetReportTypeEntity>> offering : offeringsDataMap.entrySet()) {
            // One entity per category, carrying the category's id, title, description and report
            // types; the last constructor argument is passed as null.
            GetReportCategoryOfferingsEntity offerings =
                    new GetReportCategoryOfferingsEntity(offering.getKey().getId(), offering.getKey().getTitle(),
                            offering.getKey().getDescription(), offering.getValue(), null);
            offeringsList.add(offerings);
        }

        //sort ReportCategoryOfferingsEntity by categoryId in ascending order with Miscellaneous at the end.
        Collections.sort(offeringsList, new Comparator<GetReportCategoryOfferingsEntity>() {
            @Override
            public int compare(GetReportCategoryOfferingsEntity o1, GetReportCategoryOfferingsEntity o2) {
                // Miscellaneous is matched ignoring case and always sorts after any other id,
                // while other ids compare case-sensitively. Example: ids "TableReports",
                // "miscellaneous", "ActivityReports" sort to "ActivityReports", "TableReports",
                // "miscellaneous".
                if ("Miscellaneous".equalsIgnoreCase(o1.getCategoryId()))
                    return "Miscellaneous".equalsIgnoreCase(o2.getCategoryId()) ? 0 : 1;
                if ("Miscellaneous".equalsIgnoreCase(o2.getCategoryId()))
                    return -1;
                else
                    return o1.getCategoryId().compareTo(o2.getCategoryId());
            }
        });

        // Wraps the sorted list in the response entity, whose link map is filled next.
        GetReportOfferingsEntity result = new GetReportOfferingsEntity(offeringsList);

        LinkMap links = result.getLinks();
        // The self link points back at this method with the same project id.
        links.addSelf(Link.toMethod(ProjectReportsController.class, "getReportOfferings", projectId));

        return Response.ok().entity(result).build();
    }

    /**
     * Gets the list of reports visible to the user in the context of the project specified in the path.
     * Allows optional filtering and pagination.
     */
    @POST
    @ApiOperation(value = "Gets reports.",
            response = GetReportsEntity.class,
            consumes = MediaType.APPLICATION_JSON,
            produces = MediaType.APPLICATION_JSON,
            nickname = "getReports",
            notes = "Sample request body to get first 20 Public reports sorted by category and creation date, " +
                    "with most recently created reports first:\n\n" +
                    "<pre>{\n" +
                    "  \"filter\": {\n" +
                    "    \"accessLevel\": {\n" +
                    "      \"type\": \"string\",\n" +
                    "      \"value\": \"Public\"\n" +
                    "    }\n" +
                    "  },\n" +
                    "  \"sort\": [\n" +
                    "    {\n" +
                    "      \"column\": \"category\",\n" +
                    "      \"order\": true\n" +
                    "  },\n" +
                    "    {\n" +
                    "      \"column\": \"dateCreated\",\n" +
                    "      \"order\": false\n" +
                    "  }\n" +
                    "  ],\n" +
                    "  \"offset\": 0,\n" +
                    "  \"count\": 20\n" +
                    "}</pre>")
    @io.swagger.annotations.ApiResponses({
            @io.swagger.annotations.ApiResponse(
                    code = HttpURLConnection.HTTP_OK,
                    message = "Reports retrieved successfully."),
            @io.swagger.annotations.ApiResponse(
                    code = HttpURLConnection.HTTP_FORBIDDEN,
                    message = "Permission denied"
            ),
            @io.swagger.annotations.ApiResponse(
                    code = HttpURLConnection.HTTP_NOT_FOUND,
                    message = "No such project"
            )
    })
    @Path("/reports/filter")
    public Response getReports(@PathParam("projectid") String projectId,
                               @DefaultValue("false") @QueryParam(value = "exclude-table-reports") boolean excludeTableReports,
                               @ApiParam(value = "Sort fields and filters", required = false) SortAndFilterEntity sortAndFilter,
                               @Context UserSessionKey sessionKey,
                               @Context UserDO userDO,
                               @Context ResourceSpace resourceSpace) throws SfApplicationException {

        ProjectPath projectPath = getProjectPath(projectId, sessionKey);

        // Listing needs the report-list permission, which is separate from the create, edit and
        // delete permissions checked elsewhere.
        if (!hasReportListPermission(sessionKey, userDO, projectPath)) {
            throw new RBACPermissionDeniedException("Permission denied.");
        }

        if (sortAndFilter != null) {
            // The body is optional; it is validated only when present, and a null body means no
            // client filters, no sorting and no paging.
            sortAndFilter.validate();
        }

        // A missing offset becomes 0; any other value, including a negative one, is kept and
        // clamped later when the totals are computed.
        int offset = (sortAndFilter == null || sortAndFilter.getOffset() == null) ?
                0 : sortAndFilter.getOffset().intValue();
        int count;

        SortAndFilter<Field, ReportDetail> reportsList;

        // A missing, zero or negative count means no page limit. count is set to -1 as a sentinel,
        // which is replaced by the total after filtering.
        if (sortAndFilter == null || sortAndFilter.getCount() == null ||
                sortAndFilter.getCount() <= 0) {
            count = -1;
            reportsList = findAll(sessionKey).skip(offset);
        } else {
            count = sortAndFilter.getCount();
            reportsList = findAll(sessionKey).skip(offset).limit(count);
        }

        // The project key can be null; in that case the project filter below is skipped.
        ProjectKey projectKey = coreService.getProjectKey(projectPath, sessionKey);

        // Builds the sub-filter "created by the current user" from the caller's full name, so
        // ownership in the list is matched by name, not by user id.
        SortAndFilter<Field, ReportDetail> createdBy = reportsList
                .filter(ReportDetailField.REPORT_CREATED_BY, StringFilterOperator.EQUALS, userDO.getFullName(),
                        FilterCombiner.AND);
        // Combines "access level is Private" with the created-by filter using AND, giving the
        // private-reports-of-this-user clause.
        SortAndFilter<Field, ReportDetail> privateFilter = reportsList
                .filter(ReportDetailField.REPORT_ACCESS_LEVEL, StringFilterOperator.EQUALS,
                        "Private", FilterCombiner.AND, createdBy.getFilters());
        // Keep public reports OR private reports created by the current user
        reportsList = reportsList.filter(ReportDetailField.REPORT_ACCESS_LEVEL, StringFilterOperator.EQUALS,
                "Public", FilterCombiner.OR, privateFilter.getFilters());

        // Filter by projectId if one exists; otherwise don't filter
        if (projectKey != null) {
            reportsList = reportsList.filter(ReportDetailField.PROJECT_ID, StringFilterOperator.EQUALS,
                    projectKey.getGuid());
        }

        // Soft-deleted reports are always excluded.
        reportsList  = reportsList.filter(ReportDetailField.IS_REPORT_DELETED, BooleanFilterOperator.EQUALS,
                false);

        //Filter tracker license reports if user don't have this license
        if(!userDO.getLicenseType().contains(com.jalvinex.sf.common.util.LicenseType.ALM) &&
                !userDO.getLicenseType().contains(com.jalvinex.sf.common.util.LicenseType.TRACKERS)) {
            // EQUALS_OR_NULL keeps reports whose flag is false or unset, so only reports marked as
            // needing the tracker licence are removed. Holding either ALM or TRACKERS is enough to
            // keep them.
            reportsList = reportsList.filter(ReportDetailField.ALM_REQUIRED,
                    BooleanFilterOperator.EQUALS_OR_NULL, false);
        }

        //Filter code reports if user don't have this license
        if(!userDO.getLicenseType().contains(com.jalvinex.sf.common.util.LicenseType.SCM) &&
                !userDO.getLicenseType().contains(com.jalvinex.sf.common.util.LicenseType.VC) &&
                !userDO.getLicenseType().contains(com.jalvinex.sf.common.util.LicenseType.ALM)) {
            // Code reports stay visible if the user holds any one of SCM, VC or ALM.
            reportsList = reportsList.filter(ReportDetailField.SCM_REQUIRED,
                    BooleanFilterOperator.EQUALS_OR_NULL, false);
        }

        //Filter DevOps reports if user don't have this license
        if(!userDO.getLicenseType().contains(com.jalvinex.sf.common.util.LicenseType.DEVOPS)) {
            reportsList = reportsList.filter(ReportDetailField.DEVOPS_REQUIRED,
                    BooleanFilterOperator.EQUALS_OR_NULL, false);
        }

        //Filter Content and Wiki reports if user don't have this license
        if(!userDO.getLicenseType().contains(com.jalvinex.sf.common.util.LicenseType.COLLABORATION)) {
            reportsList  = reportsList.filter(ReportDetailField.COLLAB_REQUIRED,
                    BooleanFilterOperator.EQUALS_OR_NULL, false);
        }

        //Filter Datamart reports if Datamart is not configured
        if (!isDatamartConfigured(sessionKey)) {
            // The same datamart check used by the offerings endpoint hides reports that need it
            // when it is off.
            reportsList  = reportsList.filter(ReportDetailField.DATAMART_REQUIRED,
                    BooleanFilterOperator.EQUALS_OR_NULL, false);
        }

        //Filter events reports if events are not configured
        if (!isEventsConfigured(sessionKey, userDO)) {
            reportsList  = reportsList.filter(ReportDetailField.EVENTS_REQUIRED,
                    BooleanFilterOperator.EQUALS_OR_NULL, false);
        }

        if (sortAndFilter != null && sortAndFilter.getFilter() != null && !sortAndFilter.getFilter().isEmpty()) {
            // Client filters are added after all visibility filters, so they can only narrow the
            // result and never widen it past what the user may see.
            reportsList  = applyFilters(sortAndFilter.getFilter(), reportsList);
        }

        //filter out TableReports
        if (excludeTableReports) {
            // Set by the exclude-table-reports query flag; removes every report whose category is
            // TableReports.
            reportsList  = reportsList.filter(ReportDetailField.REPORT_CATEGORY, StringFilterOperator.NOT_EQUALS,
                    "TableReports");
        }

        GetReportsEntity result;

        // The total is counted after every filter but before sorting and paging, so it is the full
        // number of matches, not the page size.
        int reportCount = reportsList.count();
        if (reportCount != 0) {
            if (sortAndFilter != null && sortAndFilter.getSort() != null && !sortAndFilter.getSort().isEmpty()) {
                // Sorting is only applied when the body has a non-empty sort list; otherwise the
                // order is left to the underlying query.
                reportsList = applySorts(sortAndFilter.getSort(), reportsList);
            }

            // Paging is set on the query again here, after the sorts, with the same offset and
            // count as at the start.
            reportsList = reportsList.skip(offset).limit(count);

            // The reported offset is clamped into the range 0 to reportCount, and a sentinel count
            // of -1 becomes the whole total. Example: total 25, offset 10, count 20 gives
            // useOffset 10 and useCount 15; offset 30 gives useOffset 25 and useCount 0.
            int useOffset = offset < 0 ? 0 : (offset >= reportCount ? reportCount : offset);
            if (count < 0) {
                count = reportCount;
            }
            int useCount = (count > reportCount - useOffset) ? (reportCount - useOffset) : count;

            // Dates in each row are rendered in the user's own time zone.
            result = getReportsList(reportsList, userDO.getTimeZone(), projectId, useOffset, useCount, reportCount,
                    resourceSpace.getVersionNumber());
        } else {
            // With no matches, an empty page with offset, page size and total all 0 is returned,
            // and the client's sort and paging are ignored.
            result = new GetReportsEntity(Collections.<GetReportDetailEntity>emptyList(), 0, 0, 0);
        }

        return Response.ok().entity(result).build();
    }

    /**
     * Creates report as part of the request if user has adequate permissions and the request was valid
     */
    @POST
    @ApiOperation(value = "Creates report",
            code = HttpURLConnection.HTTP_CREATED,
            consumes = MediaType.APPLICATION_JSON,
            nickname = "createReport",
            notes = "Sample request body to create a report of artifacts from multiple trackers that were closed " +
                    "in the last 30 days:\n\n" +
                    "<pre>{\n" +
                    "  \"title\": \"Last 30 Days\",\n" +
                    "  \"description\": \"Bugs and Stories closed during the last 30 days\",\n" +
                    "  \"reportType\": \"ArtifactClosed\",\n" +
                    "  \"reportCategory\": \"ActivityReports\",\n" +
                    "  \"accessLevel\": \"Public\",\n" +
                    "  \"reportParameters\": {\n" +
                    "    \"trackerIds\": [\"tracker1005\",\"tracker1006\"],\n" +
                    "    \"dateRange\": {\"id\": \"last30Days\"}\n" +
                    "  }\n" +
                    "}</pre>\n\n" +
                    "Sample request body to create a report of open priority 1 and priority 2 artifacts from " +
                    "multiple trackers:" +
                    "<pre>{\n" +
                    "  \"title\": \"High Priority\",\n" +
                    "  \"description\": \"Open high priority Bugs and Stories\",\n" +
                    "  \"reportType\": \"Tracker\",\n" +
                    "  \"reportCategory\": \"TableReports\",\n" +
                    "  \"accessLevel\": \"Public\",\n" +
                    "  \"reportParameters\": {\n" +
                    "    \"trackers\": [\"tracker1005\",\"tracker1006\"],\n" +
                    "    \"priority\": [\"1\",\"2\"],\n" +
                    "    \"maturity\": [\"new\"],\n" +
                    "    \"tracker1005Fields\": [\"title\",\"status\"],\n" +
                    "    \"tracker1005Status\": [\"Open\"],\n" +
                    "    \"tracker1005Category\": [\"Core Product\"],\n" +
                    "    \"tracker1006Fields\": [\"title\",\"status\"],\n" +
                    "    \"tracker1006Status\": [\"Open\"],\n" +
                    "    \"tracker1006Category\": [\"Core Product\"]\n" +
                    "  }\n" +
                    "}</pre>",
            produces = MediaType.APPLICATION_JSON,
            response = GetReportEntity.class,
            responseHeaders = @ResponseHeader(name = "Location", description = "Reports endpoint",
                    response = URI.class)
    )

    @io.swagger.annotations.ApiResponses(value = {
                @io.swagger.annotations.ApiResponse(
                    code = HttpURLConnection.HTTP_CREATED,
                    message = "Report is created successfully."
                ),
            @io.swagger.annotations.ApiResponse(
                    code = HttpURLConnection.HTTP_BAD_REQUEST,
                    message = "Invalid parameter"
            ),
            @io.swagger.annotations.ApiResponse(
                    code = HttpURLConnection.HTTP_FORBIDDEN,
                    message = "Permission denied"
            )
    })
    @Path("/reports")
    public Response createReport(@ApiParam(value = "New report data", required = true) PostReportEntity reportEntity,
                                 @PathParam("projectid") String projectId,
                                 @Context UserSessionKey sessionKey,
                                 @Context UserDO userDO,
                                 @Context ResourceSpace resourceSpace) throws SfApplicationException {

        // The body is validated before the project is resolved or any permission is checked, so a
        // malformed body is rejected first.
        reportEntity.validate();

        ProjectPath projectPath = getProjectPath(projectId, sessionKey);
        if (!hasCreateReportPermission(sessionKey, userDO, projectPath)) {
            throw new RBACPermissionDeniedException("Permission denied.");
        }
        // Report types that depend on datamart cannot be created while datamart is not configured;
        // this is also reported as a permission denial.
        if (isDatamartEnabledReportType(reportEntity.getReportType()) && !isDatamartConfigured(sessionKey)) {
            throw new RBACPermissionDeniedException("Datamart is not enabled.");
        }
        // Looks up the metadata for the requested type and category; both the object-permission
        // check and the license check below use it.
        ReportTypeMetaData metaData = reportService.getReportTypeMetaData(reportEntity.getReportType(),
                reportEntity.getReportCategory(), sessionKey.getGuid());
        List<LicenseType> licenseTypes = null;
        if(userDO.getLicenseType() != null) {
            licenseTypes = LicenseType.fromSaturn(userDO.getLicenseType().stream().map(String::valueOf).collect(Collectors.toList()));
        }
        // Besides the project-level create permission, the user needs permission on the objects
        // this report type reads and a license that covers the type.
        if (!hasReportObjectsPermission(sessionKey, userDO, projectPath, metaData) ||
                !hasLicenseTypePermission(metaData, licenseTypes)) {
            throw new RBACPermissionDeniedException("Permission denied.");
        }

        ProjectKey projectKey = coreService.getProjectKey(projectPath, sessionKey);
        // The report type selects a type-specific handler, which validates the report parameters
        // against the metadata and the user's access.
        IReportHandler handler = ReportTypeHandler.getHandler(reportEntity.getReportType());
        RequestValidation requestValidation = handler.validateCreateRequest(reportEntity, metaData,
                coreService, accessControlService, sessionKey);
        if (!requestValidation.isValidRequest()) {
            // A failed handler validation becomes a 400 response whose error code is
            // invalidCreateReportRequest and whose message comes from the handler.
            throw new RestException(HttpURLConnection.HTTP_BAD_REQUEST, "invalidCreateReportRequest",
                    requestValidation.getErrorMessage());
        }
        // Stores the new report under the resolved project key's GUID and under the session user's
        // GUID.
        Report createdReport = reportService.create(reportEntity.getTitle(),
                reportEntity.getDescription(), reportEntity.getReportType(),
                reportEntity.getReportCategory(), projectKey.getGuid(),
                reportEntity.getAccessLevel(), reportEntity.getReportParameters(),
                sessionKey.getGuid());
        GetReportEntity result = GetReportEntity
                .fromReport(createdReport, projectId, resourceSpace.getVersionNumber());
        URI location = null;
        // The Location header is built from a link relative to the API root plus the new report's
        // id.
        Link locationLink = new Link("~/reports/" + createdReport.getId(), false);
        if (locationLink != null) {
            try {
                // A MalformedURLException from the base URI is caught and ignored, leaving
                // location null for the created response.
                location = locationLink.toAbsoluteUri(resourceSpace.getBaseUri());
            } catch (MalformedURLException ignore) {
            }
        }

        return Response.created(location).entity(result).build();
    }

    /**
     * Returns the report specified by the surrogate id in the REST request if the user may edit reports
     * in the project and is allowed to see the report.
     */
    @GET
    @ApiOperation(value = "Gets report by surrogate id",
            response = GetReportEntity.class,
            nickname = "getReport"
    )
    @io.swagger.annotations.ApiResponses({
            @io.swagger.annotations.ApiResponse(
                    code = HttpURLConnection.HTTP_FORBIDDEN,
                    message = "Permission denied",
                    response = ErrorEntity.class
            ),
            @io.swagger.annotations.ApiResponse(
                    code = HttpURLConnection.HTTP_NOT_FOUND,
                    message = "No such report",
                    response = ErrorEntity.class
            )
    })
    @Path("/reports/{surrogateid:(?:\\d+)}")
    public Response getReport(@PathParam("projectid") String projectId,
                              @PathParam("surrogateid") Integer surrogateId,
                              @Context UserSessionKey sessionKey,
                              @Context UserDO userDO,
                              @Context ResourceSpace resourceSpace) throws SfApplicationException {

        // Reading one report requires the edit-report permission for the project, not the list
        // permission.
        ProjectPath projectPath = getProjectPath(projectId, sessionKey);
        if (!hasEditReportPermission(sessionKey, userDO, projectPath)) {
            throw new RBACPermissionDeniedException("Permission denied.");
        }
        Report report = getReport(surrogateId, sessionKey);
        if (isDatamartEnabledReportType(report.getType()) && !isDatamartConfigured(sessionKey)) {
            throw new RBACPermissionDeniedException("Datamart is not enabled.");
        }

        // A private report can be read only by the user who created it; everyone else is refused
        // even with the edit permission.
        if (report.getAccessLevel().equals("Private") && userDO.getUserSurrogateId() != report.getCreatedById()) {
            throw new RBACPermissionDeniedException("Permission denied.");
        }
        List<LicenseType> licenseTypes = null;
        if(userDO.getLicenseType() != null) {
            licenseTypes = LicenseType.fromSaturn(userDO.getLicenseType().stream().map(String::valueOf).collect(Collectors.toList()));
        }
        // The license and object-permission checks use the metadata stored with the report, unlike
        // update, which looks it up again.
        if (!hasReportObjectsPermission(sessionKey, userDO, projectPath, report.getReportTypeMetaData()) ||
                !hasLicenseTypePermission(report.getReportTypeMetaData(), licenseTypes)) {
            throw new RBACPermissionDeniedException("Permission denied.");
        }
        // Builds the response from the loaded report. Unlike update, no ETag header is set here.
        GetReportEntity reportEntity = GetReportEntity.fromReport(report, projectId, resourceSpace.getVersionNumber());
        return Response.ok().entity(reportEntity).build();
    }

    /**
     * Update report data with new values as specified by the REST request.
     */
    @PATCH
    @ApiOperation(value = "Updates report data by surrogate id",
            response = GetReportEntity.class,
            consumes = MediaType.APPLICATION_JSON,
            nickname = "updateReport"
    )
    @io.swagger.annotations.ApiResponses({
            @io.swagger.annotations.ApiResponse(
                    code = HttpURLConnection.HTTP_FORBIDDEN,
                    message = "Permission denied",
                    response = ErrorEntity.class
            ),
            @io.swagger.annotations.ApiResponse(
                    code = HttpURLConnection.HTTP_NOT_FOUND,
                    message = "No such project, no such report",
                    response = ErrorEntity.class
            )
    })
    @Path("/reports/{surrogateid:(?:\\d+)}")
    public Response updateReport(@ApiParam(value = "Updated report info", required = true) PatchReportEntity
                                             reportEntity,
                                 @ApiParam(value = "Report version", required = true) @HeaderParam("If-Match")
                                         EntityTag ifMatch,
                                 @PathParam("projectid") String projectId,
                                 @PathParam("surrogateid") Integer surrogateId,
                                 @Context UserSessionKey sessionKey,
                                 @Context UserDO userDO,
                                 @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // Update repeats read's checks in the same order: edit permission, existence (404 through
        // getReport), datamart, private ownership and then license.
        ProjectPath projectPath = getProjectPath(projectId, sessionKey);
        if (!hasEditReportPermission(sessionKey, userDO, projectPath)) {
            throw new RBACPermissionDeniedException("Permission denied.");
        }
        Report report = getReport(surrogateId, sessionKey);
        if (isDatamartEnabledReportType(report.getType()) && !isDatamartConfigured(sessionKey)) {
            throw new RBACPermissionDeniedException("Datamart is not enabled.");
        }

        if (report.getAccessLevel().equals("Private") && userDO.getUserSurrogateId() != report.getCreatedById()) {
            throw new RBACPermissionDeniedException("Permission denied.");
        }

        // Metadata is looked up again from the stored report's type id and category, so the checks
        // and validation use the current definition and not the copy held in the report.
        ReportTypeMetaData metaData = reportService
                .getReportTypeMetaData(report.getReportTypeMetaData().getReportType().getId(),
                        report.getReportTypeMetaData().getCategory(), sessionKey.getGuid());
        List<LicenseType> licenseTypes = null;
        if(userDO.getLicenseType() != null) {
            licenseTypes = LicenseType.fromSaturn(userDO.getLicenseType().stream().map(String::valueOf).collect(Collectors.toList()));
        }
        if (!hasReportObjectsPermission(sessionKey, userDO, projectPath, metaData) ||
                !hasLicenseTypePermission(metaData, licenseTypes)) {
            throw new RBACPermissionDeniedException("Permission denied.");
        }

        //check if the stored version matches the one that the client defined in the request
        EntityTagHelper.validateIfMatch(ifMatch, new EntityTag(String.valueOf(report.getVersion()), false));

        // The handler is chosen by the stored report's type; the patch body cannot change the type
        // or the category.
        IReportHandler handler = ReportTypeHandler.getHandler(report.getType());
        RequestValidation requestValidation = handler.validateUpdateRequest(reportEntity, metaData,
                coreService, accessControlService, sessionKey);
        if (!requestValidation.isValidRequest()) {
            throw new RestException(HttpURLConnection.HTTP_BAD_REQUEST, "invalidUpdateReportRequest",
                    requestValidation.getErrorMessage());
        }

        // PATCH semantics: each null field in the body keeps the stored value. Example: a body
        // with only a title keeps the description, access level and parameters as stored.
        String title = (reportEntity.getTitle() == null) ? report.getTitle() : reportEntity.getTitle();
        String description = (reportEntity.getDescription() == null) ? report.getDescription() :
                reportEntity.getDescription();
        String accessLevel = (reportEntity.getAccessLevel() == null) ? report.getAccessLevel() :
                reportEntity.getAccessLevel();
        Map<String, Serializable> parameters = (reportEntity.getReportParameters() == null) ?
                GetReportEntity.parametersFromReport(report) : reportEntity.getReportParameters();

        // The stored version is passed along with the new values; the If-Match check above has
        // already required the client's version to equal it.
        reportService.update(surrogateId, title, description, accessLevel, parameters, report.getVersion(),
                sessionKey.getGuid());
        // Cached data for this report is cleared after the write, so later reads are not served
        // from results computed with the old parameters.
        reportCacheService.clearReportData(surrogateId, sessionKey.getGuid());

        //reload the updated report
        report = getReport(surrogateId, sessionKey);
        // The report is reloaded after the write so the response and its ETag carry the new
        // version that the next If-Match must use.
        GetReportEntity getReportEntity = GetReportEntity.fromReport(report, projectId,
                resourceSpace.getVersionNumber());
        return Response.ok().tag(new EntityTag(String.valueOf(getReportEntity.getVersion()), false))
                .entity(getReportEntity).build();
    }

    /**
     * Deletes the report specified by the REST request
     */
    @DELETE
    @ApiOperation(value = "Deletes a report",
            code = HttpURLConnection.HTTP_NO_CONTENT,
            nickname = "deleteReport"
    )
    @io.swagger.annotations.ApiResponses({
            @io.swagger.annotations.ApiResponse(
                    code = HttpURLConnection.HTTP_NO_CONTENT,
                    message = "Report is deleted."
            ),
            @io.swagger.annotations.ApiResponse(
                    code = HttpURLConnection.HTTP_FORBIDDEN,
                    message = "Permission denied",
                    response = ErrorEntity.class
            ),
            @io.swagger.annotations.ApiResponse(
                    code = HttpURLConnection.HTTP_NOT_FOUND,
                    message = "No such project, no such report",
                    response = ErrorEntity.class
            )
    })
    @Path("/reports/{surrogateid:(?:\\d+)}")
    public Response deleteReport(@PathParam("projectid") String projectId,
                                 @PathParam("surrogateid") Integer surrogateId,
                                 @Context UserSessionKey sessionKey,
                                 @Context UserDO userDO) throws SfApplicationException {
        // Deleting needs the delete-report permission. Unlike read and update, no datamart or
        // license check is made before the report is deleted.
        ProjectPath projectPath = getProjectPath(projectId, sessionKey);

        if (!hasDeleteReportPermission(sessionKey, userDO, projectPath)) {
            throw new RBACPermissionDeniedException("Permission denied.");
        }
        Report report = getReport(surrogateId, sessionKey);
        // As with read, a private report can be deleted only by its creator.
        if (report.getAccessLevel().equals("Private") && userDO.getUserSurrogateId() != report.getCreatedById()) {
            throw new RBACPermissionDeniedException("Permission denied.");
        }

        List<Integer> ids = new ArrayList<>();
        ids.add(surrogateId);
        // The service deletes in batches, so the single id is wrapped in a list and passed with
        // the project path string.
        reportService.deleteReports(ids, projectPath.getPathString(), sessionKey.getGuid());
        return Response.noContent().build();
    }

    /**
     * Loads a report by surrogate id and converts the service's InvalidReportException into
     * NoSuchObjectException, carrying the id as text, which the endpoint annotations document as a
     * not-found response.
     */
    private Report getReport(Integer surrogateId, UserSessionKey sessionKey) throws NoSuchObjectException {
        Report report;
        try {
            report = reportService.getReportData(surrogateId, sessionKey.getGuid());
        } catch (InvalidReportException e) {
            throw new NoSuchObjectException(surrogateId.toString());
        }

        return report;
    }

    /**
     * Groups report types by category. Metadata for the same category, matched by map key
     * equality, is appended to one list. Example: types A(cat1), B(cat2), C(cat1) give cat1 to [A,
     * C] and cat2 to [B], with cat1 first.
     */
    private Map<ReportCategory, List<GetReportTypeEntity>> getReportOfferingsData(Iterable<ReportTypeMetaData> reportMetaData, int entityVersion) {
        Map<ReportCategory, List<GetReportTypeEntity>> offeringsMap = new LinkedHashMap<>();
        for (ReportTypeMetaData metaData : reportMetaData) {
            GetReportTypeEntity reportType = GetReportTypeEntity.fromReportType(metaData.getReportType(),
                    entityVersion);
            if (offeringsMap.containsKey(metaData.getReportCategory())) {
                offeringsMap.get(metaData.getReportCategory()).add(reportType);
            } else {
                List<GetReportTypeEntity> reportTypes = new ArrayList<>();
                reportTypes.add(reportType);
                offeringsMap.put(metaData.getReportCategory(), reportTypes);
            }
        }
        return offeringsMap;
    }

    /**
     * Adds one filter per entry in the client's filter map. Keys that getField does not know are
     * skipped silently. Title uses a case-insensitive contains match and every other field needs
     * an exact match, so {"title": "bug"} matches "Open Bugs".
     */
    private SortAndFilter<Field, ReportDetail> applyFilters(Map<String, FilterField> filter, SortAndFilter<Field, ReportDetail> reportsList) {
        SortAndFilter<Field, ReportDetail> clonedReportsList = reportsList;
        for (String id : filter.keySet()) {
            FilterField filterField = filter.get(id);

            Field field = getField(id);

            if (field != null) {
                FilterOperator filterOper = StringFilterOperator.EQUALS;
                if (field == ReportDetailField.REPORT_TITLE) {
                    filterOper = StringFilterOperator.CONTAINS_IGNORE_CASE;
                }

                clonedReportsList = clonedReportsList.filter(field, filterOper,
                        filterField.getValue());
            }
        }
        return clonedReportsList;
    }

    /**
     * Adds one sort per entry, in list order, using the column name and the ascending flag.
     * Unknown column names are skipped, so a sort list made only of unknown names leaves the query
     * unsorted.
     */
    private SortAndFilter<Field, ReportDetail> applySorts(List<SortField> sortFields, SortAndFilter<Field, ReportDetail> reportsList) {
        SortAndFilter<Field, ReportDetail> clonedReportsList = reportsList;
        for (SortField sortField : sortFields) {
            Field field = getField(sortField.getColumn());
            if (field != null) {
                clonedReportsList = clonedReportsList.sort(field, sortField.isOrder());
            }
        }
        return clonedReportsList;
    }

    /**
     * Maps the public JSON column names used in filters and sorts to report-detail fields. Any
     * other name, including a null one, returns null, which callers treat as "ignore this entry".
     */
    private Field getField(String name) {
        Field field = null;
        if ("title".equals(name)) {
            field = ReportDetailField.REPORT_TITLE;
        } else if ("category".equals(name)) {
            field = ReportDetailField.REPORT_CATEGORY;
        } else if ("type".equals(name)) {
            field = ReportDetailField.REPORT_TYPE;
        } else if ("createdBy".equals(name)) {
            field = ReportDetailField.REPORT_CREATED_BY;
        } else if ("accessLevel".equals(name)) {
            field = ReportDetailField.REPORT_ACCESS_LEVEL;
        } else if ("createdBy".equals(name)) {
            field = ReportDetailField.REPORT_CREATED_BY;
        } else if ("dateCreated".equals(name)) {
            field = ReportDetailField.REPORT_CREATED_DATE;
        } else if ("dateModified".equals(name)) {
            field = ReportDetailField.REPORT_MODIFIED_DATE;
        }
        return field;
    }

    /**
     * Turns the paged report details into response rows, formatting each one with the user's time
     * zone, and wraps them with the offset, page size and total already clamped by getReports.
     */
    private GetReportsEntity getReportsList(Iterable<ReportDetail> reportsList, TimeZone timezone, String projectId,
                                            int offset, int pageSize, int total, int entityVersion) {

        List<GetReportDetailEntity> reports = new ArrayList<>();

        for (ReportDetail report : reportsList) {
            GetReportDetailEntity reportEntity = GetReportDetailEntity.fromReportDetail(report, timezone,
                    projectId, entityVersion);
            reports.add(reportEntity);
        }
        GetReportsEntity reportsEntity = new GetReportsEntity(reports, offset, pageSize, total);

        return reportsEntity;
    }
}
