/*
 * Reads, edits and deletes a single release package addressed by an id of the form pkg followed by
 * digits. Each request resolves the id to a folder path, checks the matching view, edit or delete
 * permission on the package's project, and then calls the release service. Edits are versioned.
 * The If-Match header is checked against the stored version before anything changes, and responses
 * carry the package version in the ETag.
 */
package com.galroto.ctf.rest.frs.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.rest.frs.entities.GetPackageEntity;
import com.galroto.ctf.rest.frs.entities.PatchPackageEntity;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.rest.EntityTagHelper;
import com.galroto.rest.ErrorEntity;
import com.galroto.rest.PATCH;
import com.jalvinex.sf.server.services.frs.PackageDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PackageType;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Api(value = "Packages", consumes= MediaType.APPLICATION_JSON,produces=MediaType.APPLICATION_JSON)
@Path("/packages")
public class PackageController extends FrsController {
    /**
     * The id must be pkg plus digits, e.g. pkg42; the capturing group in the template does not
     * change the value bound to packageId, which is the whole pkg42.
     */
    @GET
    @ApiOperation(value = "Gets package data by id",
            response = GetPackageEntity.class,
            nickname = "getPackage",
            responseHeaders = {
                    @ResponseHeader(name = HttpHeaders.ETAG, response = String.class, description = "Package data version")
            })
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such package", response = ErrorEntity.class)
    })
    @Path("/{packageid:pkg(\\d+)}")
    public Response getPackage(@PathParam("packageid") String packageId,
                               @Context UserSessionKey sessionKey,
                               @Context UserDO userDO,
                               @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // Resolved through the base class folder-key lookup, which declares NoSuchObjectException
        // for ids it cannot resolve.
        FolderPath packagePath = getFolderPath(packageId, sessionKey);

        accessControlService.checkPermission(userDO.getUsername(), packagePath.getProjectPath(),
                PackageType.CATEGORY_VIEW.VIEW, packagePath, sessionKey);

        PackageDO packageDO = frsService.getPackageData(packagePath, sessionKey);
        GetPackageEntity packageEntity = GetPackageEntity.fromPackageDO(packageDO, resourceSpace.getVersionNumber());

        // Weak ETag holding the package version, e.g. W/"7" for version 7; the update path returns
        // strong tags instead.
        return Response.ok().entity(packageEntity)
                .tag(new EntityTag(String.valueOf(packageEntity.getVersion()), true)).build();
    }

    @PATCH
    @ApiOperation(value = "Updates package data by id",
            response = GetPackageEntity.class,
            consumes = MediaType.APPLICATION_JSON,
            nickname = "updatePackage")
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such package", response = ErrorEntity.class)
    })
    @Path("/{packageid:pkg(\\d+)}")
    public Response updatePackage(@ApiParam(value = "Updated package info", required = true) PatchPackageEntity packageEntity,
                                  @ApiParam(value = "Package version", required = true) @HeaderParam(HttpHeaders.IF_MATCH) EntityTag ifMatch,
                                  @PathParam("packageid") String packageId,
                                  @Context UserSessionKey sessionKey,
                                  @Context UserDO userDO,
                                  @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // Body validation runs first, so a malformed patch fails before any lookup or permission
        // check.
        packageEntity.validate();
        FolderPath packagePath = getFolderPath(packageId, sessionKey);

        // Edit permission is checked before the stored data is read, so a caller without it gets
        // no version information.
        accessControlService.checkPermission(userDO.getUsername(), packagePath.getProjectPath(),
                PackageType.CATEGORY_EDIT.EDIT, packagePath, sessionKey);

        PackageDO packageDO = frsService.getPackageData(packagePath, sessionKey);
        // The If-Match tag is compared with a strong tag built from the stored version before
        // anything is changed, e.g. stored version 7 is compared as "7".
        EntityTagHelper.validateIfMatch(ifMatch, new EntityTag(String.valueOf(packageDO.getVersion())));

        // update reports whether it changed the data object; when nothing differs the answer is
        // 304 with the current version tag and no write happens.
        if (!packageEntity.update(packageDO)) {
            return Response.notModified().tag(new EntityTag(String.valueOf(packageDO.getVersion()))).build();
        }

        // After saving, the package is read again, so the body and ETag show the stored state
        // after the write rather than the object that was sent.
        frsService.setPackageData(packageDO, sessionKey);
        packageDO = frsService.getPackageData(packagePath, sessionKey);
        GetPackageEntity getPackageEntity = GetPackageEntity.fromPackageDO(packageDO, resourceSpace.getVersionNumber());

        return Response.ok().entity(getPackageEntity)
                .tag(new EntityTag(String.valueOf(getPackageEntity.getVersion()))).build();
    }

    @DELETE
    @ApiOperation(value = "Deletes a package",
            code = 204,
            nickname = "deletePackage")
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Package is deleted."),
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such package", response = ErrorEntity.class)
    })
    @Path("/{packageid:pkg(\\d+)}")
    public Response deletePackage(@PathParam("packageid") String packageId,
                                  @Context UserSessionKey sessionKey,
                                  @Context UserDO userDO) throws SfApplicationException {
        // Needs the delete permission on the package's project; success answers 204 with no body.
        FolderPath packagePath = getFolderPath(packageId, sessionKey);

        accessControlService.checkPermission(userDO.getUsername(), packagePath.getProjectPath(),
                PackageType.CATEGORY_DELETE.DELETE, packagePath, sessionKey);

        frsService.deletePackage(packagePath, sessionKey);

        return Response.noContent().build();
    }
}
