/*
 * Serves one project's package collection over REST: GET lists the project's packages and POST
 * creates one. Both methods turn the path's project id into a project path with the inherited
 * getProjectPath, call frsService, and map the result to a response entity stamped with the
 * resource space's version number. The listing adds links for itself and for creation. Creation
 * first checks a create-package permission on the project's "frs" folder, then answers 201 with a
 * Location URI and an ETag built from the new package's version.
 */
package com.galroto.ctf.rest.frs.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.rest.frs.entities.GetPackageEntity;
import com.galroto.ctf.rest.frs.entities.GetPackagesEntity;
import com.galroto.ctf.rest.frs.entities.PostPackageEntity;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.jalvinex.sf.server.services.frs.PackageDO;
import com.jalvinex.sf.server.services.frs.PackageList;
import com.jalvinex.sf.server.services.frs.PackageRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FrsAppFolderType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.net.MalformedURLException;
import java.net.URI;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The projectid segment accepts either "proj" followed by digits, such as proj1234, or "projects."
 * followed by lowercase letters, digits, hyphens or underscores, such as projects.my_app; any
 * other id does not match this resource.
 */
@Api(value = "Packages", consumes = MediaType.APPLICATION_JSON, produces = MediaType.APPLICATION_JSON)
@Path("/projects/{projectid:((?:proj(?:\\d+))|(projects\\.[-a-z0-9_]+))}/packages")
public class ProjectPackageController extends FrsController {

    @GET
    @ApiOperation(value = "Gets project packages.", response = GetPackagesEntity.class,
        nickname = "getPackages")
    @ApiResponses(value = {
        @ApiResponse(code = HttpServletResponse.SC_OK, message = "Releases retrieved successfully."),
        @ApiResponse(code = HttpServletResponse.SC_FORBIDDEN, message = "Permission denied"),
        @ApiResponse(code = HttpServletResponse.SC_NOT_FOUND, message = "No such project")})
    public Response getPackages(@PathParam("projectid") String projectId,
        @Context UserSessionKey sessionKey, @Context UserDO userDO,
        @Context ResourceSpace resourceSpace) throws SfApplicationException {

        ProjectPath projectPath = getProjectPath(projectId, sessionKey);
        // Packages are listed with the caller's session key, and the rows are converted into the
        // entity together with the version number of the resource space in use.
        PackageList<PackageRow> packageList = frsService.listPackages(projectPath, sessionKey);
        GetPackagesEntity result = GetPackagesEntity.fromPackageList(packageList,
                resourceSpace.getVersionNumber());

        // set self link
        LinkMap links = result.getLinks();
        // The self link is built from this controller class and the raw projectId as the client
        // sent it, not from the resolved project path.
        Link selfLink = Link.to(ProjectPackageController.class, projectId);
        links.add("self", selfLink);

        // set create link
        Link createLink = new Link(selfLink.getHref(), "POST", false);
        // The create link reuses the self link's href with POST as its method, because a package
        // is created by a POST to this same collection URI, handled by createPackage below.
        links.add("create", createLink);

        // create and send our HTTP response
        return Response.ok().entity(result).build();
    }

    /**
     * Creates a package in the project after validating the body and checking a create-package
     * permission. The package gets status "Active" and the body's published flag.
     */
    @POST
    @ApiOperation(value = "Creates package", code = HttpServletResponse.SC_CREATED,
        consumes = MediaType.APPLICATION_JSON, nickname = "createPackage",
        produces = MediaType.APPLICATION_JSON, response = GetPackageEntity.class,
        responseHeaders = {
            @ResponseHeader(name = HttpHeaders.LOCATION, description = "FRS endpoint",
                response = URI.class)})
    @ApiResponses(value = {
        @ApiResponse(code = HttpServletResponse.SC_CREATED,
                message = "Package is created successfully."),
        @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Invalid parameter"),
        @ApiResponse(code = HttpServletResponse.SC_FORBIDDEN, message = "Permission denied")})
    public Response createPackage(
        @ApiParam(value = "New package data", required = true) PostPackageEntity packageEntity,
        @PathParam("projectid") String projectId, @Context UserSessionKey sessionKey,
        @Context UserDO userDO, @Context ResourceSpace resourceSpace) throws SfApplicationException {

        packageEntity.validate();
        ProjectPath projectPath = getProjectPath(projectId, sessionKey);
        // The create-package permission is checked against the project's "frs" folder rather than
        // the project itself; folderPath.getProjectPath() hands the project part of that same
        // folder to the check.
        FolderPath folderPath = new FolderPath(projectPath, "frs");

        // check permission
        accessControlService.checkPermission(userDO.getUsername(), folderPath.getProjectPath(),
                FrsAppFolderType.CATEGORY_CREATE.CREATE_PACKAGE, folderPath, sessionKey);

        // The folder name is produced by the inherited generateFolderName from the "frs" folder
        // and the title, while the title is also passed on its own as the package title.
        PackageDO packageDO = frsService.createPackage(projectPath,
                generateFolderName(folderPath, packageEntity.getTitle(), sessionKey),
                packageEntity.getTitle(),
                packageEntity.getDescription(), "Active",
                packageEntity.isPublished(), sessionKey);

        GetPackageEntity result = GetPackageEntity.fromPackageDO(packageDO,
                resourceSpace.getVersionNumber());

        URI location = null;
        // The location starts relative, as "~/packages/" followed by the new package id, and is
        // made absolute against the resource space's base URI.
        Link locationLink = new Link("~/packages/" + packageDO.getId(), false);
        if (locationLink != null) {
            try {
                // If this conversion throws MalformedURLException, location keeps its initial null
                // value.
                location = locationLink.toAbsoluteUri(resourceSpace.getBaseUri());
            } catch (MalformedURLException e) {
            }
        }
        // The second argument false makes this a strong ETag whose value is the entity's version
        // as a string, so version 1 gives the tag "1".
        return Response.created(location).entity(result).tag(
                new EntityTag(String.valueOf(result.getVersion()), false)).build();

    }

}
