/*
 * Exposes REST endpoints under /packages/attributes that read, create, update and delete a single
 * package attribute, each delegating to the injected ApplPackageService with the caller's session
 * key. Every handler turns service exceptions into HTTP errors the same way: a missing object
 * becomes 404, denied permission 403, a version mismatch 409, and an InvalidApplPackageException
 * an InvalidInputException built from the matching EnumEnvironmentErrorCodes entry. Reads and
 * writes carry the attribute's version as an entity tag. An update must read the attribute, check
 * If-Match, write, and read again, in that order.
 */
package com.galroto.ctf.rest.releasemanagement.controller;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.EnumEnvironmentErrorCodes;
import com.galroto.ctf.common.exceptions.InvalidApplPackageException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.application.domain.ApplPackageAttribute;
import com.galroto.ctf.releasemanagement.service.ApplPackageService;
import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.releasemanagement.entities.GetApplPackageAttributeEntity;
import com.galroto.ctf.rest.releasemanagement.entities.PatchApplPackageAttributeEntity;
import com.galroto.ctf.rest.releasemanagement.entities.PostApplPackageAttributeEntity;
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
 * This class is responsible for managing Application Package Attributes resource.
 * 
 * 
 */
@Api(value = "ApplicationPackageAttribute", consumes = "application/json", produces = "application/json")
@Path("/packages/attributes")
public class ApplPackageAttributeController extends AbstractController {
    
    /**
     * Supplied by the injection container; every handler here uses this one service for lookups
     * and changes.
     */
    @Inject
    private ApplPackageService packageService;
    
    /**
     * Shared by all handlers to log each service exception at warn level before it is rethrown as
     * an HTTP error.
     */
    private static final Logger smLogger =
            Logger.getLogger(ApplPackageAttributeController.class);

    /**
     * Builds a hypermedia link to the getItem handler for the given attribute id. The handler is
     * named by the plain string "getItem", which the compiler does not check, so the string must
     * change together with the method name.
     */
    public static Link itemLink(String applPackageAttrId) {
        return Link.toMethod(ApplPackageAttributeController.class, "getItem", applPackageAttrId);
    }

    @GET
    @ApiOperation(value = "Gets the attribute details for a Package Attribute "
            + "identifier", response = GetApplPackageAttributeEntity.class,
            nickname = "getAttributeDetails")
    @ApiResponses (value = {
            @ApiResponse (code = 200, message = "Returns the details of attribute"),
            @ApiResponse (code = 400, message = "Invalid parameter"),
            @ApiResponse (code = 403, message = "Permission denied"),
            @ApiResponse (code = 404, message = "Invalid package attribute id")
    })
    @Path("/{pkgAttrId}")
    public Response getItem(
            @ApiParam(value = "PackageAttributeId", required = true) @PathParam ("pkgAttrId")
            String pkgAttrId, @Context final UserSessionKey sessionKey,
            @Context final ResourceSpace resourceSpace) {
        ApplPackageAttribute pkgAttribute = null;
        try {
            // The session key lets the service decide access. NoSuchObjectException maps to 404
            // and PermissionDeniedException to 403, so the code below only runs with a loaded
            // attribute.
            pkgAttribute = packageService.getApplPackageAttributeData(pkgAttrId, sessionKey);
        } catch (NoSuchObjectException e) {
            smLogger.warn(e.getMessage(), e);
            throw new NotFoundException();
        } catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }
        GetApplPackageAttributeEntity packageAttrEntity =
                GetApplPackageAttributeEntity.fromApplPackageAttributeDomain(pkgAttribute);
        // Clients on resource-space version 1 get the entity narrowed by closeAsVersion to their
        // version number; clients on version 2 and above receive it unchanged.
        if (resourceSpace.getVersion().isBelow(2)) {
            packageAttrEntity = packageAttrEntity.closeAsVersion(resourceSpace.getVersionNumber());
        }
        // The version is sent as a weak tag, so a stored version 3 goes out as W/"3", which the
        // client can echo in If-Match on a later PATCH.
        return Response.ok().entity(packageAttrEntity)
                .tag(new EntityTag(String.valueOf(packageAttrEntity.getVersion()), true))
                .build();
    }

    @POST
    @ApiOperation(value = "Creates attribute for a package", code = 201,
            consumes = "application/json", nickname = "createAttribute",
            responseHeaders = {@ResponseHeader (name = "Location",
                    description = "Attribute endpoint", response = URI.class)})
    @ApiResponses (value = {
            @ApiResponse (code = 201, message = "Attribute created successfully"),
            @ApiResponse (code = 400, message = "Invalid parameter"),
            @ApiResponse (code = 403, message = "Permission denied"),
            @ApiResponse (code = 500, message = "System Error")
    })
    @Consumes("application/json+v1")
    public Response postItem(@ApiParam (value = "Package Attribute data", required = true)
            PostApplPackageAttributeEntity pkgAttrEntity, @Context final UserSessionKey sessionKey,
            @Context final ResourceSpace resourceSpace) throws MalformedURLException {
        // Validation runs before any service call, so a rejected body never reaches
        // createApplPackageAttribute.
        pkgAttrEntity.validate();
        ApplPackageAttribute pkgAttr = null;
        try {
            // The attribute type id, value and package id come from the validated body, and the
            // service returns the stored attribute.
            pkgAttr =
                    packageService.createApplPackageAttribute(pkgAttrEntity.getAttrTypeId(),
                            pkgAttrEntity.getAttrValue(), pkgAttrEntity.getPackageId(),
                            sessionKey);
        } catch (InvalidApplPackageException e) {
            // The exception's error message selects the error code entry, whose parameter name and
            // message become the client-facing input error.
            EnumEnvironmentErrorCodes errorCode =
                    EnumEnvironmentErrorCodes.getInstance(e.getErrorMessage());
            smLogger.warn(e.getMessage(), e);
            throw new InvalidInputException(errorCode.getParamName(), errorCode.getErrorMess());
        } catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }
        // The entity is built from the domain object the service returns, so its id and version
        // are the stored ones, not values from the request.
        GetApplPackageAttributeEntity getApplAttrEntity =
                GetApplPackageAttributeEntity.fromApplPackageAttributeDomain(pkgAttr);
        // resourceSpace.getUri derives the Location header from the new entity and may throw the
        // declared MalformedURLException. The tag here is created strong (second argument false),
        // whereas GET and PATCH send weak tags.
        return Response
                .created(resourceSpace.getUri(getApplAttrEntity))
                .entity(getApplAttrEntity)
                .tag(new EntityTag(String.valueOf(getApplAttrEntity.getVersion()), false))
                .build();
    }

    @PATCH
    @ApiOperation(value = "Updates the attribute details of the package",
            consumes = "application/json", nickname = "updateAttribute",
            responseHeaders = {@ResponseHeader (name = "ETag",
                    description = "Package version", response = String.class)})
    @ApiResponses (value = {
            @ApiResponse (code = 204, message = "Attribute updated successfully"),
            @ApiResponse (code = 400, message = "Invalid parameter"),
            @ApiResponse (code = 403, message = "Invalid Package Attribute Id"),
            @ApiResponse (code = 404, message = "Permission denied"),
            @ApiResponse (code = 419, message = "Conflict"),
            @ApiResponse (code = 419, message = "Missing If-Match header")
    })
    @Path("/{pkgAttrId}")
    @Consumes("application/json+v1")
    public Response patchItem(
            @ApiParam (value = "update package attribute", required = true) PatchApplPackageAttributeEntity packageEntity,
            @ApiParam(value = "Package Attribute version", required = true) @HeaderParam(
                    "If-Match") final EntityTag ifMatch,
            @ApiParam (value = "PackageAttribute id", required = true) @PathParam(
                    "pkgAttrId") final String pkgAttrId, @Context final UserSessionKey sessionKey) {
        ApplPackageAttribute pkgAttr = null;
        try {
            // The current attribute is read first so its version can be compared with the If-Match
            // header and then passed into the update.
            pkgAttr = packageService.getApplPackageAttributeData(pkgAttrId, sessionKey);
        } catch (NoSuchObjectException e) {
            smLogger.warn(e.getMessage(), e);
            throw new NotFoundException();
        } catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }
        // The write below runs only if this check returns without throwing. The expected tag is
        // weak and built from the version just read, for example W/"3" for version 3.
        EntityTagHelper.validateIfMatch(ifMatch,
                new EntityTag(String.valueOf(pkgAttr.getVersion()), true));
        try {
            // The version read before the check goes to the service, which reports a change made
            // in between as VersionMismatchException.
            packageService.setApplPackageAttributeData(pkgAttrId, packageEntity.getAttrValue(),
                    pkgAttr.getVersion(), sessionKey);
            // Without this second read, pkgAttr would still hold the pre-update object, and the
            // response tag would carry the old version.
            pkgAttr = packageService.getApplPackageAttributeData(pkgAttrId, sessionKey);
        } catch (InvalidApplPackageException e) {
            // Invalid values are reported the same way as in create, through the error code named
            // by the exception message.
            EnumEnvironmentErrorCodes errorCode =
                    EnumEnvironmentErrorCodes.getInstance(e.getErrorMessage());
            smLogger.warn(e.getMessage(), e);
            throw new InvalidInputException(errorCode.getParamName(), errorCode.getErrorMess());
        } catch (NoSuchObjectException e) {
            smLogger.warn(e.getMessage(), e);
            throw new NotFoundException();
        } catch (VersionMismatchException e) {
            smLogger.warn(e.getMessage(), e);
            // A version mismatch becomes 409 Conflict, telling the client to fetch the attribute
            // again and retry with the new tag.
            throw new ClientErrorException(Response.Status.CONFLICT);
        } catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }
        // The returned ETag is built from the version value read after the update call.
        return Response.noContent()
                .tag(new EntityTag(String.valueOf(pkgAttr.getVersion()), true)).build();

    }

    @DELETE
    @ApiOperation(value = "Deletes an ApplicationPackageAttrbute",
            code = 204, nickname = "deletePackageAttribute")
    @ApiResponses (value = { 
            @ApiResponse (code = 204, message = "Attribute is deleted."),
            @ApiResponse (code = 403, message = "Permission denied"),
            @ApiResponse (code = 400, message = "Invalid Parameter"),
            @ApiResponse (code = 404, message = "Invalid package attribute Id ")
    })
    @Path("/{pkgAttrId}")
    public Response deleteItem(
            @PathParam("pkgAttrId")
            String pkgAttrId, @Context UserSessionKey sessionKey) { 
        try {
            // Deletion takes no If-Match or version; only the service decides whether the id
            // exists and may be removed.
            packageService.deleteApplPackageAttribute(pkgAttrId, sessionKey);
        } catch (NoSuchObjectException e) {
            smLogger.warn(e.getMessage(), e);
            throw new NotFoundException();
        } catch (InvalidApplPackageException e) {
            // An InvalidApplPackageException here is mapped exactly as in create and update.
            EnumEnvironmentErrorCodes errorCode =
                    EnumEnvironmentErrorCodes.getInstance(e.getErrorMessage());
            smLogger.warn(e.getMessage(), e);
            throw new InvalidInputException(errorCode.getParamName(), errorCode.getErrorMess());
        } catch (PermissionDeniedException e) {
            smLogger.warn(e.getMessage(), e);
            throw new ForbiddenException();
        }
        // A successful delete returns 204 with no body and no ETag.
        return Response.noContent().build();
    }

}
