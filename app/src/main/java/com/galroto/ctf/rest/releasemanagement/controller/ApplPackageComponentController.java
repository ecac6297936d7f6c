/*
 * Serves REST endpoints under /packages/components that read, create, update and delete one
 * package component through the injected ApplPackageService, passing the caller's session key on
 * every call. Each handler maps service failures the same way: NoSuchObjectException to 404,
 * PermissionDeniedException to 403, VersionMismatchException to 409, and
 * InvalidApplPackageException to an InvalidInputException described by the matching
 * EnumEnvironmentErrorCodes entry. The component's version doubles as its entity tag. An update
 * must read the component, check If-Match against that version, validate the body, write, and read
 * again for the new tag.
 */
package com.galroto.ctf.rest.releasemanagement.controller;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.EnumEnvironmentErrorCodes;
import com.galroto.ctf.common.exceptions.InvalidApplPackageException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.application.domain.ApplPackageComponent;
import com.galroto.ctf.releasemanagement.service.ApplPackageService;
import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.releasemanagement.entities.GetApplPackageComponentEntity;
import com.galroto.ctf.rest.releasemanagement.entities.PatchApplPackageComponentEntity;
import com.galroto.ctf.rest.releasemanagement.entities.PostApplPackageComponentEntity;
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
import javax.ws.rs.core.Response;

/**
 * This class is responsible for managing Application Package Components resource.
 * 
 * 
 */
@Api(value = "ApplicationPackageComponent", consumes = "application/json",
        produces = "application/json")
@Path("/packages/components")
public class ApplPackageComponentController extends AbstractController {

    /**
     * Injected by the container and shared by every handler of this controller.
     */
    @Inject
    private ApplPackageService packageService;

    /**
     * Used only to log service exceptions at warn level just before they become HTTP errors.
     */
    private static final Logger smLogger =
            Logger.getLogger(ApplPackageComponentController.class);

    /**
     * Returns a hypermedia link to getItem for the given component id. Because "getItem" is a
     * plain string, renaming the handler requires updating it here too.
     */
    public static Link itemLink(String pckgcompId) {
        return Link
                .toMethod(ApplPackageComponentController.class, "getItem", pckgcompId);
    }

    @GET
    @ApiOperation(value = "Gets the component details for a Package identifier",
            response = GetApplPackageComponentEntity.class, nickname = "getPackageComponentDetails")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Returns the details of component"),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid package component id") })
    @Path("/{pkgCompId}")
    public Response getItem(
            @ApiParam(
                    value = "PackageComponent id", required = true)
            @PathParam("pkgCompId")
            final String pkgCompId, @Context final UserSessionKey sessionKey,
            @Context final ResourceSpace resourceSpace) {

        ApplPackageComponent pkgComponent = null;
        try {
            // Loads the component under the caller's session. A missing id yields 404 and denied
            // access 403, so the code below always has a component.
            pkgComponent = packageService.getApplPackageComponentData(pkgCompId, sessionKey);
        } catch (NoSuchObjectException e) {
            smLogger.warn(e.getMessage(), e);
            throw new NotFoundException();
        } catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }
        GetApplPackageComponentEntity packageEntity =
                GetApplPackageComponentEntity.fromApplPackageComponentDomain(pkgComponent);
        // Callers on resource-space version 1 get the entity reduced by closeAsVersion to their
        // version number; callers on version 2 or later see the full entity.
        if (resourceSpace.getVersion().isBelow(2)) {
            packageEntity = packageEntity.closeAsVersion(resourceSpace.getVersionNumber());
        }
        // The version goes out as a weak tag, so a component at version 5 is sent as W/"5".
        return Response.ok().entity(packageEntity)
                .tag(new EntityTag(String.valueOf(packageEntity.getVersion()), true)).build();
    }

    @POST
    @ApiOperation(value = "Creates component for a package", code = 201,
            consumes = "application/json", nickname = "createComponent",
            responseHeaders = { @ResponseHeader(name = "Location",
                    description = "Component endpoint", response = URI.class) })
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Component created successfully"),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error") })
    @Consumes("application/json+v1")
    public Response postItem(
            @ApiParam(
                    value = "PackageComponent data", required = true)
            PostApplPackageComponentEntity postApplCompEntity,
            @Context final UserSessionKey sessionKey, @Context final ResourceSpace resourceSpace)
            throws MalformedURLException {

        // Rejected input stops here, before createApplPackageComponent is ever called.
        postApplCompEntity.validate();
        ApplPackageComponent applComp = null;
        try {
            // The component id, package data and package id from the body are passed in that
            // order, and the service returns the stored component.
            applComp =
                    packageService.createApplPackageComponent(postApplCompEntity.getApplCompId(),
                            postApplCompEntity.getPackageData(),
                            postApplCompEntity.getPackageId(), sessionKey);
        } catch (InvalidApplPackageException e) {
            // The exception text picks the error code entry, whose parameter name and message form
            // the client's input error.
            EnumEnvironmentErrorCodes errorCode =
                    EnumEnvironmentErrorCodes.getInstance(e.getErrorMessage());
            smLogger.warn(e.getMessage(), e);
            throw new InvalidInputException(errorCode.getParamName(), errorCode.getErrorMess());
        } catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }
        // Built from the returned domain object, so the response shows the stored id and version
        // rather than anything echoed from the request.
        GetApplPackageComponentEntity getApplPackageComp =
                GetApplPackageComponentEntity.fromApplPackageComponentDomain(applComp);
        // The Location header comes from resourceSpace.getUri for the new entity, which may throw
        // the declared MalformedURLException. The tag here is strong, while GET and PATCH use weak
        // tags.
        return Response.created(resourceSpace.getUri(getApplPackageComp)).entity(getApplPackageComp)
                .tag(new EntityTag(String.valueOf(getApplPackageComp.getVersion()), false))
                .build();
    }

    @PATCH
    @ApiOperation(value = "Updates the component details of the package",
            consumes = "application/json", nickname = "updateComponent",
            responseHeaders = { @ResponseHeader(name = "ETag", description = "Package version",
                    response = String.class) })
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Component updated successfully"),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Invalid Package Component Id"),
            @ApiResponse(code = 404, message = "Permission denied"),
            @ApiResponse(code = 419, message = "Conflict"),
            @ApiResponse(code = 419, message = "Missing If-Match header") })
    @Path("/{pkgCompId}")
    @Consumes("application/json+v1")
    public Response patchItem(
            @ApiParam(
                    value = "Update PackageComponent", required = true)
            PatchApplPackageComponentEntity packageEntity,
            @ApiParam(
                    value = "PackageComponent Version", required = true)
            @HeaderParam("If-Match")
            final EntityTag ifMatch,
            @ApiParam(
                    value = "PackageComponent id", required = true)
            @PathParam("pkgCompId")
            final String pkgCompId, @Context final UserSessionKey sessionKey) {
        ApplPackageComponent pkgComponent = null;
        try {
            // The component is read first so its current version can be checked against If-Match
            // and handed to the update.
            pkgComponent = packageService.getApplPackageComponentData(pkgCompId, sessionKey);
        } catch (NoSuchObjectException e) {
            smLogger.warn(e.getMessage(), e);
            throw new NotFoundException();
        } catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }
        // Nothing is written unless this check returns normally. The expected tag is weak and
        // built from the version just read, for example W/"5" for version 5.
        EntityTagHelper.validateIfMatch(ifMatch,
                new EntityTag(String.valueOf(pkgComponent.getVersion()), true));
        // This runs after the version check, so if that check throws, the body is never validated.
        packageEntity.validate();
        try {
            // Unlike the attribute controller, the data comes before the id here. The version read
            // earlier lets the service detect a change made since, which surfaces as
            // VersionMismatchException.
            packageService.setApplPackageComponentData(packageEntity.getPackageData(), pkgCompId,
                    pkgComponent.getVersion(), sessionKey);
            // Without this re-read, pkgComponent would still hold the pre-update object, and the
            // response tag would carry the old version.
            pkgComponent = packageService.getApplPackageComponentData(pkgCompId, sessionKey);
        } catch (InvalidApplPackageException e) {
            // Invalid package data is reported the same way as in create, through the error code
            // named by the exception message.
            EnumEnvironmentErrorCodes errorCode =
                    EnumEnvironmentErrorCodes.getInstance(e.getErrorMessage());
            smLogger.warn(e.getMessage(), e);
            throw new InvalidInputException(errorCode.getParamName(), errorCode.getErrorMess());
        } catch (NoSuchObjectException e) {
            smLogger.warn(e.getMessage(), e);
            throw new NotFoundException();
        } catch (VersionMismatchException e) {
            smLogger.warn(e.getMessage(), e);
            // A version mismatch becomes 409 Conflict, telling the client to reload the component
            // and retry with its new tag.
            throw new ClientErrorException(Response.Status.CONFLICT);
        } catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }
        // The response ETag is built from the version value read after the update.
        return Response
                .noContent()
                .tag(new EntityTag(String.valueOf(pkgComponent.getVersion()),
                        true)).build();
    }

    @DELETE
    @ApiOperation(value = "Deletes a PackageComponent", code = 204,
            nickname = "deletePackageComponent")
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Compoenent is deleted."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 400, message = "Invalid Parameter"),
            @ApiResponse(code = 404, message = "Invalid package component Id ") })
    @Path("/{pkgCompId}")
    public Response deleteItem(
            @PathParam("pkgCompId")
            String pkgCompId, @Context UserSessionKey sessionKey) {

        try {
            // No version or If-Match is needed to delete; the service alone decides whether the id
            // exists and may be removed.
            packageService.deleteApplPackageComponent(pkgCompId, sessionKey);
        } catch (NoSuchObjectException e) {
            smLogger.warn(e.getMessage(), e);
            throw new NotFoundException();
        } catch (InvalidApplPackageException e) {
            // Mapped exactly as in create and update, via the error code entry the exception
            // message selects.
            EnumEnvironmentErrorCodes errorCode =
                    EnumEnvironmentErrorCodes.getInstance(e.getErrorMessage());
            smLogger.warn(e.getMessage(), e);
            throw new InvalidInputException(errorCode.getParamName(), errorCode.getErrorMess());
        } catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }
        // Success is a 204 with neither body nor ETag.
        return Response.noContent().build();
    }

}
