/*
 * Serves a project's wiki pages over REST: reading one page by name, creating a page, and
 * returning paged lists of all pages or of orphaned pages. Each handler first turns the path's
 * project id, either a numeric proj id or a dotted projects. path, into a project path through the
 * inherited getProjectPath, then works through the injected core, access control and wiki
 * services. Response entities are built for the resource space's version number. Single-page
 * responses also carry the page version as a strong ETag. Creation stores the page text in file
 * storage before creating the page, and deletes that stored text again if any later step throws.
 */
package com.galroto.ctf.rest.wiki.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.wiki.entities.GetWikiPageEntity;
import com.galroto.ctf.rest.wiki.entities.GetWikiPagesEntity;
import com.galroto.ctf.rest.wiki.entities.PostWikiPageEntity;
import com.galroto.rest.ErrorEntity;
import com.galroto.rest.auth.RequireAuthentication;
import com.jalvinex.sf.common.wiki.WikiHelper;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;
import com.jalvinex.sf.server.services.wiki.WikiPageList;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiAppFolderType;
import com.jalvinex.sf.server.types.WikiApplication;
import com.jalvinex.sf.server.types.WikiPageKey;
import com.jalvinex.sf.server.types.WikiPageType;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

/**
 * This controller handles the wiki pages of a project
 */
@Api(value = "WikiPages", produces = "application/json", consumes = "application/json")
@Path("/projects/{projectId:((?:proj(?:\\d+))|(projects\\.[-a-z0-9_]+))}/pages")
public class ProjectWikiPagesController extends WikiController
{
    /**
     * Gets a wiki page data by name
     * @param projectId Project identifier
     * @param name Wiki page name
     * @param version Wiki page version, negative for the current one
     * @param includeText Include wiki page text?
     * @param sessionKey User session key
     * @param userDO User data object
     * @param resourceSpace Resource space
     * @return HTTP response
     * @throws SfApplicationException
     */
    @GET
    @ApiOperation(value = "Gets wiki page data by name",
                  response = GetWikiPageEntity.class, nickname = "getWikiPageByName",
                  responseHeaders =
                          @ResponseHeader(name = "ETag", description = "Wiki page data version",
                                          response = String.class))
    @ApiResponses(value = {@ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
                           @ApiResponse(code = 404, message = "No such wiki page/project", response = ErrorEntity.class),})
    @Path("/by-name/{name}")
    public Response getWikiPageByName(
        @PathParam("projectId") String projectId,
        @PathParam("name") String name,
        @ApiParam(value="Wiki page version", required = false, allowableValues = "range[0, infinity]")
        @QueryParam("version") @DefaultValue("-1") int version,
        @ApiParam(value="Include wiki page text?", required = false)
        @QueryParam("includeText") @DefaultValue("false") boolean includeText,
        @Context UserSessionKey sessionKey, @Context UserDO userDO,
        @Context ResourceSpace resourceSpace)
    throws SfApplicationException
    {
        // Throws NoSuchObjectException when the id resolves to an object that is not a project.
        ProjectPath prjPath = getProjectPath(projectId, sessionKey);
        FolderPath wikiAppPath = WikiApplication.getApplicationFolder(prjPath);
        // The page is addressed as an item named by the URL segment inside the project's wiki
        // application folder.
        ItemPath wikiPagePath = new ItemPath(wikiAppPath, name);
        ObjectKey wpObjKey = coreService.getObjectKey(wikiPagePath, sessionKey);
        // Runs before any page data is read, so the wiki service is reached only after this check
        // on the page path has returned.
        accessControlService.checkPermission(userDO.getUsername(), prjPath, WikiPageType.CATEGORY_VIEW.VIEW, wikiPagePath, sessionKey);
        
        // The key found for a path in the wiki folder is expected to be a wiki page key; any other
        // key type fails this cast with a ClassCastException.
        WikiPageKey wpk = (WikiPageKey) wpObjKey;
        // The default version of -1 selects the current page, while 0 or more asks for that stored
        // revision; for example, version=3 returns revision 3 of the page.
        WikiPageDO objDO = (version < 0) ? wikiService.getWikiPageData(wpk, sessionKey) : wikiService.getWikiPageData(wpk, version, sessionKey);
        GetWikiPageEntity entity = GetWikiPageEntity.fromWikiPageDO(objDO, resourceSpace.getVersionNumber());
        // The page source is fetched only on request, through a separate WikiHelper call on the
        // loaded page object.
        if (includeText) {
            entity.setText(WikiHelper.getWikiPageSource(sessionKey, objDO));
        }
        // The ETag is the page version as a non-weak tag, so a page at version 5 is tagged "5".
        return Response.ok().entity(entity).tag(new EntityTag(String.valueOf(objDO.getVersion()),
                                                              false)).build();
    }
    
    
    /**
     * Creates a new wiki page
     * @param projectId Project id
     * @param entity Wiki page data
     * @param sessionKey User session key
     * @param userDO   User data object
     * @param resourceSpace Resource space
     * @return HTTP response
     */
    @POST
    @ApiOperation(value = "Creates wiki page", response = GetWikiPageEntity.class,
                  nickname = "createWikiPage",
                  responseHeaders = { @ResponseHeader(name = "Location", description = "Wiki page endpoint",
                                          response = URI.class),
                                      @ResponseHeader(name = "ETag", description = "Wiki page data version",
                                          response = String.class) })
    @ApiResponses(value = {@ApiResponse(code = 400, message = "Invalid input", response = ErrorEntity.class),
                           @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
                           @ApiResponse(code = 404, message = "No such project", response = ErrorEntity.class),})
    public Response createWikiPage(
        @ApiParam(value = "Project identifier", required = true)
        @PathParam("projectId") String projectId,
        @ApiParam(value = "New wiki page data", required = true)
        PostWikiPageEntity entity,
        @Context UserSessionKey sessionKey, @Context UserDO userDO,
        @Context ResourceSpace resourceSpace)
    throws SfApplicationException
    {
        ProjectPath prjPath = getProjectPath(projectId, sessionKey);
        // A project group is answered as not found, so no wiki page can be created on it through
        // this endpoint.
        if (prjPath.isProjectGroup()) {
            throw new NoSuchObjectException(projectId);
        }
        FolderPath wikiAppPath = WikiApplication.getApplicationFolder(prjPath);
        // The create permission is checked on the wiki application folder before validation and
        // before anything is stored, so a refused request leaves no stored text behind.
        accessControlService.checkPermission(userDO.getUsername(), prjPath,
                                             WikiAppFolderType.CATEGORY_CREATE.CREATE_WIKI_PAGE,
                                             wikiAppPath, sessionKey);
        
        // The wiki folder is passed in, so the helper does not derive it again from the project
        // path.
        boolean requireComment =  isCommentRequiredOnPageEdit(prjPath, wikiAppPath, sessionKey);
        // Validation runs before the text is stored, so whether a comment is required is settled
        // before any storage call is made.
        entity.validate(requireComment);

        // The page body is stored as a UTF-8 text file, and its key and size are what
        // createWikiPage receives in place of the text.
        GuidKey fileKey = getFileStorageUtil().storeTextFile(entity.getText(), "utf-8", sessionKey);
        long fileSize = getFileStorageUtil().getStoredFileSize(fileKey, sessionKey);
        WikiPageDO newWp = null;
        
        // The project key lookup, the attachment copying and the page creation all sit inside this
        // try, so a failure in any of them reaches the cleanup below.
        try {
            ProjectKey prjKey = coreService.getProjectKey(prjPath, sessionKey);
            String pageName = entity.getName();
            // getStoredFiles copies each attachment into storage and returns null when the request
            // has no attachments.
            StoredFileDO[] files = getStoredFiles(entity.getAttachments(), userDO, sessionKey);
            // The page name is passed for both of the first two string arguments.
            newWp = wikiService.createWikiPage(prjKey, pageName, pageName, entity.getComment(),
                                                        fileKey, fileSize, files, sessionKey);    
        }
        catch (Exception exc) {
            // remove the stored page text before passing the failure on
            try {
                // An IOException while deleting is swallowed, so the caller sees the exception
                // that caused the cleanup.
                getFileStorageUtil().deleteStoredFile(fileKey, sessionKey, false);
            }
            catch (IOException exc1) {
            }
            // Java's precise rethrow lets this Exception variable be rethrown under the method's
            // throws clause, because the try body declares only SfApplicationException as a
            // checked exception.
            throw exc;
        }
        
        GetWikiPageEntity responseEntity = GetWikiPageEntity.fromWikiPageDO(newWp, resourceSpace.getVersionNumber());
        // The text is echoed from the request instead of being read back from storage.
        responseEntity.setText(entity.getText());
        URI location = null;
        try {
            // If the resource URI cannot be built, location stays null.
            location = resourceSpace.getUri(responseEntity);
        }
        catch (MalformedURLException exc) {
        }
        // Answers 201 Created with the new page's location, its entity, and an ETag holding the
        // version of the newly created page.
        return Response.created(location).
                        entity(responseEntity).tag(new EntityTag(String.valueOf(newWp.getVersion()),
                                                                 false)).build();
    }
    
    
    /**
     * Gets collection of project wiki pages
     * @param projectId Project identifier
     * @param recursive Include wiki pages in sub-projects?
     * @param offset Offset
     * @param count Max. number of wiki pages to be returned in a single response
     * @param sessionKey User session key
     * @param userDO User data object
     * @param resourceSpace Resource space
     * @return HTTP response
     * @throws SfApplicationException
     */
    @GET
    @ApiOperation(value = "Gets project wiki pages", 
                  response = GetWikiPagesEntity.class, nickname = "getProjectWikiPages")
    @ApiResponses(value = {@ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
                           @ApiResponse(code = 404, message = "No such project", response = ErrorEntity.class),})
    public Response getProjectWikiPages(
        @ApiParam(value = "Project identifier", required = true)
        @PathParam("projectId") String projectId,
        @ApiParam(value = "Include the pages in sub-projects?", required = false)
        @QueryParam("recursive") @DefaultValue("true") boolean recursive,
        @ApiParam(value = "Offset", required = false)
        @QueryParam("offset") @DefaultValue("0") int offset,
        @ApiParam(value = "Max. number of wiki pages to be returned in one call", required = false)
        @QueryParam("count") @DefaultValue("-1") int count,
        @Context UserSessionKey sessionKey, @Context UserDO userDO,
        @Context ResourceSpace resourceSpace)
    throws SfApplicationException
    {
        ProjectPath prjPath = getProjectPath(projectId, sessionKey);
        // The recursive flag, true by default, decides whether pages of sub-projects are listed as
        // well as the project's own pages.
        WikiPageList wpList = wikiService.listWikiPages(prjPath, null, null, recursive, true, true,
                                                        sessionKey);
        // The base path comes from the class-level path template with projectId filled in; only
        // the path is kept, so the builder starts without any query string.
        UriBuilder linkBuilder = 
            UriBuilder.fromPath(UriBuilder.fromResource(ProjectWikiPagesController.class).build(projectId).getPath());
        // Carrying recursive in the builder lets links made from it repeat the same listing mode.
        linkBuilder.queryParam("recursive", recursive);
        // Offset and count are handed to the entity together with the full page list, so the
        // slicing happens there and not in the wiki service call; count defaults to -1.
        GetWikiPagesEntity result = GetWikiPagesEntity.fromWikiPageList(wpList, offset, count,
                                                                         linkBuilder,
                                                                         resourceSpace.getVersionNumber());
        return Response.ok().entity(result).build();
    }
    
    
    /**
     * Gets collection of orphaned project wiki pages
     * @param projectId Project identifier
     * @param offset Offset
     * @param count Max. number of wiki pages to be returned in a single response
     * @param sessionKey User session key
     * @param userDO User data object
     * @param resourceSpace Resource space
     * @return HTTP response
     * @throws SfApplicationException
     */
    @GET
    @ApiOperation(value = "Gets orphaned project wiki pages", 
                  response = GetWikiPagesEntity.class, nickname = "getOrphanedProjectWikiPages")
    @ApiResponses(value = {@ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
                           @ApiResponse(code = 404, message = "No such project", response = ErrorEntity.class),})
    @RequireAuthentication
    @Path("/orphaned")
    public Response getOrphanedProjectWikiPages(
        @ApiParam(value = "Project identifier", required = true)
        @PathParam("projectId") String projectId,
        @ApiParam(value = "Offset", required = false)
        @QueryParam("offset") @DefaultValue("0") int offset,
        @ApiParam(value = "Max. number of wiki pages to be returned in one call", required = false)
        @QueryParam("count") @DefaultValue("-1") int count,
        @Context UserSessionKey sessionKey, @Context UserDO userDO,
        @Context ResourceSpace resourceSpace)
    throws SfApplicationException
    {
        ProjectPath prjPath = getProjectPath(projectId, sessionKey);
        // Orphaned pages are checked with a project-wide view permission instead of a check on
        // each page path.
        accessControlService.checkGeneralPermission(prjPath, WikiPageType.CATEGORY_VIEW.VIEW, sessionKey);
        WikiPageList wpList =  wikiService.listOrphanedWikiPages(prjPath, sessionKey);
        // fromMethod joins the class path with this method's /orphaned segment, and no recursive
        // parameter is added because the orphan listing does not take one.
        UriBuilder linkBuilder = 
            UriBuilder.fromPath(UriBuilder.fromMethod(ProjectWikiPagesController.class, "getOrphanedProjectWikiPages").build(projectId).getPath());
        GetWikiPagesEntity result = GetWikiPagesEntity.fromWikiPageList(wpList, offset, count,
                                                                         linkBuilder,
                                                                         resourceSpace.getVersionNumber());
        return Response.ok().entity(result).build();
    }
}
