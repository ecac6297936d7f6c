/*
 * Serves create, read, update and delete of application attributes over HTTP at
 * /applications/attributes by delegating each request to the injected RelMgmtApplicationService
 * and turning its checked exceptions into JAX-RS client errors: 404 for a missing object, 403 for
 * a denied permission, 409 for a version clash, and 400 for invalid input. Reads and creates
 * convert the domain ApplicationAttribute into a GetApplicationAttributeEntity, and the response
 * carries the record's version as its ETag. Updates use optimistic locking: they read the stored
 * record, match the client's If-Match against its version, write with that version, then read
 * again to return the new tag.
 */
package com.galroto.ctf.rest.releasemanagement.controller;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.EnumEnvironmentErrorCodes;
import com.galroto.ctf.common.exceptions.InvalidApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.application.domain.ApplicationAttribute;
import com.galroto.ctf.releasemanagement.service.RelMgmtApplicationService;
import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.releasemanagement.entities.GetApplicationAttributeEntity;
import com.galroto.ctf.rest.releasemanagement.entities.PatchApplicationAttributeEntity;
import com.galroto.ctf.rest.releasemanagement.entities.PostApplicationAttributeEntity;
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

@Api(value = "Application Attribute", consumes = "application/json", produces = "application/json")
@Path("/applications/attributes")
public class ApplicationAttributeController extends AbstractController {

    /**
     * Injected by the container and shared by all four endpoints; every service call passes the
     * caller's session key so the service can decide permissions.
     */
    @Inject
    private RelMgmtApplicationService applicationService;

    /**
     * Each catch block that logs writes at warn level with the full exception before throwing the
     * HTTP error, so the cause is kept in the server log while the client gets only a status code.
     */
    private static final Logger smLogger = Logger.getLogger(ApplicationAttributeController.class);

    /**
     * Builds a hypermedia link to getItem for the given id; the target method is named by a
     * string, so renaming getItem means changing this literal too.
     */
    public static Link itemLink(String applattrId) {
        return Link.toMethod(ApplicationAttributeController.class, "getItem", applattrId);
    }

    /**
     * Returns one attribute as JSON with its version as a weak ETag; NoSuchObjectException and
     * PermissionDeniedException are the only service errors mapped here, and any other exception
     * propagates.
     */
    @GET
    @ApiOperation(
            value = "Gets applicationAttribute information",
            response = GetApplicationAttributeEntity.class,
            nickname = "getApplicationAttribute",
            responseHeaders = {
                    @ResponseHeader(
                            name = HttpHeaders.ETAG,
                            description = "ApplicationAttribute version",
                            response = String.class)
            })
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Returned applicationAttribute details successfully."),
            @ApiResponse(code = 404, message = "Invalid ApplicationAttribute id"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error") })
    @Path("/{applAttrId}")
    public Response getItem(@ApiParam(value = "Application attribute id", required = true)
    @PathParam("applAttrId") String applAttrId, @Context
    UserSessionKey sessionKey, @Context
    ResourceSpace resourceSpace) {
        ApplicationAttribute applAttribute;
        try {
            applAttribute = applicationService.getApplicationAttributeData(applAttrId, sessionKey);
        }
        catch (NoSuchObjectException e) {
            smLogger.warn(e.getMessage(), e);
            throw new NotFoundException();
        }
        catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }

        GetApplicationAttributeEntity applicationEntity =
                GetApplicationAttributeEntity.fromApplicationAttributeDomain(applAttribute);

        // Clients whose resource-space version is below 2 get the entity restricted through
        // closeAsVersion to their version number; version 2 and above receive the full entity.
        if (resourceSpace.getVersion().isBelow(2)) {
            applicationEntity = applicationEntity.closeAsVersion(resourceSpace.getVersionNumber());
        }

        // The tag is weak and holds the version as a decimal string, so version 7 gives W/"7";
        // patchItem builds its expected tag the same way, so clients should echo this value in
        // If-Match.
        return Response.ok()
                .entity(applicationEntity)
                .tag(new EntityTag(String.valueOf(applicationEntity.getVersion()), true)).build();
    }

    /**
     * Creates an attribute from a name, a value and the owning application id, and answers 201
     * with the created entity, a Location header and a version tag.
     */
    @POST
    @ApiOperation(
            value = "Creates Application attribute",
            code = 201,
            response = GetApplicationAttributeEntity.class,
            consumes = "application/json",
            nickname = "createApplicationAttribute",
            responseHeaders = {
                    @ResponseHeader(
                            name = HttpHeaders.LOCATION,
                            description = "Application attribute endpoint",
                            response = URI.class)
            })
    @ApiResponses(value = { @ApiResponse(code = 201, message = "ApplicationAttribute is created successfully."),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error") })
    @Consumes("application/json+v1")
    public Response postItem(@ApiParam(value = "Application Attribute data", required = true)
    PostApplicationAttributeEntity applAttrEntity, @Context
    UserSessionKey sessionKey, @Context
    ResourceSpace resourceSpace) throws MalformedURLException {

        // The body is checked before the service is called, so malformed input never reaches the
        // service.
        applAttrEntity.validate();
        ApplicationAttribute applAttr = null;
        try {
            applAttr =
                    applicationService.createApplicationAttribute(applAttrEntity.getName(), applAttrEntity.getValue(),
                            applAttrEntity.getApplicationId(), sessionKey);
        }
        catch (InvalidApplicationException e) {
            // The service's error message is looked up in EnumEnvironmentErrorCodes, which gives
            // the parameter name and message used in the 400 response.
            EnumEnvironmentErrorCodes errorCode = EnumEnvironmentErrorCodes.getInstance(e.getErrorMessage());
            throw new InvalidInputException(errorCode.getParamName(), errorCode.getErrorMess());
        }
        catch (PermissionDeniedException e) {
            throw new ForbiddenException();
        }
        catch (NoSuchObjectException e) {
            // Unlike the other endpoints, this method does not log the service exceptions it
            // converts.
            throw new NotFoundException();
        }

        GetApplicationAttributeEntity getApplAttrEntity =
                GetApplicationAttributeEntity.fromApplicationAttributeDomain(applAttr);
        // The Location URI comes from the resource space for the new entity, and building it may
        // throw the declared MalformedURLException; this tag is strong, whereas the get and patch
        // responses use weak tags.
        return Response.created(resourceSpace.getUri(getApplAttrEntity)).entity(getApplAttrEntity)
                .tag(new EntityTag(String.valueOf(getApplAttrEntity.getVersion()), false)).build();
    }

    /**
     * Partially updates an attribute's name and value under optimistic locking and answers 204
     * with the new version tag.
     */
    @PATCH
    @ApiOperation(
            value = "Updates application attribute data",
            responseHeaders = {
                    @ResponseHeader(
                            name = HttpHeaders.ETAG,
                            description = "Application attribute version",
                            response = String.class)
            },
            consumes = "application/json",
            nickname = "updateApplicationAttribute")
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "ApplicationAttribute data updated successfully."),
            @ApiResponse(code = 400, message = "Invalid Parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid application attribute id"),
            @ApiResponse(code = 409, message = "Version Conflict"),
            @ApiResponse(code = 412, message = "Missing If-Match header") })
    @Path("/{applAttrId}")
    @Consumes("application/json+v1")
    public Response patchItem(@ApiParam(value = "Updated Application attribute data", required = true)
    PatchApplicationAttributeEntity applicationEntity, @ApiParam(value = "Application attribute version", required = true)
    @HeaderParam(HttpHeaders.IF_MATCH) EntityTag ifMatch, @ApiParam(value = "Application attribute id", required = true)
    @PathParam("applAttrId") String applAttrId, @Context
    UserSessionKey sessionKey) {

        ApplicationAttribute applAttr = null;
        try {
            // This first read supplies the current version for the If-Match check and the write,
            // plus the owning application id; the id comes from the stored record, not the request
            // body, so a patch cannot move the attribute to another application.
            applAttr = applicationService.getApplicationAttributeData(applAttrId, sessionKey);
        }
        catch (NoSuchObjectException e) {
            smLogger.warn(e.getMessage(), e);
            throw new NotFoundException();
        }
        catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }
        {
            // The If-Match check runs before the body is validated and before any write, so a
            // stale tag is turned away without touching stored data.
            EntityTagHelper.validateIfMatch(ifMatch, new EntityTag(String.valueOf(applAttr.getVersion()), true));

            applicationEntity.validate();
            try {

                // The version read above is passed to the write, so a change made by someone else
                // between the read and this call surfaces as VersionMismatchException and becomes
                // 409.
                applicationService.setApplicationAttributeData(applAttrId, applicationEntity.getName(), applicationEntity
                        .getValue(), applAttr.getApplicationId(), applAttr.getVersion(), sessionKey);
                // The record is read again to get the version after the write; that version
                // becomes the ETag returned below.
                applAttr = applicationService.getApplicationAttributeData(applAttrId, sessionKey);

            }
            catch (InvalidApplicationException e) {
                EnumEnvironmentErrorCodes errorCode = EnumEnvironmentErrorCodes.getInstance(e.getErrorMessage());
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
        }
        // Sending back the fresh weak tag lets a client issue its next PATCH without first doing a
        // GET.
        return Response.noContent().tag(new EntityTag(String.valueOf(applAttr.getVersion()), true)).build();
    }

    /**
     * Deletes the attribute by id; no If-Match is required, and service errors map to 404, 400 or
     * 403.
     */
    @DELETE
    @ApiOperation(value = "Deletes applicationAttribute", code = 204)
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "ApplicationAttribute is deleted."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 400, message = "Invalid Parameter"),
            @ApiResponse(code = 404, message = "Invalid applicationAttribute id") })
    @Path("/{applAttrId}")
    public Response deleteItem(@PathParam("applAttrId") String applAttrId, @Context
    UserSessionKey sessionKey) {
        try {
            applicationService.deleteApplicationAttribute(applAttrId, sessionKey);
        }
        catch (NoSuchObjectException e) {
            smLogger.warn(e.getMessage(), e);
            throw new NotFoundException();
        }
        catch (InvalidApplicationException e) {
            // Uses the same error-code lookup as create and update, but this path also logs the
            // exception.
            EnumEnvironmentErrorCodes errorCode = EnumEnvironmentErrorCodes.getInstance(e.getErrorMessage());
            smLogger.warn(e.getMessage(), e);
            throw new InvalidInputException(errorCode.getParamName(), errorCode.getErrorMess());
        }
        catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }
        // A successful delete returns 204 with no entity and no tag.
        return Response.noContent().build();
    }
}
