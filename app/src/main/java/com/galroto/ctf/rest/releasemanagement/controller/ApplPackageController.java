/*
 * Serves the /packages REST resource: it lists, reads, creates, updates, deletes, locks, unlocks
 * and changes the status of application packages, and ApplPackageService does all reading and
 * writing under the caller's session key. Handlers turn the service's checked exceptions into HTTP
 * errors: NoSuchObjectException or InvalidProjectException becomes 404, PermissionDeniedException
 * becomes 403, VersionMismatchException becomes 409, and InvalidApplPackageException becomes 400
 * through an error-code lookup keyed by the exception message. Endpoints that change an existing
 * package first read it, then check If-Match against the version they read, then apply the change
 * and write it back. They answer with the read version plus one as a weak ETag, which a client
 * sends back as If-Match on its next change.
 */
package com.galroto.ctf.rest.releasemanagement.controller;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.EnumEnvironmentErrorCodes;
import com.galroto.ctf.common.exceptions.InvalidApplPackageException;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.application.domain.SimpleApplPackageDO;
import com.galroto.ctf.releasemanagement.service.ApplPackageService;
import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.galroto.ctf.rest.releasemanagement.entities.GetApplPackageEntity;
import com.galroto.ctf.rest.releasemanagement.entities.GetDetailedApplPackageEntity;
import com.galroto.ctf.rest.releasemanagement.entities.GetDetailedApplPackagesEntity;
import com.galroto.ctf.rest.releasemanagement.entities.PatchApplPackageEntity;
import com.galroto.ctf.rest.releasemanagement.entities.PostApplPackageEntity;
import com.galroto.rest.EntityTagHelper;
import com.galroto.rest.PATCH;
import com.jalvinex.sf.server.services.application.ApplPackageDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.net.MalformedURLException;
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
import javax.ws.rs.core.Response;

/**
 * Controller for package management
 *
 */
@Api(value = "ApplicationPackage", consumes = "application/json", produces = "application/json")
@Path("/packages")
public class ApplPackageController extends AbstractController {

    /**
     * The one collaborator for all package data; apart from the static logger, the controller
     * keeps no other state between requests.
     */
    @Inject
    private ApplPackageService packageService;

    /**
     * Creates a link to the resource itself.
     *
     * @param pkgId Package ID
     * @return link
     */
    public static Link itemLink(String pkgId) {
        // The method name string must stay in step with getItem below, since the link is built
        // from that name with pkgId as the path value.
        return Link.toMethod(ApplPackageController.class, "getItem", pkgId);
    }

    /**
     * Fetches all packages for an application.
     * @param applicationId Application Id
     * @param sessionKey User Session Key
     * @param resourceSpace Resource space URL.
     * @return entity
     */

    @GET
    @ApiOperation(value = "Gets the package details for the application",
            response = GetDetailedApplPackageEntity.class,
            nickname = "getApplicationPackageEntites")
    @ApiResponses({@ApiResponse(code = 200, message = "Returns the details of the package"),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid application id")})
    public UnpagedEntityCollection<GetDetailedApplPackageEntity> index(
            @QueryParam("applicationId") String applicationId,
            @Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace) {
        // An empty applicationId is turned away as a 400 on the applicationId field, before any
        // service call.
        if (StringUtil.isEmpty(applicationId)) {
            throw new com.galroto.ctf.rest.exceptions.InvalidInputException
                    ("applicationId","Invalid parameter");
        }
        // Collects one entity per package in the order the service returns them.
        List<GetDetailedApplPackageEntity> packageEntities = new ArrayList<GetDetailedApplPackageEntity>();
        List<SimpleApplPackageDO> packages = null;
        try {
            // Gets every package of the given application with the caller's session key;
            // InvalidProjectException from this call means the application id did not resolve.
            packages = packageService.getAllApplPackageDetailsForApplicationId(applicationId, sessionKey);
        } catch (InvalidApplPackageException ioe) {
            // The exception message serves as the key to an error code, and that code supplies
            // both the parameter name and the text of the 400 response.
            EnumEnvironmentErrorCodes errorCode = EnumEnvironmentErrorCodes.getInstance(ioe.getMessage());
            smLogger.warn(ioe.getMessage(), ioe);
            throw new com.galroto.ctf.rest.exceptions.InvalidInputException(errorCode.getParamName(),
                    errorCode.getErrorMess());
        } catch (InvalidProjectException ipe) {
            smLogger.warn(ipe.getMessage(), ipe);
            // An unknown application becomes 404, which matches the documented 404 "Invalid
            // application id".
            throw new NotFoundException();
        } catch (PermissionDeniedException pe) {
            smLogger.warn(pe.getMessage(), pe);
            throw new ForbiddenException();
        }
        // An empty list from the service yields an empty collection, not an error.
        for (SimpleApplPackageDO packageDO : packages) {
            GetDetailedApplPackageEntity packageEntity = GetDetailedApplPackageEntity.fromApplPackageDomain(packageDO);
            // Clients on a resource-space version below 2 get each entity reduced to what their
            // version knows; for example, version 1 passes isBelow(2) and gets closeAsVersion(1),
            // while version 2 and later get the full entity.
            if (resourceSpace.getVersion().isBelow(2)) {
                packageEntity = packageEntity.closeAsVersion(resourceSpace.getVersionNumber());
            }
            packageEntities.add(packageEntity);
        }
        // The whole list goes back in one unpaged collection, so the response size grows with the
        // number of packages.
        return new GetDetailedApplPackagesEntity(packageEntities);
    }

    /**
     * Updates the details of the package.
     * @param packageEntity Endpoint data
     * @param ifMatch Version.
     * @param packageId Package Id.
     * @param sessionKey User Session key
     * @return response
     */
    @PATCH
    @ApiOperation(value = "Updates the package details of the application",
            consumes = "application/json",
            nickname = "updatePackageDetails",
            responseHeaders = @ResponseHeader(name = "ETag", description = "Package version", response = String .class))
    @ApiResponses({@ApiResponse(code = 204, message = "Package Details updated successfully"),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Invalid Package Id"),
            @ApiResponse(code = 404, message = "Permission denied"),
            @ApiResponse(code = 419, message = "Conflict"),
            @ApiResponse(code = 419, message = "Missing If-Match header")})
    @Path("/{pkgId}")
    @Consumes("application/json+v1")
    @SuppressWarnings("PMD.CyclomaticComplexity")
    public Response patchItem(
            @ApiParam(value = "update Package", required = true) final PatchApplPackageEntity packageEntity,
            @ApiParam(value = "Package Version", required = true) @HeaderParam("If-Match") EntityTag ifMatch,
            @ApiParam(value = "Package id", required = true) @PathParam("pkgId") String packageId,
            @Context UserSessionKey sessionKey) {
        // Reads the stored package first, both to learn its current version for the If-Match check
        // and to give the update a base object carrying the fields the body does not touch.
        ApplPackageDO packageDO = null;
            try {
                packageDO = packageService.getApplPackageData(packageId, sessionKey);
            } catch (NoSuchObjectException noe) {
                smLogger.warn(noe.getMessage(), noe);
                throw new NotFoundException();
            } catch (PermissionDeniedException pe) {
                smLogger.warn(pe.getMessage(), pe);
                throw new ForbiddenException();
            }
        // The stored version becomes a weak tag to compare against If-Match; for example, version
        // 7 gives W/"7". The check runs before validation and before any setter, so a version
        // mismatch is dealt with before the body is even looked at.
        EntityTagHelper.validateIfMatch(ifMatch, new EntityTag(String.valueOf(packageDO.getVersion()), true));
        // The body is validated only after the version check, so a stale tag is reported ahead of
        // body errors.
        packageEntity.validate();
        try {
            // All five setters run whether or not the body carried a value, so whatever the body
            // holds for a field, null included, is passed to the domain object.
            packageDO.setTitle(packageEntity.getTitle());
            packageDO.setEnvironmentId(packageEntity.getEnvironmentId());
            packageDO.setReleaseFolderId(packageEntity.getReleaseFolderId());
            packageDO.setDescription(packageEntity.getDescription());
            packageDO.setStatus(packageEntity.getStatus());
            // Writes the changed object back; a VersionMismatchException here means someone
            // changed the package between this read and this write.
            packageService.setApplPackageData(packageDO, sessionKey);
        } catch (VersionMismatchException ve) {
            smLogger.warn(ve.getMessage(), ve);
            // A concurrent change becomes 409 Conflict, so the client must read again and retry
            // with the new tag.
            throw new ClientErrorException(Response.Status.CONFLICT);
        } catch (NoSuchObjectException noe) {
            smLogger.warn(noe.getMessage(), noe);
            throw new NotFoundException();
        } catch (InvalidApplPackageException ie) {
            // The invalid-package error code supplies the field name and message of the 400, in
            // the same way as the other handlers.
            EnumEnvironmentErrorCodes errorCode = EnumEnvironmentErrorCodes.getInstance(ie.getMessage());
            throw new com.galroto.ctf.rest.exceptions.InvalidInputException(errorCode.getParamName(),
                    errorCode.getErrorMess());
        } catch (PermissionDeniedException pe) {
            smLogger.warn(pe.getMessage(), pe);
            throw new ForbiddenException();
        }
        // As with lock and status change, the tag is the version of the object as read, plus one.
        return Response.noContent().tag(new EntityTag(String.valueOf(packageDO.getVersion() + 1), true)).build();
    }

    /**
     * POST request controller
     * @param packageEntity Endpoint data
     * @param sessionKey User Session key
     * @param resourceSpace Resource space URL.
     * @return entity
     */

    @POST
    @ApiOperation(value = "Creates package for an application",
            code = 201,
            consumes = "application/json",
            nickname = "createPackage",
            responseHeaders = @ResponseHeader(name = "Location", description = "Package endpoint",
                    response = java.net.URI.class))

    @ApiResponses({@ApiResponse(code = 201, message = "Package created successfully"),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error")})
    @Consumes("application/json+v1")
    @SuppressWarnings("PMD.CyclomaticComplexity")
    public Response postItem(
            @ApiParam(value = "PackageData", required = true) PostApplPackageEntity packageEntity,
            @Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace) throws MalformedURLException {
        // The body is validated before anything else, so an invalid body never reaches the service
        // and nothing is created.
        packageEntity.validate();
        ApplPackageDO pkgDO = null;
        try {
            // Hands every field of the body, plus the session key, to the service, which returns
            // the created domain object; its version feeds the ETag below.
            pkgDO = packageService.create(packageEntity.getProjectId(), packageEntity.getTitle(),
                    packageEntity.getApplicationId(), packageEntity.getEnvironmentId(),
                    packageEntity.getReleaseFolderId(), packageEntity.getStatus(),
                    packageEntity.getDescription(), packageEntity.getAttributes(),
                    packageEntity.getComponents(), sessionKey);
        } catch (InvalidApplPackageException pke) {
            // Rejections of the package data become a 400 that names the offending field through
            // the error-code lookup.
            EnumEnvironmentErrorCodes errorCode = EnumEnvironmentErrorCodes.getInstance(pke.getMessage());
            smLogger.warn(pke.getMessage(), pke);
            throw new com.galroto.ctf.rest.exceptions.InvalidInputException(errorCode.getParamName(),
                    errorCode.getErrorMess());
        } catch (PermissionDeniedException pe) {
            smLogger.warn(pe.getMessage(), pe);
            throw new ForbiddenException();
        }
        // The Location header comes from the resource space's URI for the new entity. The ETag
        // here is strong (weak flag false), so version 7 gives "7" rather than the W/"7" that
        // getItem returns for the same version.
        GetApplPackageEntity getApplPackageEntity = GetApplPackageEntity.fromApplPackageDomain(pkgDO);
        return Response.created(resourceSpace.getUri(getApplPackageEntity)).entity(getApplPackageEntity)
                .tag(new EntityTag(String.valueOf(pkgDO.getVersion()), false)).build();
    }

    /**
     * Fetches the details of the package.
     *
     * @param pkgId Package id
     * @param sessionKey User Session key
     * @param resourceSpace Resource space URL.
     * @return response
     */
    @GET
    @ApiOperation(value = "Gets the package details for a Package identifier",
            notes = "The package identifier should be a packageId",
            response = GetApplPackageEntity.class,
            nickname = "getPackageDetails")
    @ApiResponses({@ApiResponse(code = 200, message = "Returns the details of package"),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid package id")})
    @Path("/{pkgId}")
    public Response getItem(@ApiParam(value = "PackageId", required = true) @PathParam("pkgId") String pkgId,
                            @Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace) {
        // Uses the same read as the change endpoints, so a package that is readable here can also
        // be checked against If-Match there.
        ApplPackageDO pkgDO = null;
        try {
            pkgDO = packageService.getApplPackageData(pkgId, sessionKey);
        } catch (NoSuchObjectException noe) {
            smLogger.warn(noe.getMessage(), noe);
            throw new NotFoundException();
        } catch (PermissionDeniedException pe) {
            smLogger.warn(pe.getMessage(), pe);
            throw new ForbiddenException();
        }
        // Builds the response entity from the domain object before any version narrowing is
        // applied.
        GetApplPackageEntity getApplPackageEntity = GetApplPackageEntity.fromApplPackageDomain(pkgDO);
        // As in the list endpoint, clients below resource-space version 2 receive the reduced form
        // for their version number.
        if (resourceSpace.getVersion().isBelow(2)) {
            getApplPackageEntity = getApplPackageEntity.closeAsVersion(resourceSpace.getVersionNumber());
        }
        // The weak ETag takes its version from the entity actually returned, and clients send it
        // back as If-Match to the update, lock, unlock and status endpoints.
        return Response.ok().entity(getApplPackageEntity)
                .tag(new EntityTag(String.valueOf(getApplPackageEntity.getVersion()), true)).build();
    }

    /**
     * Deletes a package.
     *
     * @param pkgId Package id
     * @param sessionKey User Session key
     * @return response
     */
    @DELETE
    @ApiOperation(value = "Deletes a package",
            code = 204,
            notes = "Package Identifier should be packageId",
            nickname = "deletePackage")
    @ApiResponses({@ApiResponse(code = 204, message = "Package is deleted."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 400, message = "Invalid Parameter"),
            @ApiResponse(code = 404, message = "Invalid packageId")})
    @Path("/{pkgId}")
    public Response deleteItem(@ApiParam(value = "Package id", required = true) @PathParam("pkgId") String pkgId,
                               @Context UserSessionKey sessionKey) {
        // Deletion takes no If-Match, so the package is removed whatever its current version; no
        // version check is made here.
        try {
            packageService.deleteApplPackage(pkgId, sessionKey);
        } catch (NoSuchObjectException e) {
            smLogger.warn(e.getMessage(), e);
            throw new NotFoundException();
        } catch (InvalidApplPackageException ie) {
            // A refusal from the service, such as a package it will not delete, arrives as
            // InvalidApplPackageException and becomes a 400 through the error-code lookup.
            EnumEnvironmentErrorCodes errorCode = EnumEnvironmentErrorCodes.getInstance(ie.getMessage());
            smLogger.warn(ie.getMessage(), ie);
            throw new com.galroto.ctf.rest.exceptions.InvalidInputException(errorCode.getParamName(),
                    errorCode.getErrorMess());
        } catch (PermissionDeniedException pe) {
            smLogger.warn(pe.getMessage(), pe);
            throw new ForbiddenException();
        }
        // Success returns 204 with neither a body nor an ETag, since no version remains to track.
        return Response.noContent().build();
    }

    /**
     * Locks the package.
     *
     * @param ifMatch Version
     * @param packageId Package Id
     * @param sessionKey User Session Key
     * @return response
     */
    @PATCH
    @Path("/{pkgId}/lock")
    @Consumes("application/json+v1")
    @SuppressWarnings("PMD.CyclomaticComplexity")
    @ApiOperation(value = "Locks the package",
            code = 204,
            notes = "Package Identifier should be packageId",
            nickname = "lockPackage",
            consumes = "application/json",
            responseHeaders = @ResponseHeader(name = "ETag", description = "Locked package version",
                    response = String .class))
    @ApiResponses({@ApiResponse(code = 204, message = "Package is locked."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 400, message = "Invalid Parameter"),
            @ApiResponse(code = 404, message = "Invalid packageId")})
    public Response patchLockPackage(
            @ApiParam(value = "Package version", required = true) @HeaderParam("If-Match") EntityTag ifMatch,
            @ApiParam(value = "Package id", required = true) @PathParam("pkgId") String packageId,
            @Context UserSessionKey sessionKey) {
        // Reads the package to get the version for the If-Match check and the object to change.
        ApplPackageDO packageDO = null;
        try {
            packageDO = packageService.getApplPackageData(packageId, sessionKey);
        } catch (NoSuchObjectException noe) {
            smLogger.warn(noe.getMessage(), noe);
            throw new NotFoundException();
        } catch (PermissionDeniedException pe) {
            smLogger.warn(pe.getMessage(), pe);
            throw new ForbiddenException();
        }
        // A lock request needs a tag matching the version just read, for example W/"7" for version
        // 7; the lock flag is set only after this check.
        EntityTagHelper.validateIfMatch(ifMatch, new EntityTag(String.valueOf(packageDO.getVersion()), true));
        try {
            // The flag is set on the object that was read, and the service's lock method then
            // stores it with the version from that read, so a change made in between shows up as
            // VersionMismatchException.
            packageDO.setLocked(true);
            packageService.setApplPackageLock(packageDO, sessionKey);
        } catch (VersionMismatchException ve) {
            smLogger.warn(ve.getMessage(), ve);
            throw new ClientErrorException(Response.Status.CONFLICT);
        } catch (NoSuchObjectException noe) {
            smLogger.warn(noe.getMessage(), noe);
            throw new NotFoundException();
        } catch (InvalidApplPackageException ie) {
            EnumEnvironmentErrorCodes errorCode = EnumEnvironmentErrorCodes.getInstance(ie.getMessage());
            smLogger.warn(ie.getMessage(), ie);
            throw new com.galroto.ctf.rest.exceptions.InvalidInputException(errorCode.getParamName(),
                    errorCode.getErrorMess());
        } catch (PermissionDeniedException pe) {
            smLogger.warn(pe.getMessage(), pe);
            throw new ForbiddenException();
        }
        // The new tag is worked out here rather than read back: a read version of 7 gives W/"8",
        // which the client uses as If-Match for its next change.
        return Response.noContent().tag(
                new EntityTag(String.valueOf(packageDO.getVersion() + 1), true)).build();
    }

    /**
     * Unlocks the package.
     * @param packageId Package Id
     * @param ifMatch Version
     * @param sessionKey User Session key
     * @return response
     */
    @PATCH
    @Path("/{pkgId}/unlock")
    @Consumes("application/json+v1")
    @SuppressWarnings("PMD.CyclomaticComplexity")
    public Response patchUnlockPackage(@HeaderParam("If-Match") EntityTag ifMatch,
                                       @PathParam("pkgId") String packageId,
                                       @Context UserSessionKey sessionKey) {
        // Unlocking follows the same read, check, write order as locking, and differs only in the
        // flag value.
        ApplPackageDO packageDO = null;
        try {
            packageDO = packageService.getApplPackageData(packageId, sessionKey);
        } catch (NoSuchObjectException noe) {
            smLogger.warn(noe.getMessage(), noe);
            throw new NotFoundException();
        } catch (PermissionDeniedException pe) {
            smLogger.warn(pe.getMessage(), pe);
            throw new ForbiddenException();
        }
        // The If-Match check matches the lock endpoint's, so a client can unlock with the tag
        // returned by the lock call.
        EntityTagHelper.validateIfMatch(ifMatch, new EntityTag(String.valueOf(packageDO.getVersion()), true));
        try {
            // Clearing the flag goes through the same service lock method as locking.
            packageDO.setLocked(false);
            packageService.setApplPackageLock(packageDO, sessionKey);
        } catch (VersionMismatchException ve) {
            smLogger.warn(ve.getMessage(), ve);
            throw new ClientErrorException(Response.Status.CONFLICT);
        } catch (NoSuchObjectException noe) {
            smLogger.warn(noe.getMessage(), noe);
            throw new NotFoundException();
        } catch (InvalidApplPackageException ie) {
            EnumEnvironmentErrorCodes errorCode = EnumEnvironmentErrorCodes.getInstance(ie.getMessage());
            smLogger.warn(ie.getMessage(), ie);
            throw new com.galroto.ctf.rest.exceptions.InvalidInputException(errorCode.getParamName(),
                    errorCode.getErrorMess());
        } catch (PermissionDeniedException pe) {
            smLogger.warn(pe.getMessage(), pe);
            throw new ForbiddenException();
        }
        // As with lock and status change, this tag uses the version of the object as read, plus
        // one.
        return Response.noContent().tag(new EntityTag(String.valueOf(packageDO.getVersion() + 1), true)).build();
    }

    /**
     * Changes the status of the package.
     *
     * @param packageId Package id
     * @param ifMatch Version
     * @param packageStatus Package status
     * @param sessionKey User Session key
     * @return response
     */
    @PATCH
    @Path("/{pkgId}/status/{pkgStatus}")
    @Consumes("application/json+v1")
    @SuppressWarnings("PMD.CyclomaticComplexity")
    @ApiOperation(value = "Changes the statud of the package",
            code = 204,
            notes = "pkgId should be packageId",
            nickname = "changeStatus",
            consumes = "application/json",
            responseHeaders = @ResponseHeader(name = "ETag", description = "Package version",
                    response = String .class))
    @ApiResponses({@ApiResponse(code = 204, message = "Package status is changed."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 400, message = "Invalid Parameter"),
            @ApiResponse(code = 404, message = "Invalid packageId")})
    public Response changePackageStatus(
            @ApiParam(value = "Package version", required = true) @HeaderParam("If-Match") EntityTag ifMatch,
            @ApiParam(value = "Package id", required = true) @PathParam("pkgId") String packageId,
            @ApiParam(value = "Package status", required = true) @PathParam("pkgStatus") String packageStatus,
            @Context UserSessionKey sessionKey) {
        // Reads the package to get the version for the If-Match check and the object whose status
        // changes.
        ApplPackageDO packageDO = null;
        try {
            packageDO = packageService.getApplPackageData(packageId, sessionKey);
        } catch (NoSuchObjectException noe) {
            smLogger.warn(noe.getMessage(), noe);
            throw new NotFoundException();
        } catch (PermissionDeniedException pe) {
            smLogger.warn(pe.getMessage(), pe);
            throw new ForbiddenException();
        }
        // The status is changed only if If-Match matches a weak tag of the version just read.
        EntityTagHelper.validateIfMatch(ifMatch, new EntityTag(String.valueOf(packageDO.getVersion()), true));
        try {
            // The status text from the path goes to the service unchanged; this method does not
            // check it, and any rejection comes back as InvalidApplPackageException, which is
            // reported as a 400.
            packageDO.setStatus(packageStatus);
            // A separate service call handles status changes, apart from the general update used
            // by patchItem.
            packageService.setPackageStatus(packageDO, sessionKey);
        } catch (VersionMismatchException ve) {
            smLogger.warn(ve.getMessage(), ve);
            throw new ClientErrorException(Response.Status.CONFLICT);
        } catch (NoSuchObjectException noe) {
            smLogger.warn(noe.getMessage(), noe);
            throw new NotFoundException();
        } catch (InvalidApplPackageException ie) {
            EnumEnvironmentErrorCodes errorCode = EnumEnvironmentErrorCodes.getInstance(ie.getMessage());
            smLogger.warn(ie.getMessage(), ie);
            throw new com.galroto.ctf.rest.exceptions.InvalidInputException(
                    errorCode.getParamName(), errorCode.getErrorMess());
        } catch (PermissionDeniedException pe) {
            smLogger.warn(pe.getMessage(), pe);
            throw new ForbiddenException();
        }
        // As with update, lock and unlock, the returned tag is the read version plus one; for
        // example, 7 gives W/"8".
        return Response.noContent().tag(
                new EntityTag(String.valueOf(packageDO.getVersion() + 1), true)).build();
    }

    /**
     * One static logger serves all instances; static initialisation runs before any request
     * reaches a handler, so placing it last does not matter.
     */
    private static final Logger smLogger = Logger.getLogger(ApplPackageController.class);
}
