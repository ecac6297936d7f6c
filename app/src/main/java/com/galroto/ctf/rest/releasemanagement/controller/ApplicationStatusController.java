/*
 * Serves the REST endpoints for reading, listing, creating, updating and deleting application
 * statuses under /applications/statuses. Each handler passes the caller's session key to
 * RelMgmtApplicationService, turns the returned domain objects into REST entities, and maps
 * checked service exceptions to HTTP errors (404, 403, 400 or 409) after logging them at warn
 * level. The status's version number is used as its ETag. PATCH needs an If-Match header that
 * matches the stored version before it writes anything. Callers on API versions below 2 get
 * entities cut down with closeAsVersion.
 */
package com.galroto.ctf.rest.releasemanagement.controller;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.EnumEnvironmentErrorCodes;
import com.galroto.ctf.common.exceptions.InvalidApplicationException;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.application.domain.SimpleApplStatusDO;
import com.galroto.ctf.releasemanagement.service.RelMgmtApplicationService;
import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.galroto.ctf.rest.releasemanagement.entities.GetApplStatusesEntity;
import com.galroto.ctf.rest.releasemanagement.entities.GetApplicationStatusEntity;
import com.galroto.ctf.rest.releasemanagement.entities.PatchApplicationStatusEntity;
import com.galroto.ctf.rest.releasemanagement.entities.PostApplicationStatusEntity;
import com.galroto.rest.EntityTagHelper;
import com.galroto.rest.PATCH;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Rest controller for application status data
 */
@Api(value = "Application Status", consumes = MediaType.APPLICATION_JSON, produces = MediaType.APPLICATION_JSON)
@Path("/applications/statuses")
public class ApplicationStatusController extends AbstractController {
    /**
     * Injected by the container and used by every handler. Nothing here checks it for null, so the
     * handlers only work once injection has happened.
     */
    @Inject
    private RelMgmtApplicationService applicationService;

    /**
     * Shared by all handlers. Each catch block logs the service exception with its stack trace,
     * then throws a bare HTTP exception, so the detail goes to the log and not to the response.
     */
    private static final Logger smLogger = Logger.getLogger(ApplicationStatusController.class);

    /**
     * @param applicationId
     *            id of the application status
     * @return link to the given applications status
     */
    public static Link itemLink(String applicationId) {
        // Points to getItem by its name as a string, so renaming that method means changing this
        // literal as well.
        return Link.toMethod(ApplicationStatusController.class, "getItem", applicationId);
    }

    /**
     * Looks up one status, converts it, cuts it down for old API versions and tags the response
     * with its version.
     */
    @GET
    @Path("/{applStatId}")
    @ApiOperation(value = "Gets application status information", response = GetApplicationStatusEntity.class, nickname = "getApplicationStatus", responseHeaders = { @ResponseHeader(name = "ETag", description = "ApplicationStatus version", response = String.class) })
    @ApiResponses({ @ApiResponse(code = 200, message = "Returned application status details successfully."),
            @ApiResponse(code = 404, message = "Invalid applicationStatus id"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error") })
    public Response getItem(
            @ApiParam(value = "Application status id", required = true) @PathParam("applStatId") String applStatId,
            @Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace) {

        // Every catch below rethrows, so this is always assigned once the try block completes.
        SimpleApplStatusDO applStatus = null;

        try {
            // The service checks permission with the session key. A missing id becomes 404 and a
            // refused one becomes 403.
            applStatus = applicationService.getApplicationStatusData(applStatId, sessionKey);
        } catch (NoSuchObjectException e) {
            smLogger.warn(e.getMessage(), e);
            // The service's message is dropped here and the client gets a plain 404.
            throw new NotFoundException();
        } catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }

        // The entity is built before any version handling, so later API versions get every field.
        GetApplicationStatusEntity applStatusEntity = GetApplicationStatusEntity
                .fromApplicationStatusDomain(applStatus);

        // Close all latest fields, if the request is with lower version
        if (resourceSpace.getVersion().isBelow(2)) {
            // For example, a request at version 1 passes isBelow(2) and gets closeAsVersion(1). A
            // request at version 2 or later skips this and keeps the full entity.
            applStatusEntity = applStatusEntity.closeAsVersion(resourceSpace.getVersionNumber());
        }

        // Builds a weak ETag from the version number, so version 5 becomes W/"5". patchItem builds
        // the same weak tag to compare against If-Match.
        return Response.ok().entity(applStatusEntity)
                .tag(new EntityTag(String.valueOf(applStatusEntity.getVersion()), true)).build();
    }

    /**
     * This method get all application status for a project
     */
    @GET
    @ApiOperation(value = "Gets applicationStatus list for project.", notes = "The list includes applicationsStatus for project.", response = GetApplStatusesEntity.class, nickname = "getApplicationStatusForProject")
    @ApiResponses({ @ApiResponse(code = 200, message = "Returns the list of applicationStatus"),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 404, message = "Invalid project id"),
            @ApiResponse(code = 403, message = "Permission denied") })
    public UnpagedEntityCollection<GetApplicationStatusEntity> index(
            @ApiParam(value = "Project id", required = true) @QueryParam("projectId") String projectId,
            @Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace) {

        // A null or empty projectId is rejected as 400 before the service is called.
        if (StringUtil.isEmpty(projectId)) {
            throw new InvalidInputException("projectId", "Invalid parameter");
        }

        // Collects the converted entities in the same order as the service's list.
        List<GetApplicationStatusEntity> applStatusEntities = new ArrayList<GetApplicationStatusEntity>();

        List<SimpleApplStatusDO> applStatuses = null;

        try {
            // Several exceptions can come from the service here, and each one is mapped separately
            // below.
            applStatuses = applicationService.listAllApplicationStatuses(projectId, sessionKey);
        } catch (NoSuchObjectException e) {
            smLogger.warn(e.getMessage(), e);
            throw new NotFoundException();
        } catch (InvalidProjectException e) {
            smLogger.warn(e.getMessage(), e);
            // An unknown project and an unknown object both give 404, so the client cannot tell
            // them apart.
            throw new NotFoundException();
        } catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        } catch (InvalidApplicationException e) {
            // The exception's error message selects an EnumEnvironmentErrorCodes entry. That entry
            // supplies the parameter name and text for the 400 response.
            EnumEnvironmentErrorCodes errorCode = EnumEnvironmentErrorCodes.getInstance(e.getErrorMessage());
            smLogger.warn(e.getMessage(), e);
            throw new InvalidInputException(errorCode.getParamName(), errorCode.getErrorMess());
        }

        // Each status goes through the same conversion and version cut-down as getItem. An empty
        // list gives an empty collection.
        for (SimpleApplStatusDO applStatusDO : applStatuses) {
            GetApplicationStatusEntity applStatusEntity = GetApplicationStatusEntity
                    .fromApplicationStatusDomain(applStatusDO);

            // Close all latest fields, if the request is with lower version
            if (resourceSpace.getVersion().isBelow(2)) {
                applStatusEntity = applStatusEntity.closeAsVersion(resourceSpace.getVersionNumber());
            }
            applStatusEntities.add(applStatusEntity);
        }
        // Returned as one unpaged collection, so every status of the project comes back in a
        // single response.
        return new GetApplStatusesEntity(applStatusEntities);
    }

    /**
     * This method create APPLICATION status.
     * 
     * @throws MalformedURLException
     */
    @POST
    @Consumes("application/json+v1")
    @ApiOperation(value = "Creates ApplicationStatus", code = 201, response = GetApplicationStatusEntity.class, consumes = MediaType.APPLICATION_JSON, nickname = "createApplicationStatus", responseHeaders = { @ResponseHeader(name = "Location", description = "ApplicationStatus endpoint", response = URI.class) })
    @ApiResponses({ @ApiResponse(code = 201, message = "ApplicationStatus is created successfully."),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error") })
    public Response postItem(
            @ApiParam(value = "Application status data", required = true) PostApplicationStatusEntity postApplCompEntity,
            @Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace) throws MalformedURLException {

        // Runs the entity's own checks before anything is created.
        postApplCompEntity.validate();

        SimpleApplStatusDO applStat = null;

        try {
            // Title, description and project id all come from the request body. The service
            // returns the stored status, which includes its version.
            applStat = applicationService.createApplicationStatus(postApplCompEntity.getTitle(),
                    postApplCompEntity.getDescription(), postApplCompEntity.getProjectId(), sessionKey);
        } catch (InvalidApplicationException e) {
            EnumEnvironmentErrorCodes errorCode = EnumEnvironmentErrorCodes.getInstance(e.getErrorMessage());
            smLogger.warn(e.getMessage(), e);
            throw new InvalidInputException(errorCode.getParamName(), errorCode.getErrorMess());
        } catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }

        GetApplicationStatusEntity getApplStatus = GetApplicationStatusEntity.fromApplicationStatusDomain(applStat);

        // The Location header comes from resourceSpace for the new entity. The ETag here is strong
        // (second argument false), while getItem and patchItem send weak tags for the same version
        // number.
        return Response.created(resourceSpace.getUri(getApplStatus)).entity(getApplStatus)
                .tag(new EntityTag(String.valueOf(applStat.getVersion()), false)).build();
    }

    /**
     * This method update the application status data
     */
    @PATCH
    @Path("/{applStatId}")
    @Consumes("application/json+v1")
    @ApiOperation(value = "Updates applicationStatus data", responseHeaders = { @ResponseHeader(name = "ETag", description = "ApplicationStatus version", response = String.class) }, consumes = MediaType.APPLICATION_JSON, nickname = "updateApplicationStatus")
    @ApiResponses({ @ApiResponse(code = 204, message = "ApplicationStatus data updated successfully."),
            @ApiResponse(code = 400, message = "Invalid Parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid applicationStatus id"),
            @ApiResponse(code = 409, message = "Version Conflict"),
            @ApiResponse(code = 412, message = "Missing If-Match header") })
    public Response patchItem(
            @ApiParam(value = "Updated ApplicationStatus data", required = true) PatchApplicationStatusEntity applStatusEntity,
            @ApiParam(value = "ApplicationStatus version", required = true) @HeaderParam("If-Match") EntityTag ifMatch,
            @ApiParam(value = "ApplicationStatus id", required = true) @PathParam("applStatId") String applStatId,
            @Context UserSessionKey sessionKey) {

        // Filled by the first lookup and replaced after the update, so the ETag reflects the new
        // version.
        SimpleApplStatusDO applStatus = null;

        try {
            // Reads the current state first. Its version is needed for the If-Match check and for
            // the update call, and its project id is reused because the patch body carries none.
            applStatus = applicationService.getApplicationStatusData(applStatId, sessionKey);
        } catch (NoSuchObjectException e) {
            smLogger.warn(e.getMessage(), e);
            throw new NotFoundException();
        } catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }

        // Validate ETag
        EntityTagHelper.validateIfMatch(ifMatch, new EntityTag(String.valueOf(applStatus.getVersion()), true));

        // Body validation runs only after the existence, permission and If-Match checks. A missing
        // id or a stale tag is therefore reported before bad input.
        applStatusEntity.validate();

        try {
            // Passes the version read above, so a write by someone else between that read and this
            // call raises VersionMismatchException and gives 409.
            applicationService.setApplicationStatusData(applStatId, applStatusEntity.getTitle(),
                    applStatusEntity.getDescription(), applStatus.getProjectId(), applStatus.getVersion(), sessionKey);
            // Reads the status again because the version changes with the update and the response
            // tag must carry the new value.
            applStatus = applicationService.getApplicationStatusData(applStatId, sessionKey);
        } catch (InvalidApplicationException e) {
            EnumEnvironmentErrorCodes errorCode = EnumEnvironmentErrorCodes.getInstance(e.getErrorMessage());
            smLogger.warn(e.getMessage(), e);
            throw new InvalidInputException(errorCode.getParamName(), errorCode.getErrorMess());
        } catch (NoSuchObjectException e) {
            smLogger.warn(e.getMessage(), e);
            throw new NotFoundException();
        } catch (VersionMismatchException e) {
            smLogger.warn(e.getMessage(), e);
            // Version conflicts have no dedicated JAX-RS exception type, so a ClientErrorException
            // with CONFLICT produces the 409.
            throw new ClientErrorException(Response.Status.CONFLICT);
        } catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }
        // Returns 204 with no body, but with the new weak ETag so the client can send it as
        // If-Match on its next PATCH.
        return Response.noContent().tag(new EntityTag(String.valueOf(applStatus.getVersion()), true)).build();
    }

    /**
     * This method delete the application status.
     */
    @DELETE
    @Path("/{applStatId}")
    @ApiOperation(value = "Deletes the applicationstatus", code = 204, nickname = "deleteApplicationStatus")
    @ApiResponses({ @ApiResponse(code = 204, message = "ApplicationStatus is deleted."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 400, message = "Invalid Parameter"),
            @ApiResponse(code = 404, message = "Invalid applicationStatus id") })
    public Response deleteItem(
            @ApiParam(value = "Application status id", required = true) @PathParam("applStatId") String applStatId,
            @Context UserSessionKey sessionKey) {
        // Deletion takes no If-Match header. The service alone decides whether the status can be
        // removed, and it reports refusals as InvalidApplicationException, which becomes 400.
        try {
            applicationService.deleteApplicationStatus(applStatId, sessionKey);
        } catch (NoSuchObjectException e) {
            smLogger.warn(e.getMessage(), e);
            throw new NotFoundException();
        } catch (InvalidApplicationException e) {
            EnumEnvironmentErrorCodes errorCode = EnumEnvironmentErrorCodes.getInstance(e.getErrorMessage());
            smLogger.warn(e.getMessage(), e);
            throw new InvalidInputException(errorCode.getParamName(), errorCode.getErrorMess());
        } catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }

        // A successful delete returns 204 with neither body nor ETag.
        return Response.noContent().build();
    }

}
