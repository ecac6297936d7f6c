/*
 * Serves REST operations on a single wiki page addressed as /pages/wiki<digits>: reading its data
 * and optionally its text, deleting it, and patching it with new text and attachments. Each
 * handler resolves the path id to an item path, checks the caller's permission on the page's
 * project, then calls the wiki service. Inherited helpers supply key resolution, file storage and
 * the comment-required setting. Reads and updates send the page's version number as a strong ETag,
 * and an update must send that same value in If-Match, so a GET followed by a PATCH gives
 * optimistic concurrency.
 */
package com.galroto.ctf.rest.wiki.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.wiki.entities.GetWikiPageEntity;
import com.galroto.ctf.rest.wiki.entities.PatchWikiPageEntity;
import com.galroto.rest.EntityTagHelper;
import com.galroto.rest.ErrorEntity;
import com.galroto.rest.PATCH;
import com.jalvinex.sf.common.wiki.WikiHelper;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiPageKey;
import com.jalvinex.sf.server.types.WikiPageType;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The path template only matches ids made of "wiki" followed by one or more digits, for example
 * "wiki1042", and the whole string, prefix included, reaches the handlers as pageId.
 */
@Api(value = "WikiPages", consumes = MediaType.APPLICATION_JSON, produces = MediaType.APPLICATION_JSON)
@Path("/pages/{pageId:wiki(\\d+)}")
public class WikiPageController extends WikiController {

    @GET
    @ApiOperation(value = "Gets wiki page data by id",
            response = GetWikiPageEntity.class,
            nickname = "getWikiPage",
            responseHeaders = {
                    @ResponseHeader(
                            name = HttpHeaders.ETAG,
                            description = "Wiki page data version",
                            response = String.class
                    )
            }
    )
    @ApiResponses(value = { 
            @ApiResponse(code = HttpServletResponse.SC_FORBIDDEN, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = HttpServletResponse.SC_NOT_FOUND, message = "No such wiki page", response = ErrorEntity.class)
    })
    public Response getWikiPage(@PathParam("pageId") String pageId,
            @ApiParam(value = "Wiki page version", allowableValues = "range[0, infinity]") @DefaultValue("-1") @QueryParam("version") int version,
            @ApiParam(value = "Include wiki page text?") @DefaultValue("false") @QueryParam("includeText") boolean includeText,
            @Context UserSessionKey sessionKey, 
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // The id is resolved to a key and an item path first because the permission check needs
        // the project path and the item path, and that check runs before any page data is loaded.
        ObjectKey objKey = getObjectKey(pageId, sessionKey);
        ItemPath itemPath = getItemPath(objKey, sessionKey);
        accessControlService.checkPermission(userDO.getUsername(), itemPath.getProjectPath(), WikiPageType.CATEGORY_VIEW.VIEW, itemPath, sessionKey);
        // The cast relies on the resolved key being a wiki page key, which the wiki-only path
        // pattern is meant to ensure.
        final WikiPageKey wpk = (WikiPageKey) objKey;
        // A negative version, including the default -1 used when the query parameter is absent,
        // selects the current page, while zero or more asks the service for that stored version.
        WikiPageDO objDO = (version < 0) ? this.wikiService.getWikiPageData(wpk, sessionKey) : wikiService.getWikiPageData(wpk, version, sessionKey);
        GetWikiPageEntity entity = GetWikiPageEntity.fromWikiPageDO(objDO, resourceSpace.getVersionNumber());
        // The text comes from a separate WikiHelper lookup, so it is added only when includeText
        // is true; otherwise the text stays null and is left out of the JSON.
        if (includeText) {
            entity.setText(WikiHelper.getWikiPageSource(sessionKey, objDO));
        }
        // The ETag is the number of the version returned, marked strong, and it is the value a
        // later PATCH must send back in If-Match.
        return Response.ok().entity(entity).tag(new EntityTag(String.valueOf(objDO.getVersion()), false)).build();
    }
    
    @DELETE
    @ApiOperation(value = "Deletes wiki page data by id",
            nickname = "deleteWikiPage"
    )
    @ApiResponses(value = { 
            @ApiResponse(code = HttpServletResponse.SC_NO_CONTENT, message = "Wiki page is deleted"),
            @ApiResponse(code = HttpServletResponse.SC_FORBIDDEN, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = HttpServletResponse.SC_NOT_FOUND, message = "No such wiki page", response = ErrorEntity.class)
    })
    public Response deleteWikiPage(@PathParam("pageId") String pageId,
            @Context UserSessionKey sessionKey, 
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {
        ObjectKey objKey = getObjectKey(pageId, sessionKey);
        ItemPath itemPath = getItemPath(objKey, sessionKey);
        // Pages named "$ProjectHome" or "HomePage" are refused before the delete permission is
        // checked, so even users allowed to delete get a permission error for them.
        boolean isProjectHomePage = "$ProjectHome".equals(itemPath.getItemName());
        boolean isHomePage = "HomePage".equals(itemPath.getItemName());
        if (isProjectHomePage || isHomePage) {
            throw new PermissionDeniedException("Can't delete home page.");
        }
        accessControlService.checkPermission(userDO.getUsername(), itemPath.getProjectPath(), WikiPageType.CATEGORY_DELETE.DELETE, itemPath, sessionKey);
        final WikiPageKey wpk = (WikiPageKey) objKey;
        wikiService.deleteWikiPage(wpk, sessionKey);
        return Response.noContent().build();
    }
    
    @PATCH
    @ApiOperation(value = "Updates wiki page",
            response = GetWikiPageEntity.class,
            nickname = "updateWikiPage",
            responseHeaders = {
                    @ResponseHeader(
                            name = HttpHeaders.ETAG,
                            description = "Wiki page data version",
                            response = String.class
                    )
            }
    )
    @ApiResponses(value = { 
            @ApiResponse(code = HttpServletResponse.SC_NOT_MODIFIED, message = "Wiki page is not updated"),
            @ApiResponse(code = HttpServletResponse.SC_FORBIDDEN, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = HttpServletResponse.SC_NOT_FOUND, message = "No such wiki page", response = ErrorEntity.class)
    })
    public Response updateWikiPage(@PathParam("pageId") String pageId, 
            @ApiParam(value = "Updated wiki page data", required = true) PatchWikiPageEntity entity,
            @ApiParam(value = "Wiki page data version", required = true) @HeaderParam(HttpHeaders.IF_MATCH) EntityTag ifMatch,
            @Context UserSessionKey sessionKey, 
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // Edit permission is checked before the body is validated or the page is loaded.
        ItemPath itemPath = getItemPath(pageId, sessionKey);
        this.accessControlService.checkPermission(userDO.getUsername(), itemPath.getProjectPath(), WikiPageType.CATEGORY_EDIT.EDIT, itemPath, sessionKey);
        // Whether a comment is mandatory comes from the project's setting, and when it is, a
        // missing or empty comment fails here before anything is stored.
        entity.validate(isCommentRequiredOnPageEdit(itemPath.getProjectPath(), null, sessionKey));
        WikiPageDO wpd = wikiService.getWikiPageData(new WikiPageKey(pageId), sessionKey);
        // Editing the project home page also needs project admin permission, in addition to the
        // edit permission checked above.
        if ("$ProjectHome".equals(wpd.getName())) {
            // Check project admin permission
            this.accessControlService.checkPermission(userDO.getUsername(), itemPath.getProjectPath(), ProjectType.CATEGORY_ADMIN.ADMIN, itemPath.getProjectPath(), sessionKey);
        }
        // The If-Match tag is compared with the current stored version before any change. For
        // example, a client that read version 7 while another edit made it 8 fails here instead of
        // overwriting that edit.
        EntityTagHelper.validateIfMatch(ifMatch, new EntityTag(String.valueOf(wpd.getVersion()), false));
        // The current text is kept both to decide whether the patch changes anything and to fill
        // the response when the patch carries no text.
        String currentText = WikiHelper.getWikiPageSource(sessionKey, wpd);
        // When update reports no change, the handler answers 304 with the unchanged version tag
        // and stores nothing.
        if (!entity.update(wpd, currentText)) {
            return Response.notModified().tag(new EntityTag(String.valueOf(wpd.getVersion()))).build();
        }
        // New text is written to file storage first, and its key and size are put on the page data
        // before the page is saved.
        GuidKey fileKey = null;
        if (entity.getText() != null) {
            fileKey = getFileStorageUtil().storeTextFile(entity.getText(), "utf-8", sessionKey);
            wpd.setFileKey(fileKey);
            wpd.setFileSize(getFileStorageUtil().getStoredFileSize(fileKey, sessionKey));
        }
        // If resolving the attachments or saving the page fails, the text file stored just above
        // is deleted so it is not left orphaned. A failure of that deletion is ignored, and the
        // original exception is rethrown.
        try {
            StoredFileDO[] files = getStoredFiles(entity.getAttachments(), userDO, sessionKey);
            wikiService.setWikiPageData(wpd, files, sessionKey);
        } catch (Exception exc) {
            if (fileKey != null) {
                try {
                    getFileStorageUtil().deleteStoredFile(fileKey, sessionKey, false);
                } catch (IOException exception) {
                    // ignore
                }
            }
            throw exc;
        }
        // The page is reloaded after saving so that the response and its ETag carry the version as
        // it stands after the save, not the one read before it.
        wpd = wikiService.getWikiPageData(wpd.key(), sessionKey);
        GetWikiPageEntity responseEntity = GetWikiPageEntity.fromWikiPageDO(wpd, resourceSpace.getVersionNumber());
        // The response text is the new text, or the unchanged current text when the patch only
        // added attachments.
        responseEntity.setText((entity.getText() == null) ? currentText : entity.getText());
        return Response.ok().entity(responseEntity).tag(new EntityTag(String.valueOf(wpd.getVersion()), false)).build();
    }
    
}
