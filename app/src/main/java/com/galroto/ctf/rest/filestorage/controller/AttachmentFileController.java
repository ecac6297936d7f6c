/*
 * Exposes the stored file behind one attachment, addressed by an id of "atch" followed by digits
 * such as "atch1042". GET on the /file sub-path downloads it and DELETE on the base path removes
 * it. Both endpoints hand the id, user and session to a FileStorageUtil that is created on first
 * use. Download first resolves the attachment's metadata, then fetches the stored file by the raw
 * file GUID found there, then streams that file with download headers.
 */
package com.galroto.ctf.rest.filestorage.controller;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.filestorage.service.FileStorageService;
import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.rest.filestorage.FileStorageUtil;
import com.galroto.rest.ErrorEntity;
import com.galroto.rest.auth.RequireAuthentication;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;
import javax.mail.internet.MimeUtility;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;

@Api(value = "Attachments", consumes = "application/json", produces = "application/json")
@Path("/attachments/{attachmentid:atch(\\d+)}")
public class AttachmentFileController extends AbstractController {

    /**
     * Not injected. getFileStorageUtil builds it from the injected services on first use and keeps
     * it for later calls on this controller instance.
     */
    private FileStorageUtil fileStorageUtil;
    @Inject
    private AttachmentService attachmentService;
    @Inject
    private CoreService coreService;
    @Inject
    private AccessControlService accessControlService;
    @Inject
    private FileStorageService fileStorageService;
    @Inject
    private DocumentService documentService;

    @GET
    @ApiOperation(value = "Downloads an attachment file", nickname = "downloadAttachmentFile")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Attachment is successfully included in response", response = StreamingOutput.class),
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such container/attachment", response = ErrorEntity.class)})
    @Path("/file")
    @RequireAuthentication
    public Response downloadAttachmentFile(
            @ApiParam(value = "Attachment identifier", required = true) @PathParam("attachmentid") String attachmentid,
            @Context final UserSessionKey sessionKey, @Context final UserDO userDO) throws SfApplicationException {
        try {
            // Metadata must be resolved first, because both the raw file GUID used next and the
            // file name sent in the headers come from it.
            final AttachmentDO atchDo = getFileStorageUtil().getAttachmentData(attachmentid, userDO, sessionKey);
            final File file = getFileStorageUtil().fetchStoredFile(atchDo.getRawFileId().getGuid(), sessionKey);
            // write runs only when the container emits the response body, after this method has
            // returned. The file is therefore opened late and copied to the client in one pass
            // rather than held in memory. The finally block flushes the output and closes the
            // input even when the copy fails.
            StreamingOutput stream = new StreamingOutput() {
                @Override
                public void write(OutputStream os) throws IOException, WebApplicationException {
                    FileInputStream fis = new FileInputStream(file);
                    try {
                        IOUtils.copy(fis, os);
                    } finally {
                        os.flush();
                        fis.close();
                    }
                }
            };
            ResponseBuilder builder = Response.ok(stream);
            // The length is read from the file before streaming starts, so it must match the bytes
            // the stream copies.
            builder = builder.header(HttpHeaders.CONTENT_LENGTH, file.length());
            // With a null encoding argument, MimeUtility picks Q or B encoding itself and returns
            // an ASCII-only name unchanged. For example, "report.pdf" stays "report.pdf", while a
            // non-ASCII name becomes an RFC 2047 encoded-word. An unsupported charset raises
            // UnsupportedEncodingException, which the IOException handler below catches.
            final String encodedFileName = MimeUtility.encodeText(atchDo.getFileName(), StandardCharsets.UTF_8.name(), null);
            builder = builder.header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + encodedFileName);
            builder = builder.header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_OCTET_STREAM);
            return builder.build();
        } catch (IOException e) {
            throw new SfSystemException(e);
        }
    }

    @DELETE
    @ApiOperation(value = "Deletes an attachment file", nickname = "deleteAttachmentFile")
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Attachment is successfully deleted", response = StreamingOutput.class),
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such attachment", response = ErrorEntity.class)})
    public Response deleteAttachmentFile(
            @ApiParam(value = "Attachment identifier", required = true) @PathParam("attachmentid") String attachmentid,
            @Context final UserSessionKey sessionKey, @Context final UserDO userDO) throws SfApplicationException {
        // Deletion and any refusal are left to FileStorageUtil. On success the client gets 204
        // with no body.
        getFileStorageUtil().deleteAttachmentData(attachmentid, userDO, sessionKey);
        return Response.noContent().build();
    }

    /**
     * Passes null in the slots where FileStorageController passes its FrsService,
     * StatisticsService and logger. Any FileStorageUtil path that uses those arguments receives
     * null when reached from this controller.
     */
    private FileStorageUtil getFileStorageUtil() {
        if (fileStorageUtil == null) {
            fileStorageUtil = new FileStorageUtil(fileStorageService, null, documentService, null, attachmentService, accessControlService, coreService, null);
        }
        return fileStorageUtil;
    }
}
