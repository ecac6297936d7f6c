/*
 * Handles create, read, update and delete of application components at /applications/components,
 * acting as a thin HTTP layer over RelMgmtApplicationService. Each endpoint forwards the caller's
 * session key to the service and converts NoSuchObjectException, PermissionDeniedException,
 * InvalidApplicationException and VersionMismatchException into 404, 403, 400 and 409 responses.
 * Reads and creates build a GetApplicationComponentEntity from the domain object and tag the
 * response with its version. An update first reads the component, checks If-Match against its
 * version, writes with that version and reads again to report the new one. The post, patch and
 * delete endpoints declare OrchestrateException, which they pass through without mapping it to a
 * status.
 */
package com.galroto.ctf.rest.releasemanagement.controller;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.EnumEnvironmentErrorCodes;
import com.galroto.ctf.common.exceptions.InvalidApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.OrchestrateException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.application.domain.ApplicationComponent;
import com.galroto.ctf.releasemanagement.service.RelMgmtApplicationService;
import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.releasemanagement.entities.GetApplicationComponentEntity;
import com.galroto.ctf.rest.releasemanagement.entities.PatchApplicationComponentEntity;
import com.galroto.ctf.rest.releasemanagement.entities.PostApplicationComponentEntity;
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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

@Api(value = "Application Component", consumes = "application/json", produces = "application/json")
@Path("/applications/components")
public class ApplicationComponentController extends AbstractController {

    /**
     * Container-injected service used by every endpoint; the controller keeps no other state
     * between requests.
     */
    @Inject
    private RelMgmtApplicationService applicationService;

    /**
     * Shared static logger; every converted service exception is logged at warn level with its
     * stack trace before the HTTP error is thrown.
     */
    private static final Logger smLogger = Logger.getLogger(ApplicationComponentController.class);

    /**
     * Links to getItem by its method name as a string, so renaming getItem means changing this
     * literal too.
     */
    public static Link itemLink(String applcompid) {
        return Link.toMethod(ApplicationComponentController.class, "getItem", applcompid);
    }

    /**
     * Fetches a single component; a missing id gives 404, a denied read gives 403, and any other
     * exception propagates.
     */
    @GET
    @Path("/{applCompId}")
    @ApiOperation(
            value = "Gets ApplicationComponent information",
            response = GetApplicationComponentEntity.class,
            nickname = "getApplicationComponent",
            responseHeaders = {
                    @ResponseHeader(
                            name = HttpHeaders.ETAG,
                            description = "ApplicationComponent version",
                            response = String.class)
            })
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Returned applicationComponent details successfully."),
            @ApiResponse(code = 404, message = "Invalid ApplicationComponent id"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error") })
    public Response getItem(@ApiParam(value = "Application component data", required = true)
    @PathParam("applCompId") String applCompId, @Context
    UserSessionKey sessionKey, @Context
    ResourceSpace resourceSpace) {
        ApplicationComponent applComponent = null;

        try {
            applComponent = applicationService.getApplicationComponentData(applCompId, sessionKey);

        }
        catch (NoSuchObjectException e) {
            smLogger.warn(e.getMessage(), e);
            throw new NotFoundException();
        }
        catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }

        GetApplicationComponentEntity applicationEntity =
                GetApplicationComponentEntity.fromApplicationComponentDomain(applComponent);

        // Callers on a resource-space version below 2 get the entity reduced through
        // closeAsVersion to their version number, while version 2 and later see every field.
        if (resourceSpace.getVersion().isBelow(2)) {
            applicationEntity = applicationEntity.closeAsVersion(resourceSpace.getVersionNumber());
        }

        // The version becomes a weak ETag, for example version 3 gives W/"3", which matches the
        // tag patchItem expects in If-Match.
        return Response.ok().entity(applicationEntity)
                .tag(new EntityTag(String.valueOf(applicationEntity.getVersion()), true)).build();
    }

    /**
     * Creates a component from name, source, description and the owning application id, and
     * returns 201 with the new entity.
     */
    @POST
    @Consumes("application/json+v1")
    @ApiOperation(
            value = "Creates Application Component",
            code = 201,
            response = GetApplicationComponentEntity.class,
            consumes = "application/json",
            nickname = "createApplicationComponent",
            responseHeaders = {
                    @ResponseHeader(
                            name = HttpHeaders.LOCATION,
                            description = "ApplicationComponent endpoint",
                            response = URI.class)
            })
    @ApiResponses(value = { @ApiResponse(code = 201, message = "ApplicationComponent is created successfully."),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error") })
    public Response postItem(@ApiParam(value = "Application component data", required = true)
    PostApplicationComponentEntity postApplCompEntity, @Context
    UserSessionKey sessionKey, @Context
    ResourceSpace resourceSpace) throws OrchestrateException, MalformedURLException {

        // Validation runs first, so a request that fails it makes no service call.
        postApplCompEntity.validate();

        ApplicationComponent applComp = null;

        try {
            applComp =
                    applicationService.createApplicationComponent(postApplCompEntity.getName(), postApplCompEntity
                            .getSource(), postApplCompEntity.getDescription(), postApplCompEntity.getApplicationId(),
                            sessionKey);

        }
        catch (InvalidApplicationException e) {
            // The exception's message selects an EnumEnvironmentErrorCodes entry whose parameter
            // name and text form the 400 response body.
            EnumEnvironmentErrorCodes errorCode = EnumEnvironmentErrorCodes.getInstance(e.getErrorMessage());
            smLogger.warn(e.getMessage(), e);
            throw new InvalidInputException(errorCode.getParamName(), errorCode.getErrorMess());
        }
        catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }
        catch (NoSuchObjectException e) {
            smLogger.warn(e.getMessage(), e);
            throw new NotFoundException();
        }

        GetApplicationComponentEntity getApplicationComp =
                GetApplicationComponentEntity.fromApplicationComponentDomain(applComp);

        // The Location header is the resource-space URI of the new component, and building it can
        // throw the declared MalformedURLException; the tag here is strong, whereas get and patch
        // use weak tags.
        return Response.created(resourceSpace.getUri(getApplicationComp)).entity(getApplicationComp)
                .tag(new EntityTag(String.valueOf(getApplicationComp.getVersion()), false)).build();
    }

    /**
     * Updates name, source and description under optimistic locking, requiring an If-Match header
     * with the current version.
     */
    @PATCH
    @Path("/{applCompId}")
    @Consumes("application/json+v1")
    @ApiOperation(
            value = "Updates application component data",
            responseHeaders = {
                    @ResponseHeader(
                            name = HttpHeaders.ETAG,
                            description = "Application component version",
                            response = String.class)
            },
            consumes = "application/json",
            nickname = "updateApplicationComponent")
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "ApplicationComponent data updated successfully."),
            @ApiResponse(code = 400, message = "Invalid Parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid application component id"),
            @ApiResponse(code = 409, message = "Version Conflict"),
            @ApiResponse(code = 412, message = "Missing If-Match header") })
    public Response patchItem(@ApiParam(value = "Updated application component data", required = true)
    PatchApplicationComponentEntity applicationEntity, @ApiParam(value = "ApplicationComponent Version", required = true)
    @HeaderParam(HttpHeaders.IF_MATCH) EntityTag ifMatch, @PathParam("applCompId") String applCompId, @Context
    UserSessionKey sessionKey) throws OrchestrateException {

        ApplicationComponent applComponent = null;
        try {
            // This read provides the version to compare and write with, and the owning application
            // id; the id is always taken from the stored component, not from the request.
            applComponent = applicationService.getApplicationComponentData(applCompId, sessionKey);

        }
        catch (NoSuchObjectException e) {
            smLogger.warn(e.getMessage(), e);
            throw new NotFoundException();
        }
        catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }

        // The precondition is checked before the body is validated, so a stale tag stops the
        // request before any write.
        EntityTagHelper.validateIfMatch(ifMatch, new EntityTag(String.valueOf(applComponent.getVersion()), true));

        applicationEntity.validate();

        try {
            // Passing the version read earlier makes the service reject the write with
            // VersionMismatchException (409) if another update landed in between.
            applicationService.setApplicationComponentData(applCompId, applicationEntity.getName(), applicationEntity
                    .getSource(), applicationEntity.getDescription(), applComponent.getApplicationId(), applComponent
                    .getVersion(), sessionKey);
            // The component is read again because the ETag returned below must carry the version
            // after the write.
            applComponent = applicationService.getApplicationComponentData(applCompId, sessionKey);
        }
        catch (InvalidApplicationException e) {
            EnumEnvironmentErrorCodes errorCode = EnumEnvironmentErrorCodes.getInstance(e.getErrorMessage());
            smLogger.warn(e.getMessage(), e);
            throw new InvalidInputException(errorCode.getParamName(), errorCode.getErrorMess());
        }
        catch (NoSuchObjectException e) {
            smLogger.warn(e.getMessage(), e);
            throw new NotFoundException();
        }

        catch (VersionMismatchException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ClientErrorException(Response.Status.CONFLICT);
        }
        catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }

        // Returns 204 with the refreshed weak tag, so the client can chain a further PATCH without
        // another GET.
        return Response.noContent().tag(new EntityTag(String.valueOf(applComponent.getVersion()), true)).build();
    }

    /**
     * Removes a component by id with no version check; an unknown id gives 404, a service-reported
     * invalid state gives 400, and a denied delete gives 403.
     */
    @DELETE
    @Path("/{applCompId}")
    @ApiOperation(value = "Deletes ApplicationComponent", code = 204, nickname = "deleteApplicationComponent")
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "ApplicationComponent is deleted."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 400, message = "Invalid Parameter"),
            @ApiResponse(code = 404, message = "Invalid ApplicaitonComponent id") })
    public Response deleteItem(@ApiParam(value = "ApplicationComponent id", required = true)
    @PathParam("applCompId") String applCompId, @Context
    UserSessionKey sessionKey) throws OrchestrateException {
        try {
            applicationService.deleteApplicationComponent(applCompId, sessionKey);
        }
        catch (NoSuchObjectException e) {
            smLogger.warn(e.getMessage(), e);
            throw new NotFoundException();
        }

        catch (InvalidApplicationException e) {
            // Same error-code mapping as create and update: the service message picks the
            // parameter name and the text for the 400 response.
            EnumEnvironmentErrorCodes errorCode = EnumEnvironmentErrorCodes.getInstance(e.getErrorMessage());
            smLogger.warn(e.getMessage(), e);
            throw new InvalidInputException(errorCode.getParamName(), errorCode.getErrorMess());
        }
        catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }

        // A successful delete answers 204 with no body and no ETag.
        return Response.noContent().build();
    }
}
