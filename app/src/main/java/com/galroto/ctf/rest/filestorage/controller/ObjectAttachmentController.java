/*
 * Serves the attachments of one container object over REST, for both listing and upload. Both
 * methods first turn the path identifier into a typed key and run a permission check through a
 * shared helper that is built on first use. Listing reads the attachments and returns them as a
 * versioned collection entity with a self link. Upload lists the existing attachments, stores the
 * multipart files, and passes them to the service that matches the key's concrete type. It then
 * lists the attachments again and returns only the ids that were not in the first list.
 */
package com.galroto.ctf.rest.filestorage.controller;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.filestorage.service.FileStorageService;
import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.rest.filestorage.FileStorageUtil;
import com.galroto.ctf.rest.filestorage.entities.GetAttachmentsEntity;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.tracker.service.TrackerService;
import com.galroto.ctf.wiki.service.WikiService;
import com.galroto.rest.ErrorEntity;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.DocumentReviewKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PostKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiPageKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

@Api(value = "Attachments", consumes = "application/json", produces = "application/json")
@Path("/objects/{objectid}/attachments")
public class ObjectAttachmentController extends AbstractController {

    /**
     * Not injected; it stays null until getFileStorageUtil builds it, so every use goes through
     * that getter.
     */
    private FileStorageUtil fileStorageUtil;

    @Inject
    protected TrackerService trackerService;

    @Inject
    protected CoreService coreService;

    @Inject
    private AttachmentService attachmentService;

    @Inject
    private AccessControlService accessControlService;

    @Inject
    private FileStorageService fileStorageService;

    @Inject
    private DocumentService documentService;

    @Inject
    private WikiService wikiService;

    @Inject
    private DiscussionService discussionService;

    @GET
    @ApiOperation(value = "Gets the list of attachments for a given object", nickname = "getAttachments", response = GetAttachmentsEntity.class)
    @ApiResponses({ @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such object", response = ErrorEntity.class) })
    public Response getAttachments(@ApiParam(value = "Container object identifier", required = true)
    @PathParam("objectid")
    String objectid, @Context UserSessionKey sessionKey, @Context UserDO userDO, @Context ResourceSpace resourceSpace)
            throws SfApplicationException {

        // The concrete class of the returned key decides which service handles an upload, and the
        // key is used by every later call.
        ObjectKey objKey = coreService.getObjectKey(objectid, sessionKey);
        // The download check runs before any attachment data is read.
        getFileStorageUtil().checkPermissionForDownloadingAttachment(objKey, userDO, sessionKey);

        // The upload path calls this same listing with the same false argument, so both lists in
        // that path cover the same set.
        List<AttachmentData> attachments = attachmentService.listAttachments(objKey, false, sessionKey);
        // Each row is converted for the resource version of the current request.
        GetAttachmentsEntity entity = GetAttachmentsEntity.fromAttachmentList(attachments,
                resourceSpace.getVersionNumber());

        // The self link is built from the raw objectid string the client sent, not from the
        // resolved key.
        entity.getLinks().addSelf(Link.to(ObjectAttachmentController.class, objectid));

        return Response.ok().entity(entity).build();
    }

    @POST
    @ApiOperation(value = "Attaches the given file to the container object", nickname = "createAttachments", responseContainer = "List", response = String.class)
    @ApiResponses({ @ApiResponse(code = 200, message = "Attachments are successfully created", response = String.class, responseContainer = "List"),
            @ApiResponse(code = 400, message = "Missing/invalid file name, wrong file Content-Type, file too large", response = ErrorEntity.class),
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such container", response = ErrorEntity.class) })
    @Consumes(MediaType.MULTIPART_FORM_DATA + "; boundary=4321MyBoundary")
    public Response createAttachments(@ApiParam(value = "Container object identifier", required = true)
    @PathParam("objectid")
    String objectid, @ApiParam(value = "Multipart input('file' s and 'comment')", required = true)
    MultipartFormDataInput input, @Context UserSessionKey sessionKey, @Context UserDO userDO)
            throws SfApplicationException {

        StoredFileDO[] storedFiles = null;
        try {
            ObjectKey objKey = coreService.getObjectKey(objectid, sessionKey);
            // The returned container path is used only in the post branch below, where it is cast
            // to ItemPath.
            com.jalvinex.sf.server.types.Path path = getFileStorageUtil()
                    .checkPermissionForCreatingAttachment(objKey, userDO, sessionKey);

            // This snapshot must be taken before the upload and the attach call so the diff below
            // can tell which attachments are new.
            List<AttachmentData> beforeAttachments = attachmentService.listAttachments(objKey, false, sessionKey);
            storedFiles = getFileStorageUtil().uploadAttachmentFiles(input, userDO, sessionKey);

            // A null or empty result means no files were stored, so no service is called and 304
            // is returned.
            if (storedFiles != null && storedFiles.length > 0) {
                // Dispatch is by the key's runtime type. A key of any other type gets no service
                // call, and the diff below still runs.
                if (objKey instanceof ArtifactKey) {
                    // The comment part is optional; if it is missing, null is passed along with
                    // the files.
                    String comment = input.getFormDataPart("comment", String.class, null);
                    ArtifactKey artfKey = (ArtifactKey) objKey;
                    trackerService.setArtifactCommentAndAttachments(artfKey, comment, storedFiles, sessionKey);

                } else if (objKey instanceof WikiPageKey) {
                    WikiPageKey wpk = (WikiPageKey) objKey;
                    wikiService.addAttachment(wpk, storedFiles, sessionKey);
                } else if (objKey instanceof PostKey) {
                    // For a post, the path returned by the create check must be an ItemPath; any
                    // other Path subtype would raise ClassCastException here.
                    ItemPath itemPath = (ItemPath) path;
                    discussionService.addAttachments(itemPath, storedFiles, sessionKey);
                } else if (objKey instanceof DocumentReviewKey) {
                    // The files and the optional comment are sent together as one review response.
                    String comment = input.getFormDataPart("comment", String.class, null);
                    DocumentReviewKey drk = (DocumentReviewKey) objKey;
                    documentService.submitReviewResponse(drk, comment, storedFiles, sessionKey);
                }

                // The second listing reflects whatever the service call above actually attached.
                List<AttachmentData> afterAttachments = attachmentService.listAttachments(objKey, false, sessionKey);
                List<String> beforeIds = new ArrayList<String>();
                for (AttachmentData beforeAttachment : beforeAttachments) {
                    beforeIds.add(beforeAttachment.getAttachmentId());
                }
                List<String> ids = new ArrayList<String>();

                // Only report attachments that were added by this request
                for (AttachmentData afterAttachment : afterAttachments) {
                    // Example: before ids [a1, a2], after ids [a1, a2, a3, a4] gives [a3, a4], in
                    // the order of the second listing.
                    if (beforeIds.contains(afterAttachment.getAttachmentId())) {
                        continue;
                    }
                    ids.add(afterAttachment.getAttachmentId());
                }

                // The response body is a plain array of the new attachment ids.
                return Response.ok(ids.toArray(new String[] {})).build();
            } else {
                return Response.notModified().build();
            }
        } catch (IOException e) {
            // An IOException from the upload or from reading the comment part is rethrown as
            // SfSystemException.
            throw new SfSystemException(e);
        }
    }

    /**
     * Builds the helper on first call from the injected services, passing null for the constructor
     * slots this controller does not fill, and reuses that instance afterwards.
     */
    private FileStorageUtil getFileStorageUtil() {
        if (fileStorageUtil == null) {
            fileStorageUtil = new FileStorageUtil(fileStorageService, null, documentService, null, attachmentService,
                    accessControlService, coreService, null);
        }
        return fileStorageUtil;
    }
}
