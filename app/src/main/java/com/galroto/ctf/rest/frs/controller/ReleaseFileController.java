/*
 * Handles one release's file collection: GET lists the release's files and POST registers a new
 * file in it. Creation runs in a fixed order. It validates the body, resolves the release folder
 * and checks the create-file permission. It then stores the content named by the body's file id
 * through FileStorageUtil and creates the FRS file record from the stored content's key and size.
 * The FileStorageUtil helper is built on first use from the injected FileStorageService and
 * inherited services, and later calls reuse it. Responses carry the resource space's version
 * number, and creation answers 201 with a Location URI and a strong ETag.
 */
package com.galroto.ctf.rest.frs.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.filestorage.service.FileStorageService;
import com.galroto.ctf.rest.filestorage.FileStorageUtil;
import com.galroto.ctf.rest.frs.entities.GetFileEntity;
import com.galroto.ctf.rest.frs.entities.GetFilesEntity;
import com.galroto.ctf.rest.frs.entities.GetReleasesEntity;
import com.galroto.ctf.rest.frs.entities.PostFileEntity;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.jalvinex.sf.server.services.frs.FrsFileDO;
import com.jalvinex.sf.server.services.frs.FrsFileList;
import com.jalvinex.sf.server.services.frs.FrsFileRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ReleaseType;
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

@Api(value = "Files", consumes = MediaType.APPLICATION_JSON, produces = MediaType.APPLICATION_JSON)
@Path("/releases/{releaseid:rel(?:\\d+)}/files")
public class ReleaseFileController extends FrsController {

    /**
     * Logger handed to the FileStorageUtil built in getFileStorageUtil.
     */
    private static final Logger smLogger =
            Logger.getLogger(ReleaseFileController.class);

    /**
     * Null until getFileStorageUtil first runs, then reused for later calls on this controller
     * instance.
     */
    private FileStorageUtil fileStorageUtil;

    /**
     * Injected storage service passed to FileStorageUtil when that helper is first built.
     */
    @Inject
    private FileStorageService fileStorageService;

    /**
     * Lists the files of one release and links the result to this collection.
     */
    @GET
    @ApiOperation(value = "Gets release files.", response = GetReleasesEntity.class,
        nickname = "getFiles")
    @ApiResponses(value = {
        @ApiResponse(code = HttpServletResponse.SC_OK, message = "Files retrieved successfully."),
        @ApiResponse(code = HttpServletResponse.SC_FORBIDDEN, message = "Permission denied"),
        @ApiResponse(code = HttpServletResponse.SC_NOT_FOUND, message = "No such release")})
    public Response getFiles(@PathParam("releaseid") String releaseId,
        @Context UserSessionKey sessionKey, @Context UserDO userDO,
        @Context ResourceSpace resourceSpace) throws SfApplicationException {

        FolderPath releasePath = getReleasePath(releaseId, sessionKey);
        // Files are listed for the release folder with the caller's session key, then the rows are
        // mapped using the resource space's version number.
        FrsFileList<FrsFileRow> fileList = frsService.listFrsFiles(releasePath, sessionKey);
        GetFilesEntity result = GetFilesEntity.fromFrsFileList(fileList,
                resourceSpace.getVersionNumber());

        // set links
        LinkMap links = new LinkMap();
        // The self link is built from this controller class and the release id from the path, such
        // as rel1001.
        Link selfLink = Link.to(ReleaseFileController.class, releaseId);
        links.addSelf(selfLink);
        result.setLinks(links);

        // create and send our HTTP response
        return Response.ok().entity(result).build();
    }

    /**
     * Registers a file in a release from content referenced by the body's file id, after a
     * create-file permission check on the release folder.
     */
    @POST
    @ApiOperation(value = "Creates release file", code = HttpServletResponse.SC_CREATED,
        consumes = MediaType.APPLICATION_JSON, nickname = "createFile",
        produces = MediaType.APPLICATION_JSON, response = GetFileEntity.class,
        responseHeaders = {
            @ResponseHeader(name = HttpHeaders.LOCATION, description = "FRS endpoint",
                    response = URI.class)})
    @ApiResponses(value = {
        @ApiResponse(code = HttpServletResponse.SC_CREATED, message = "File is created successfully."),
        @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Invalid parameter"),
        @ApiResponse(code = HttpServletResponse.SC_FORBIDDEN, message = "Permission denied")})
    public Response createFile(
        @ApiParam(value = "New file data", required = true) PostFileEntity fileEntity,
        @PathParam("releaseid") String releaseId, @Context UserSessionKey sessionKey,
        @Context UserDO userDO, @Context ResourceSpace resourceSpace) throws SfApplicationException {

        fileEntity.validate();
        FolderPath releasePath = getFolderPath(releaseId, sessionKey);

        // check permission
        accessControlService.checkPermission(userDO.getUsername(), releasePath.getProjectPath(),
                ReleaseType.CATEGORY_CREATE.CREATE_FRS_FILE, releasePath, sessionKey);
        // Storing comes after the permission check and before the record is created, because
        // createFrsFile needs both the key returned here and the size of the stored content.
        GuidKey fileKey = getFileStorageUtil().storeFile(fileEntity.getFileId(), userDO, sessionKey);

        // The body's file name fills both name arguments, the third argument is null and the
        // status is "active". The size is read from storage for the new key, not taken from the
        // request.
        FrsFileDO frsFileData = frsService.createFrsFile(releasePath, fileEntity.getFileName(), null,
                fileEntity.getMimeType(), fileEntity.getFileName(),
                getFileStorageUtil().getStoredFileSize(fileKey, sessionKey), fileKey,
                "active", sessionKey);

        GetFileEntity result = GetFileEntity.fromFrsFileDO(frsFileData,
                resourceSpace.getVersionNumber());

        URI location = null;
        // The location starts as "~/files/" followed by the new file id and is resolved against
        // the base URI; if that throws MalformedURLException, location stays null.
        Link locationLink = new Link("~/files/" + frsFileData.getId(), false);
        if (locationLink != null) {
            try {
                location = locationLink.toAbsoluteUri(resourceSpace.getBaseUri());
            } catch (MalformedURLException e) {
            }
        }
        // Strong ETag (false flag) holding the new file entity's version as a string.
        return Response.created(location).entity(result).tag(
                new EntityTag(String.valueOf(result.getVersion()), false)).build();
    }

    private FileStorageUtil getFileStorageUtil() {
        // The null check means the helper is built once; the two storage calls in createFile then
        // use the same instance.
        if(fileStorageUtil == null)
            fileStorageUtil = new FileStorageUtil(fileStorageService, frsService, null, null, null,
                accessControlService, coreService, smLogger);
        return fileStorageUtil;
    }
}
