/*
 * Exposes single releases by id over REST: reading, patching and deleting a release, and listing
 * the tracker artifacts reported in it or resolved by it. Each method resolves the release id to a
 * folder path through inherited helpers, checks the matching view, edit or delete permission on
 * that path, and then calls frsService. The update compares the client's If-Match tag with the
 * stored version before it applies changes. After writing, it reads the release again so the
 * response carries what the backend now holds. Both artifact lists get a new link map that holds
 * only a self link.
 */
package com.galroto.ctf.rest.frs.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.rest.frs.entities.GetArtifactsEntity;
import com.galroto.ctf.rest.frs.entities.GetReleaseEntity;
import com.galroto.ctf.rest.frs.entities.PatchReleaseEntity;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.rest.EntityTagHelper;
import com.galroto.rest.ErrorEntity;
import com.galroto.rest.PATCH;
import com.jalvinex.sf.server.services.frs.ReleaseDO;
import com.jalvinex.sf.server.services.tracker.ArtifactList;
import com.jalvinex.sf.server.services.tracker.ArtifactRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.ReleaseType;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import javax.servlet.http.HttpServletResponse;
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

/**
 * Every method path below limits releaseid to "rel" followed by digits, such as rel1001, so other
 * id forms never reach these handlers.
 */
@Api(value = "Releases", consumes = MediaType.APPLICATION_JSON, produces = MediaType.APPLICATION_JSON)
@Path("/releases")
public class ReleaseController extends FrsController {

    /**
     * Get release data by id.
     *
     * @param releaseId id of release
     * @param sessionKey session key
     * @param userDO user data
     * @param resourceSpace the resource space for link generation
     * @return response with GetReleaseEntity or error message
     */
    @GET
    @ApiOperation(value = "Gets release data by id", response = GetReleaseEntity.class,
        nickname = "getRelease",
        responseHeaders = { @ResponseHeader(name = HttpHeaders.ETAG,
                description = "Release data version", response = String.class)})
    @ApiResponses(value = {
        @ApiResponse(code = HttpServletResponse.SC_FORBIDDEN, message = "Permission denied",
                response = ErrorEntity.class),
        @ApiResponse(code = HttpServletResponse.SC_NOT_FOUND, message = "No such release",
                response = ErrorEntity.class)})
    @Path("/{releaseid:rel(?:\\d+)}")
    public Response getRelease(@PathParam("releaseid") String releaseId, @Context UserSessionKey sessionKey,
            @Context UserDO userDO, @Context ResourceSpace resourceSpace) throws SfApplicationException {

        // The resolved folder path serves both as the permission target and as the key for loading
        // the release data.
        FolderPath releasePath = getReleasePath(releaseId, sessionKey);

        // check permission
        accessControlService.checkPermission(userDO.getUsername(), releasePath.getProjectPath(),
                ReleaseType.CATEGORY_VIEW.VIEW, releasePath, sessionKey);

        // get release data and serialize to entity
        ReleaseDO releaseDO = frsService.getReleaseData(releasePath, sessionKey);
        // The entity is built with the resource space's version number, and its own version
        // becomes the ETag. The true flag on the tag built below marks that tag as weak.
        GetReleaseEntity releaseEntity = GetReleaseEntity
                .fromReleaseDO(releaseDO, resourceSpace.getVersionNumber());

        // create and send our HTTP response
        return Response.ok().entity(releaseEntity).tag(
                new EntityTag(String.valueOf(releaseEntity.getVersion()), true)).build();
    }

    /**
     * Partially updates a release with optimistic locking: the caller sends If-Match with the
     * release version. The steps run in this order: validate the body, resolve the path, check
     * edit permission, load current data, compare versions, apply fields, save and reload.
     */
    @PATCH
    @ApiOperation(value = "Updates release data by id", response = GetReleaseEntity.class,
        consumes = MediaType.APPLICATION_JSON, nickname = "updateRelease")
    @ApiResponses(value = {
        @ApiResponse(code = HttpServletResponse.SC_FORBIDDEN, message = "Permission denied",
                response = ErrorEntity.class),
        @ApiResponse(code = HttpServletResponse.SC_NOT_FOUND, message = "No such release",
                response = ErrorEntity.class)})
    @Path("/{releaseid:rel(?:\\d+)}")
    public Response updateRelease(
        @ApiParam(value = "Updated release info", required = true) PatchReleaseEntity releaseEntity,
        @ApiParam(value = "Release version", required = true) @HeaderParam(HttpHeaders.IF_MATCH) EntityTag ifMatch,
        @PathParam("releaseid") String releaseId, @Context UserSessionKey sessionKey,
        @Context UserDO userDO, @Context ResourceSpace resourceSpace) throws SfApplicationException {

        //validate ReleaseEntity
        releaseEntity.validate();

        // The current release data has to be loaded before the If-Match comparison, because the
        // tag compared against is built from the stored version and not from anything in the
        // request body.
        FolderPath releasePath = getFolderPath(releaseId, sessionKey);

        // check permission
        accessControlService.checkPermission(userDO.getUsername(), releasePath.getProjectPath(),
                ReleaseType.CATEGORY_EDIT.EDIT, releasePath, sessionKey);

        // get existing release data
        ReleaseDO releaseDO = frsService.getReleaseData(releasePath, sessionKey);

        //check version
        EntityTagHelper.validateIfMatch(ifMatch, new EntityTag(
                String.valueOf(releaseDO.getVersion()), false));

        // apply supplied fields, and return if no changes need to be made
        if (!releaseEntity.update(releaseDO)) {
            // When no supplied field changed the release, nothing is written and the reply carries
            // the unchanged version as a strong ETag. For example, a client sending If-Match "5"
            // with identical values gets 304 with tag "5".
            return Response.notModified().tag(
                new EntityTag(String.valueOf(releaseDO.getVersion()), false)).build();
        }

        // The release is read back after saving so that the entity and its ETag come from what the
        // backend stored, including any version it assigned, rather than from the locally modified
        // object.
        frsService.setReleaseData(releaseDO, sessionKey);

        //get updated release data
        releaseDO = frsService.getReleaseData(releasePath, sessionKey);

        //map release data to entity
        GetReleaseEntity getReleaseEntity = GetReleaseEntity.fromReleaseDO(releaseDO,
                resourceSpace.getVersionNumber());

        // create and send our HTTP response
        return Response.ok().entity(getReleaseEntity).tag(
                new EntityTag(String.valueOf(getReleaseEntity.getVersion()), false)).build();
    }


    /**
     * Deletes a release after a delete-permission check on its folder path and answers 204 No
     * Content with no body; unlike the update, it takes no If-Match version.
     */
    @DELETE
    @ApiOperation(value = "Deletes a release",
        code = HttpServletResponse.SC_NO_CONTENT,
        nickname = "deleteRelease")
    @ApiResponses(value = {
        @ApiResponse(code = HttpServletResponse.SC_NO_CONTENT, message = "Release is deleted."),
        @ApiResponse(code = HttpServletResponse.SC_FORBIDDEN, message = "Permission denied",
                response = ErrorEntity.class),
        @ApiResponse(code = HttpServletResponse.SC_NOT_FOUND, message = "No such release",
                response = ErrorEntity.class)})
    @Path("/{releaseid:rel(?:\\d+)}")
    public Response deleteRelease(@PathParam("releaseid") String releaseId,
                                  @Context UserSessionKey sessionKey,
                                  @Context UserDO userDO) throws SfApplicationException {
        // Both the permission check and the delete call use the same resolved folder path.
        FolderPath releasePath = getFolderPath(releaseId, sessionKey);

        // check permission
        accessControlService.checkPermission(userDO.getUsername(), releasePath.getProjectPath(),
                ReleaseType.CATEGORY_DELETE.DELETE, releasePath, sessionKey);

        // delete the release
        frsService.deleteRelease(releasePath, sessionKey);

        //send response
        return Response.noContent().build();
    }


    /**
     * Lists the tracker artifacts recorded as found in this release under the artifacts-reported
     * sub-path, guarded by the same view permission as reading the release itself.
     */
    @GET
    @ApiOperation(value = "Gets artifacts reported in release.", response = GetArtifactsEntity.class,
        nickname = "getArtifactsReportedInRelease")
    @ApiResponses(value = {
        @ApiResponse(code = HttpServletResponse.SC_OK, message = "Artifacts retrieved successfully."),
        @ApiResponse(code = HttpServletResponse.SC_FORBIDDEN, message = "Permission denied"),
        @ApiResponse(code = HttpServletResponse.SC_NOT_FOUND, message = "No such release")})
    @Path("/{releaseid:rel(?:\\d+)}/artifacts-reported")
    public Response getArtifactsReportedInRelease(@PathParam("releaseid") String releaseId,
            @Context UserSessionKey sessionKey, @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {

        FolderPath releasePath = getFolderPath(releaseId, sessionKey);

        // check permission
        accessControlService.checkPermission(userDO.getUsername(), releasePath.getProjectPath(),
                ReleaseType.CATEGORY_VIEW.VIEW,releasePath, sessionKey);

        // The backend call takes the release as a ReleaseKey, so coreService.getObjectKey turns
        // the id string into a key and the cast narrows it; the project path comes from the
        // release's folder path.
        ArtifactList<ArtifactRow> artifactList =
                frsService.listArtifactsFound(releasePath.getProjectPath(),
                                              (ReleaseKey) coreService.getObjectKey(releaseId,
                                                                                    sessionKey),
                                              sessionKey);
        GetArtifactsEntity result = GetArtifactsEntity.fromArtifactList(artifactList,
                                                                        resourceSpace.getVersionNumber());
        // A new LinkMap is assigned to the result, so the response carries the self link built
        // here.
        LinkMap links = new LinkMap();
        // The self link is relative to the resource space, for example
        // ~/releases/rel1001/artifacts-reported for release rel1001.
        Link selfLink = new Link("~/releases/" + releaseId + "/artifacts-reported", false);
        links.addSelf(selfLink);
        result.setLinks(links);
        // The list response is sent without an ETag, unlike the single-release read.
        return Response.ok().entity(result).build();
    }


    /**
     * Works like the reported-artifacts listing, with the same permission check and response
     * shape, but asks the backend for artifacts resolved in the release and links to the
     * artifacts-resolved sub-path.
     */
    @GET
    @ApiOperation(value = "Gets artifacts resolved in release.", response = GetArtifactsEntity.class,
        nickname = "getArtifactsResolvedInRelease")
    @ApiResponses(value = {
        @ApiResponse(code = HttpServletResponse.SC_OK, message = "Artifacts retrieved successfully."),
        @ApiResponse(code = HttpServletResponse.SC_FORBIDDEN, message = "Permission denied"),
        @ApiResponse(code = HttpServletResponse.SC_NOT_FOUND, message = "No such release")})
    @Path("/{releaseid:rel(?:\\d+)}/artifacts-resolved")
    public Response getArtifactsResolvedInRelease(@PathParam("releaseid") String releaseId,
            @Context UserSessionKey sessionKey, @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {

        FolderPath releasePath = getFolderPath(releaseId, sessionKey);

        // check permission
        accessControlService.checkPermission(userDO.getUsername(), releasePath.getProjectPath(),
                ReleaseType.CATEGORY_VIEW.VIEW,releasePath, sessionKey);

        // The release key is looked up from the id string and cast to ReleaseKey, just as for the
        // reported-artifacts list.
        ArtifactList<ArtifactRow> artifactList =
                frsService.listArtifactsResolved(releasePath.getProjectPath(),
                                       (ReleaseKey) coreService.getObjectKey(releaseId,
                                                                             sessionKey),
                                       sessionKey);
        GetArtifactsEntity result = GetArtifactsEntity.fromArtifactList(artifactList,
                                                                        resourceSpace.getVersionNumber());
        LinkMap links = new LinkMap();
        // For release rel1001 this gives ~/releases/rel1001/artifacts-resolved, registered under
        // the name "self".
        Link selfLink = new Link("~/releases/" + releaseId + "/artifacts-resolved", false);
        links.add("self", selfLink);
        result.setLinks(links);
        return Response.ok().entity(result).build();
    }

}
