/*
 * Lists and creates the releases inside one package, under a path that nests releases below a
 * package id of the form pkg plus digits. Both requests resolve the package id, check a permission
 * on the package's project, and call the release service. The list response gets hypermedia links
 * for itself and for creating a release. The create response is 201 with a Location built from the
 * new release id and an ETag with its version.
 */
package com.galroto.ctf.rest.frs.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.rest.frs.entities.GetReleaseEntity;
import com.galroto.ctf.rest.frs.entities.GetReleasesEntity;
import com.galroto.ctf.rest.frs.entities.PostReleaseEntity;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.jalvinex.sf.server.services.frs.ReleaseDO;
import com.jalvinex.sf.server.services.frs.ReleaseList;
import com.jalvinex.sf.server.services.frs.ReleaseRow;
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

import java.net.MalformedURLException;
import java.net.URI;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Api(value = "Releases", consumes= MediaType.APPLICATION_JSON,produces=MediaType.APPLICATION_JSON)
@Path("/packages/{packageid:pkg(?:\\d+)}/releases")
public class PackageReleaseController extends FrsController {
    @GET
    @ApiOperation(value = "Gets package releases.",
            response = GetReleasesEntity.class,
            nickname = "getReleases")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Releases retrieved successfully."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "No such package")
    })
    public Response getReleases(@PathParam("packageid") String packageId,
                                   @Context UserSessionKey sessionKey,
                                   @Context UserDO userDO,
                                   @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // The package is resolved once and reused as both the permission target and the parent
        // whose releases are listed.
        FolderPath packagePath = getFolderPath(packageId, sessionKey);

        // View permission on the package is enough to list its releases.
        accessControlService.checkPermission(userDO.getUsername(), packagePath.getProjectPath(),
                PackageType.CATEGORY_VIEW.VIEW, packagePath, sessionKey);

        ReleaseList<ReleaseRow> releaseList = frsService.listReleases(
                packagePath, null, false, sessionKey);
        GetReleasesEntity result = GetReleasesEntity.fromReleaseList(releaseList, resourceSpace.getVersionNumber());
        LinkMap links = result.getLinks();
        // Links start with ~/ and use the raw id, e.g. pkg42 gives ~/packages/pkg42/releases for
        // both self and create; create differs only by its POST method.
        Link selfLink = new Link("~/packages/" + packageId + "/releases" , false);
        links.add("self", selfLink);
        Link createLink = new Link("~/packages/" + packageId + "/releases" , "POST", false);
        links.add("create", createLink);
        return Response.ok().entity(result).build();
    }

    @POST
    @ApiOperation(value = "Creates release",
            code = 201,
            consumes = MediaType.APPLICATION_JSON,
            nickname = "createRelease",
            produces = MediaType.APPLICATION_JSON,
            response = GetReleaseEntity.class,
            responseHeaders = {
                    @ResponseHeader(name = "Location",response = URI.class, description = "FRS endpoint")
            })
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Release is created successfully."),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied")
    })

    public Response createRelease(@ApiParam(
    		value = "New release data",
    		required = true) PostReleaseEntity releaseEntity,
            @PathParam("packageid") String packageId,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // Validation comes before the lookup, so an invalid body fails before the package id is
        // resolved.
        releaseEntity.validate();
        FolderPath packagePath = getFolderPath(packageId, sessionKey);

        // Creating needs the package's create-release permission; after the check, the release
        // folder name is derived from the title by generateFolderName while the title itself is
        // stored as given.
        accessControlService.checkPermission(userDO.getUsername(), packagePath.getProjectPath(),
                PackageType.CATEGORY_CREATE.CREATE_RELEASE, packagePath, sessionKey);
        // "None" maturity is stored as an empty value
        ReleaseDO releaseDO = frsService.createRelease(packagePath,
                generateFolderName(packagePath, releaseEntity.getTitle(), sessionKey),releaseEntity.getTitle(),releaseEntity.getDescription(),
                releaseEntity.getStatus(), releaseEntity.getMaturity().equals("None") ? "" :
                releaseEntity.getMaturity(), sessionKey);
        // The body is built from the data object the service returned, so it carries the new
        // release's id and version.
        GetReleaseEntity result = GetReleaseEntity.fromReleaseDO(releaseDO, resourceSpace.getVersionNumber());

        URI location = null;
        // The new release's address is ~/releases/ plus its id, turned into an absolute URI
        // against the resource space base URI.
        Link locationLink = new Link("~/releases/" + releaseDO.getId(), false);
        if(locationLink != null) {
        	try {
        		location = locationLink.toAbsoluteUri(resourceSpace.getBaseUri());
        	}
        	catch (MalformedURLException e) {
        	}
        }
        // The ETag here is strong and holds the new release's version.
        return Response.created(location).entity(result).tag(new EntityTag(String.valueOf(result.getVersion()))).build();
    }
}
