/*
 * Reads and posts comments on a single object, where the object may be a tracker artifact or a
 * document review. Both endpoints resolve the object key and call checkForCommentPermission, which
 * picks the path to check based on the key type. GET checks the sort column, lists the comments,
 * sorts them and returns one page. POST rejects an empty body, writes the comment through the
 * tracker or document service, and answers 204, or 405 when the helper returns false.
 */
package com.galroto.ctf.rest.foundation.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.comment.service.CommentService;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.foundation.SortableCommentList;
import com.galroto.ctf.rest.foundation.entities.GetCommentsEntity;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.server.services.comment.CommentList;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.docman.DocumentReviewDO;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.DocumentReviewKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Api(value = "Comments",
     consumes = MediaType.APPLICATION_JSON,
     produces = MediaType.APPLICATION_JSON)
@Path("/objects/{objectid}/comments")
public class CommentController extends FoundationController {

    @Inject
    private CommentService commentService;
    @Inject
    private TrackerService trackerService;
    @Inject
    private DocumentService docService ;

    /**
     * Answers 200 with a GetCommentsEntity holding the page that offset and count select from the
     * sorted comments.
     */
    @GET
    @ApiOperation(value = "Gets the comments on the given object id",
                  nickname = "getObjectComments",
                  response = GetCommentsEntity.class)
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_OK,
                    message = "Success"),
            @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST,
                    message = "Invalid sort by column"),
            @ApiResponse(code = HttpServletResponse.SC_FORBIDDEN,
                    message = "Permission denied"),
            @ApiResponse(code = HttpServletResponse.SC_NOT_FOUND,
                    message = "Invalid object id")
    })
    public Response getObjectComments(
            @ApiParam(value = "Object id",
                      required = true)
            @PathParam("objectid") String objectid,

            @ApiParam(value = "Sort by column name",
                      required = false,
                      allowableValues = "id, objectId, dateCreated, transactionId")
            @DefaultValue("dateCreated") @QueryParam("sortby") String sortby,

            @ApiParam(value = "Offset",
                      required = false)
            @DefaultValue("0") @QueryParam("offset") int offset,

            @ApiParam(value = "Max. number of comments to be returned in one call",
                    required = false)
            @DefaultValue("-1") @QueryParam("count") int count,

            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {

        // The sort column is checked before any object lookup, so an unsupported sortby fails
        // before the object id is resolved.
        SortableCommentList.checkSortBy(sortby);
        ObjectKey objKey = coreService.getObjectKey(objectid, sessionKey);

        // Checks the view.view operation; its boolean result is not used here, whereas postComment
        // turns a false result into a 405.
        checkForCommentPermission(objKey, "view.view",
                userDO.getUsername(), sessionKey);


        final CommentList commentList = commentService.listComments(objKey, sessionKey);

        // Wraps the service list so it is ordered by the requested column before paging.
        SortableCommentList sortableList= new SortableCommentList(sortby, commentList);
        GetCommentsEntity result = GetCommentsEntity.fromCommentList(
                objectid, sortableList, offset, count, resourceSpace.getVersionNumber());

        return Response.ok().entity(result).build();
    }

    @POST
    @ApiOperation(value = "Posts a comment on the given object id",
                  nickname = "postComment")
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_NO_CONTENT,
                    message = "Success"),
            @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST,
                    message = "Invalid comment"),
            @ApiResponse(code = HttpServletResponse.SC_FORBIDDEN,
                    message = "Permission denied"),
            @ApiResponse(code = HttpServletResponse.SC_NOT_FOUND,
                    message = "Invalid object id"),
            @ApiResponse(code = HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                    message = "Posting comments on the specified object is not allowed")
    })
    public Response postComment(
            @ApiParam(value = "Object id",
                      required = false)
            @PathParam("objectid") String objectid,

            @ApiParam(value = "Comment",
            		  required = true)
            String comment,

            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {

        // The raw request body is the comment text; an empty body is rejected before the object is
        // looked up.
        if (StringUtil.isEmpty(comment)) {
            throw new InvalidInputException("comment");
        }

        ObjectKey objKey = coreService.getObjectKey(objectid, sessionKey);

        // Returns false only when the key is neither an ArtifactKey nor a DocumentReviewKey, and
        // that case becomes the 405 below.
        boolean permitted = checkForCommentPermission(objKey, "edit.edit",
                userDO.getUsername(), sessionKey);
        if (!permitted) {
            return Response.status(Response.Status.METHOD_NOT_ALLOWED).build();
        }
        
        // This branch order mirrors checkForCommentPermission, so every key that passed the check
        // reaches exactly one write branch.
        if (objKey instanceof ArtifactKey) {
        	ArtifactKey artfKey = (ArtifactKey) objKey;
        	//set comments on the artifact
 			trackerService.setArtifactCommentAndAttachments(artfKey,
 					comment, null, sessionKey);
        }else if (objKey instanceof DocumentReviewKey) {
			DocumentReviewKey drk = (DocumentReviewKey) objKey;
			// On a document review the comment is sent as a review response with no file attached.
			docService.submitReviewResponse(drk, comment,
					(StoredFileDO) null, sessionKey);
		}
        

        // A successful post returns 204 with no body.
        return Response.noContent().build();
    }

    /**
     * Checks the named operation, such as view.view or edit.edit, for the key's object type and
     * returns true once the check has run. Artifacts are checked against their own path, and
     * reviews against the path of the document version they review. Any other key type is not
     * checked and yields false.
     */
    private boolean checkForCommentPermission(ObjectKey key, String permission, String username,
            UserSessionKey sessionKey)
                    throws SfApplicationException {
        boolean result = false;
        if (key instanceof ArtifactKey) {
            // An artifact's permission is checked on its own object path.
            com.jalvinex.sf.server.types.Path objPath = coreService.getObjectPath(key, sessionKey);
            checkPermission(username, key.getObjectType().findOperationByName(permission), objPath, sessionKey);
            result = true;
        }else if (key instanceof DocumentReviewKey) {
			DocumentReviewKey drk = (DocumentReviewKey) key;
			// A review is resolved to its document version and then to that document, and the
			// check uses the document's object type and path.
			DocumentReviewDO drd = docService.getDocumentReviewData(
					drk, sessionKey);
			DocumentDO dd = docService.getDocumentData(
					drd.getDocumentVersionKey(), sessionKey);
			checkPermission(username, dd.getId().getObjectType()
					.findOperationByName(permission), dd.getPath(), sessionKey);
			result = true;
		}
        // Still false here for key types that neither branch handles.
        return result;
    }
}
