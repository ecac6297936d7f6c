/*
 * Serves files under /files, all reached through one lazily created FileStorageUtil that holds
 * every injected service plus the class logger. Whole-file endpoints upload multipart data,
 * download by storage id, download a raw file inside an artifact or wiki container, and report a
 * file's size. A chunked protocol works in a fixed order: POST /chunks opens a session and returns
 * its id in a GuidKey, then POST /chunks/{id} appends multipart data as often as needed, and
 * DELETE /chunks/{id} ends the session. GET /chunks/{id} reads a byte range. Each endpoint only
 * translates the utility's result into status, headers and entity.
 */
package com.galroto.ctf.rest.filestorage.controller;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.filestorage.service.FileStorageService;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.rest.filestorage.FileStorageUtil;
import com.galroto.ctf.statistics.service.StatisticsService;
import com.galroto.rest.ErrorEntity;
import com.galroto.rest.auth.RequireAuthentication;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.activation.DataHandler;
import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

import org.apache.commons.io.IOUtils;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

@Api(value = "File Storage", consumes = "application/json", produces = "application/json")
@Path("/files")
public class FileStorageController extends AbstractController {

    /**
     * Passed to FileStorageUtil when it is built, so its log output is attributed to this
     * controller class.
     */
    private static final Logger smLogger = Logger.getLogger(FileStorageController.class);
    /**
     * Created by getFileStorageUtil on first use and reused for every later request served by this
     * instance.
     */
    private FileStorageUtil fileStorageUtil;
    @Inject
    private FileStorageService fileStorageService;
    @Inject
    private FrsService frsService;
    @Inject
    private DocumentService docService;
    @Inject
    private StatisticsService statisticsService;
    @Inject
    private AttachmentService attachmentService;
    @Inject
    private CoreService coreService;
    @Inject
    private AccessControlService accessControlService;

    @POST
    @ApiOperation(value = "Uploads a file", nickname = "uploadFile", notes =
            "To test in Swagger UI, do not copy the Model Schema JSON to the body.  "
                    + "Instead, set the body to something like this:\n"
                    + "\n"
                    + "<pre>"
                    + "--4321MyBoundary\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"mypicture.png\"\n"
                    + "Content-Type: image/png\n"
                    + "Content-Transfer-Encoding: base64\n"
                    + "\n"
                    + "<…file content in base64…>\n"
                    + "--4321MyBoundary--"
                    + "</pre>\n"
                    + "\n"
                    + " When using the API outside of Swagger, the boundary can be any value that "
                    + "does not also appear in the base64-encoded file content.  The boundary "
                    + "specified in the Content-Type request header should match the boundary used "
                    + "in the request body.  For example, if '4321MyBoundary' is used in the "
                    + "request body, then the header is:\n"
                    + "\n"
                    + "<pre>"
                    + "Content-Type: multipart/form-data; boundary=4321MyBoundary"
                    + "</pre>",
            response = GuidKey.class, code = 201, consumes = MediaType.MULTIPART_FORM_DATA)
    @ApiResponses(value = {@ApiResponse(code = 201, message = "File is uploaded"),
            @ApiResponse(code = 400, message =
                    "Missing file, wrong file Content-Type, file too large"),
            @ApiResponse(code = 403, message = "Permission denied")})
    @Consumes(MediaType.MULTIPART_FORM_DATA + "; boundary=4321MyBoundary")
    @RequireAuthentication
    public Response uploadFile(
            @ApiParam(value = "File", required = true) final MultipartFormDataInput input,
            @Context UserSessionKey sessionKey, @Context final UserDO userDO) throws SfApplicationException {
        // Parsing of the multipart input and any rejection of it happen inside
        // FileStorageUtil.uploadFile. Response.ok sends status 200 with the new file's GuidKey as
        // the entity.
        final GuidKey storageKey = getFileStorageUtil().uploadFile(input, userDO, sessionKey);
        return Response.ok().entity(storageKey).build();
    }

    @GET
    @ApiOperation(value = "Downloads a file", nickname = "downloadFile")
    @Path("/{fileStorageId:guid([-a-z0-9_]+)}")
    @RequireAuthentication
    public Response downloadFile(
            @ApiParam(value = "File storage identifier", required = true) @PathParam("fileStorageId") String fileStorageId,
            @Context UserSessionKey sessionKey, @Context final UserDO userDO) throws SfApplicationException {
        final DataHandler dataHandler = getFileStorageUtil().downloadFile(fileStorageId, userDO, sessionKey);
        try (InputStream in = dataHandler.getInputStream()) {
            // The whole file is buffered in memory so that Content-Length can be set exactly. A
            // file of N bytes therefore costs N bytes of heap per request. The input stream can be
            // closed when the try block exits because the data has already been copied into the
            // array.
            final byte[] bytes = IOUtils.toByteArray(in);
            final ResponseBuilder builder = Response.ok(new ByteArrayInputStream(bytes));
            builder.header(HttpHeaders.CONTENT_LENGTH, bytes.length);
            // The disposition carries no filename, so the client decides what to name the saved
            // file.
            builder.header(HttpHeaders.CONTENT_DISPOSITION, "attachment");
            builder.header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_OCTET_STREAM);
            return builder.build();
        } catch (IOException e) {
            // An IOException while reading the DataHandler's stream is rethrown as the
            // unchecked-style SfSystemException, which the declared throws clause does not list.
            throw new SfSystemException(e);
        }
    }

    @GET
    @ApiOperation(value = "Downloads a file directly using raw file id", nickname = "downloadFileDirect")
    @Path("/{containerId:(artf|wiki)(?:\\d+)}/{rawfileid}")
    @RequireAuthentication
    public Response downloadFileDirect(
            @ApiParam(value = "Container identifier (artifact or wiki)", required = true) @PathParam("containerId") String containerId,
            @ApiParam(value = "Raw file identifier", required = true) @PathParam("rawfileid") String rawfileid,
            @Context final UserSessionKey sessionKey, @Context final UserDO userDO) throws SfApplicationException {
        // Both ids go to FileStorageUtil together. Whatever relation between container and raw
        // file is required is decided there.
        final DataHandler dataHandler = getFileStorageUtil().downloadFileDirect(containerId, rawfileid, userDO, sessionKey);
        try (InputStream in = dataHandler.getInputStream()) {
            // The file is buffered fully in memory, exactly as in downloadFile, so that
            // Content-Length is exact.
            final byte[] bytes = IOUtils.toByteArray(in);
            final ResponseBuilder builder = Response.ok(new ByteArrayInputStream(bytes));
            builder.header(HttpHeaders.CONTENT_LENGTH, bytes.length);
            builder.header(HttpHeaders.CONTENT_DISPOSITION, "attachment");
            builder.header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_OCTET_STREAM);
            return builder.build();
        } catch (IOException e) {
            throw new SfSystemException(e);
        }
    }

    @GET
    @ApiOperation(value = "Gets size of file in bytes", response = Long.class, nickname = "getSize")
    @Path("/{fileStorageId:guid([-a-z0-9_]+)}/size")
    @RequireAuthentication
    public Response getSize(
            @ApiParam(value = "File storage identifier", required = true) @PathParam("fileStorageId") String fileStorageId,
            @Context UserSessionKey sessionKey, @Context final UserDO userDO) throws SfApplicationException {
        // The size in bytes is returned as the entity with status 200. Any error raised for an
        // unknown id comes from FileStorageUtil.
        final Long size = getFileStorageUtil().getSize(fileStorageId, userDO, sessionKey);
        return Response.ok().entity(size).build();
    }

    @POST
    @ApiOperation(value = "Starts a file upload session", code = 201, nickname = "startFileUpload", produces = MediaType.APPLICATION_JSON, response = GuidKey.class)
    @ApiResponses(value = {@ApiResponse(code = 201, message = "File upload session started"),
            @ApiResponse(code = 403, message = "Permission denied")})
    @Path("/chunks")
    @RequireAuthentication
    public Response startFileUpload(@Context UserSessionKey sessionKey, @Context final UserDO userDO) {
        // The returned string is the id that later write, read and endFileUpload calls must carry
        // in the /chunks/{id} path. It is wrapped in GuidKey and sent with status 200.
        String fileStorageId = getFileStorageUtil().startFileUpload(userDO, sessionKey);
        return Response.ok().entity(new GuidKey(fileStorageId)).build();
    }

    @POST
    @ApiOperation(value = "Appends data to file being uploaded", nickname = "write", notes =
            "To test in Swagger UI, do not copy the Model Schema JSON to the body.  "
                    + "Instead, set the body to something like this:\n"
                    + "\n"
                    + "<pre>"
                    + "--4321MyBoundary\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"mypicture.png\"\n"
                    + "Content-Type: image/png\n"
                    + "Content-Transfer-Encoding: base64\n"
                    + "\n"
                    + "<…file content in base64…>\n"
                    + "--4321MyBoundary--"
                    + "</pre>\n"
                    + "\n"
                    + " When using the API outside of Swagger, the boundary can be any value that "
                    + "does not also appear in the base64-encoded file content.  The boundary "
                    + "specified in the Content-Type request header should match the boundary used "
                    + "in the request body.  For example, if '4321MyBoundary' is used in the "
                    + "request body, then the header is:\n"
                    + "\n"
                    + "<pre>"
                    + "Content-Type: multipart/form-data; boundary=4321MyBoundary"
                    + "</pre>",
            response = GuidKey.class, code = 204, consumes = MediaType.MULTIPART_FORM_DATA)
    @ApiResponses(value = {@ApiResponse(code = 201, message = "Data is uploaded"),
            @ApiResponse(code = 400, message =
                    "Missing file, wrong file Content-Type, chunk too large"),
            @ApiResponse(code = 403, message = "Permission denied")})
    @Consumes(MediaType.MULTIPART_FORM_DATA + "; boundary=4321MyBoundary")
    @Path("/chunks/{fileStorageId:guid([-a-z0-9_]+)}")
    @RequireAuthentication
    public Response write(
            @ApiParam(value = "File", required = true) final MultipartFormDataInput input,
            @PathParam("fileStorageId") final String fileStorageId, @Context UserSessionKey sessionKey, @Context final UserDO userDO)
            throws SfApplicationException {
        // Appends this request's multipart data to the session named by fileStorageId. The
        // response is 204 with no body, so a client learns nothing here about the file's new size.
        getFileStorageUtil().write(input, fileStorageId, userDO, sessionKey);
        return Response.noContent().build();
    }

    @DELETE
    @ApiOperation(value = "Ends a file upload session", code = 204, nickname = "endFileUpload")
    @ApiResponses(value = {@ApiResponse(code = 204, message = "File upload session is ended"),
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such session", response = ErrorEntity.class)})
    @Path("/chunks/{fileStorageId:guid([-a-z0-9_]+)}")
    @RequireAuthentication
    public Response endFileUpload(@PathParam("fileStorageId") final String fileStorageId, @Context UserSessionKey sessionKey,
                                  @Context final UserDO userDO) throws SfApplicationException {
        // Ends the session opened by startFileUpload. This should be the last call in the chunked
        // upload sequence.
        getFileStorageUtil().endFileUpload(fileStorageId, userDO, sessionKey);
        return Response.noContent().build();
    }

    @GET
    @ApiOperation(value = "Reads bytes from a file", nickname = "read")
    @Path("/chunks/{fileStorageId:guid([-a-z0-9_]+)}")
    @RequireAuthentication
    public Response read(
            @DefaultValue("0") @QueryParam("offset") final Long offset,
            @DefaultValue("780000") @QueryParam("length") final Integer length,
            @ApiParam(value = "File storage identifier", required = true) @PathParam("fileStorageId") String fileStorageId,
            @Context UserSessionKey sessionKey, @Context final UserDO userDO) throws SfApplicationException {
        final byte[] bytes = getFileStorageUtil().read(fileStorageId, offset, length, userDO, sessionKey);
        // A null result from FileStorageUtil.read becomes 204 with no body, so callers must treat
        // 204 as having no bytes to return.
        if (bytes == null) {
            return Response.noContent().build();
        }
        final ResponseBuilder builder = Response.ok(new ByteArrayInputStream(bytes));
        // Content-Length is the number of bytes actually returned, which callers should use to
        // compute the next offset rather than assuming the requested length.
        builder.header(HttpHeaders.CONTENT_LENGTH, bytes.length);
        builder.header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_OCTET_STREAM);
        return builder.build();
    }

    /**
     * Unlike AttachmentFileController, this call supplies every service slot and the logger, so
     * all FileStorageUtil operations receive non-null collaborators from here.
     */
    private FileStorageUtil getFileStorageUtil() {
        if (fileStorageUtil == null) {
            fileStorageUtil = new FileStorageUtil(fileStorageService, frsService, docService, statisticsService, attachmentService, accessControlService, coreService, smLogger);
        }
        return fileStorageUtil;
    }

}
