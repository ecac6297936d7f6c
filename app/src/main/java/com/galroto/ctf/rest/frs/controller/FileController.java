/*
 * Serves single release files addressed by ids of the form frs followed by digits: reading file
 * data, fetching the file-storage id used for downloads, and deleting a file. The read and delete
 * paths follow the same steps. Each resolves the id to an item path through the shared base class,
 * checks a view or delete permission on the file's project, and only then calls the release
 * service. The storage-id path instead hands the lookup to a file-storage helper, which is created
 * on first use and kept in a field.
 */
package com.galroto.ctf.rest.frs.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.filestorage.service.FileStorageService;
import com.galroto.ctf.rest.filestorage.FileStorageUtil;
import com.galroto.ctf.rest.frs.entities.GetFileEntity;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.rest.ErrorEntity;
import com.jalvinex.sf.server.services.frs.FrsFileDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FrsFileType;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import javax.inject.Inject;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Api(value = "Files", consumes= MediaType.APPLICATION_JSON,produces=MediaType.APPLICATION_JSON)
@Path("/files")
public class FileController extends FrsController {
    /**
     * Logger handed to the file-storage helper, so the helper's messages are attributed to this
     * controller.
     */
    private static final Logger smLogger = Logger.getLogger(FileController.class);
    /**
     * Built lazily by getFileStorageUtil and null until the first storage-id request, so read it
     * only through that method.
     */
    private FileStorageUtil fileStorageUtil;
    
    @Inject
    protected FileStorageService fileStorageService;
    
    /**
     * The id must be frs plus one or more digits, e.g. frs1234; a value such as frsABC or 1234
     * does not match the path template and is not routed to this method.
     */
    @GET
    @ApiOperation(value = "Gets file data by id",
            response = GetFileEntity.class,
            nickname = "getFile",
            responseHeaders = {
                    @ResponseHeader(name = HttpHeaders.ETAG, response = String.class, description = "File data version")
            })
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such file", response = ErrorEntity.class)
    })
    @Path("/{frsfileid:frs(?:\\d+)}")
    public Response getFile(@PathParam("frsfileid") String frsFileId,
                            @Context UserSessionKey sessionKey,
                            @Context UserDO userDO,
                            @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // Raises NoSuchObjectException when the id names something that is not an item, before any
        // permission check runs.
        ItemPath itemPath = getItemPath(frsFileId, sessionKey);

        // The permission is checked against the project that holds the file, taken from the
        // resolved item path.
        accessControlService.checkPermission(userDO.getUsername(), itemPath.getProjectPath(),
                FrsFileType.CATEGORY_VIEW.VIEW, itemPath, sessionKey);

        FrsFileDO frsFileDO = frsService.getFrsFileData(itemPath, sessionKey);
        GetFileEntity fileEntity = GetFileEntity.fromFrsFileDO(frsFileDO, resourceSpace.getVersionNumber());

        // The ETag is weak (second argument true) and carries the entity version, e.g. version 3
        // gives W/"3".
        return Response.ok().entity(fileEntity).tag(
                new EntityTag(String.valueOf(fileEntity.getVersion()), true)).build();
    }

    @GET
    @ApiOperation(value = "Gets file storage id for download",
            response = GuidKey.class,
            nickname = "getFileStorageId")
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such file", response = ErrorEntity.class)
    })
    @Path("/{frsfileid:frs(?:\\d+)}/file-id")
    public Response getFileStorageId(@PathParam("frsfileid") String frsFileId,
                                     @Context UserSessionKey sessionKey,
                                     @Context UserDO userDO,
                                     @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // The helper resolves the id and user to a storage id; this method only wraps that string
        // in a GuidKey for the response body.
        String fileStorageId = getFileStorageUtil().getFrsFileId(frsFileId, userDO, sessionKey);

        GuidKey fileKey = new GuidKey(fileStorageId);

        return Response.ok().entity(fileKey).build();
    }

    @DELETE
    @ApiOperation(value = "Deletes a file",
            code = 204,
            nickname = "deleteFile")
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "File is deleted."),
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such file", response = ErrorEntity.class)
    })
    @Path("/{frsfileid:frs(?:\\d+)}")
    public Response deleteFile(@PathParam("frsfileid") String frsFileId,
                               @Context UserSessionKey sessionKey,
                               @Context UserDO userDO) throws SfApplicationException {
        // Same resolution and not-found rule as getFile, but the delete permission is required
        // before the service removes the file.
        ItemPath itemPath = getItemPath(frsFileId, sessionKey);

        accessControlService.checkPermission(userDO.getUsername(), itemPath.getProjectPath(),
                FrsFileType.CATEGORY_DELETE.DELETE, itemPath, sessionKey);

        frsService.deleteFrsFile(itemPath, sessionKey);

        // Success answers 204 with no body.
        return Response.noContent().build();
    }

    private FileStorageUtil getFileStorageUtil() {
        // The injected services are captured into the helper when it is built, so they must
        // already be set on the first call; later calls reuse the same helper.
        if (fileStorageUtil == null) {
            fileStorageUtil = new FileStorageUtil(fileStorageService, frsService, null, null, null,
                    accessControlService, coreService, smLogger);
        }
        return fileStorageUtil ;
    }
}
