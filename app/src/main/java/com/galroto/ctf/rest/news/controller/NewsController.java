/*
 * Exposes news posts as a REST collection at /posts, with list, read, create, delete and
 * partial-update operations. Each call that targets a single post or a project first turns the
 * text identifier into a typed path through the core service. It then asks the access-control
 * service for the matching view, edit, delete or create permission before the news service reads
 * or changes anything. Results are wrapped in hypermedia entities stamped with the resource
 * space's version number, and reads and creates also carry the post version as an ETag.
 */
package com.galroto.ctf.rest.news.controller;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.news.NewsPostData;
import com.galroto.ctf.news.service.NewsService;
import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.news.entities.GetNewsPostEntity;
import com.galroto.ctf.rest.news.entities.GetNewsPostsEntity;
import com.galroto.ctf.rest.news.entities.PatchNewsPostEntity;
import com.galroto.ctf.rest.news.entities.PostNewsPostEntity;
import com.galroto.rest.ErrorEntity;
import com.galroto.rest.PATCH;
import com.jalvinex.sf.server.services.news.NewsPostDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ItemType;
import com.jalvinex.sf.server.types.NewsAppFolderType;
import com.jalvinex.sf.server.types.NewsApplication;
import com.jalvinex.sf.server.types.NewsPostType;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.DELETE;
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

@Api(value = "Posts", consumes = "application/json", produces = "application/json")
@Path("/posts")
public class NewsController extends AbstractController
{

    /**
     * Performs every read and write of post data; the controller itself keeps no post state
     * between requests.
     */
    @Inject
    private NewsService newsService;

    /**
     * Used only to resolve identifiers into object keys and paths, in the two private lookup
     * helpers.
     */
    @Inject
    private CoreService coreService;
    
    /**
     * Consulted before each single-post read, edit or delete and before each create. Its result is
     * never inspected, so the request continues only when it does not throw.
     */
    @Inject
    protected AccessControlService accessControlService;

    /**
     * Lists posts from one of four project scopes named by projectSource. The name is mapped to
     * the numeric source type the news service expects, and the list is wrapped with the requested
     * count. A self link and a "create" link are then attached.
     */
    @GET
    @ApiOperation(value = "Gets news posts associated with user's projects.", response = GetNewsPostsEntity.class,
            nickname = "getNewsPosts",
            notes = "Project Source definitions:\n"
                + "- my: Projects that current user has direct membership (Default/Fallback),\n"
                + "- group: Projects that current user has direct and group membership,\n"
                + "- community: Community projects,\n" + "- all: Projects that user has access to view.\n")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "News posts retrieved successfully.") })
    public Response getNewsPosts(
            @ApiParam(value = "Max. number of news posts to be returned. 0 is for no-limit.",
                    allowableValues = "range[0, infinity]", required = false)
            @DefaultValue("0") @QueryParam("count") int count,
            @ApiParam(value = "Source projects of the news posts",
                      allowableValues = "my, group, community, all", required = false)
            @DefaultValue("my") @QueryParam("projectSource") String projectSource,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace
            ) throws SfApplicationException
    {

        // Switching on a null String throws NullPointerException, so null is mapped to "my" first.
        // The self link below still checks the original value.
        String useSource = projectSource == null ? "my" : projectSource;
        int sourceType = -1;
        // Maps each source name to its code: my=0, group=1, community=2, all=3. For example,
        // projectSource=community yields 2. Any other text, including a different letter case such
        // as "My", yields -1.
        switch (useSource) {
            case "my":
                sourceType = 0;
                break;
                
            case "group":
                sourceType = 1;
                break;
                
            case "community":
                sourceType = 2;
                break;

            case "all":
                sourceType = 3;
                break;
                
            default:
                sourceType = -1;
                break;
        }
        
        // An unrecognised source skips the service call entirely and returns an empty list rather
        // than an error.
        List<NewsPostData> newsPostList = sourceType < 0 ?
                new ArrayList<NewsPostData>() :
                newsService.getNewsForRest(sourceType, count, sessionKey);
        // The same count is passed both to the service and to the entity builder. With count=0 the
        // service receives 0 as well.
        GetNewsPostsEntity result =
            GetNewsPostsEntity.fromNewsPostList(newsPostList, count, resourceSpace.getVersionNumber());
        LinkMap linkMap = result.getLinks();
        
        // add self link
        UriBuilder uriBuilder = UriBuilder.fromResource(NewsController.class);
        // The self link rebuilds the request URI from the class's /posts path. For count=5 and
        // projectSource=all it becomes "~/posts?count=5&projectSource=all". An unrecognised
        // projectSource is echoed back as given.
        uriBuilder.queryParam("count", count);
        if (projectSource != null) {
            uriBuilder.queryParam("projectSource", projectSource);
        }
        Link selfLink = new Link("~" + uriBuilder.build().toString());
        linkMap.addSelf(selfLink);

        // add 'create' link, relative to the root uri
        linkMap.add("create", Link.to(NewsController.class).getHref(), "POST");

        return Response.ok().entity(result).build();
    }

    /**
     * Returns one post with a weak ETag, whose second EntityTag argument is true, built from the
     * post's version. The path template only matches identifiers of the form "news" followed by
     * digits, such as news1234. The whole string is then used as the lookup id.
     */
    @GET
    @ApiOperation(value = "Gets news post data by id.", response = GetNewsPostEntity.class,
            nickname = "getNewsPost",
            responseHeaders = @ResponseHeader(name = "ETag", description = "News post data version",
                                              response = String.class))
    @ApiResponses(value = { @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such news post", response = ErrorEntity.class)})
    @Path("/{postId:news(\\d+)}")
    public Response getNewsPost(
            @PathParam("postId") String postId,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace
            ) throws SfApplicationException 
    {
        ItemPath itemPath = getItemPath(postId, sessionKey);
        // The VIEW check runs on the item within its own project before any post data is loaded,
        // so a denied caller never triggers the read.
        accessControlService.checkPermission(userDO.getUsername(), itemPath.getProjectPath(), NewsPostType.CATEGORY_VIEW.VIEW,
                itemPath, sessionKey);
        
        NewsPostDO newsPostDO = newsService.getNewsPostData(itemPath, sessionKey);
        GetNewsPostEntity newsPostEntity = GetNewsPostEntity.fromNewsPostDO(newsPostDO, resourceSpace.getVersionNumber());
        return Response.ok().entity(newsPostEntity).tag(new EntityTag(String.valueOf(newsPostEntity.getVersion()), true))
                .build();
    }

    /**
     * Creates a post in the project named by the request body and answers 201 with the new post, a
     * Location URI and a strong ETag. The steps run in a fixed order: validate the body, resolve
     * the project, then check CREATE_POST on the project's news application folder. Only after all
     * three does the post get created.
     */
    @POST
    @ApiOperation(value = "Creates news post", code = 201,
            consumes = "application/json", produces = "application/json",
            nickname = "createNewsPost", response = GetNewsPostEntity.class,
            responseHeaders = @ResponseHeader(name = "Location", description = "News endpoint",
                    response = URI.class))
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "News post is created successfully."),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied")})
    public Response createNewsPost(
            @ApiParam(value = "New news post data", required = true) PostNewsPostEntity newsEntity,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO, 
            @Context ResourceSpace resourceSpace
            ) throws SfApplicationException
    {
        // Validation runs before any lookup, so a malformed body fails without touching the core
        // or access-control services.
        newsEntity.validate();
        
        ProjectPath projectPath = getProjectPath(newsEntity.getProjectId(), sessionKey);

        // Permission to post is checked against the project's news application folder rather than
        // the project itself.
        FolderPath newsFolderPath = NewsApplication.getApplicationFolder(projectPath);
        accessControlService.checkPermission(userDO.getUsername(), projectPath, NewsAppFolderType.CATEGORY_CREATE.CREATE_POST,
                 newsFolderPath, sessionKey);
        
        NewsPostDO newsPostDO = newsService.createNewsPost(projectPath, newsEntity.getTitle(), newsEntity.getBody(), sessionKey);
        GetNewsPostEntity result = GetNewsPostEntity.fromNewsPostDO(newsPostDO, resourceSpace.getVersionNumber());

        URI location = null;
        // The Location link is derived from the getNewsPost mapping using the new post's guid. It
        // therefore points at the same URI a client would use to read the post.
        Link locationLink =
            Link.toMethod(NewsController.class, "getNewsPost", new Object[] { newsPostDO.getId().getGuid() });
        // If no link can be built, or it cannot be made absolute against the base URI, location
        // stays null. The post is still created and returned in either case.
        if (locationLink != null) {
            try {
                location = locationLink.toAbsoluteUri(resourceSpace.getBaseUri());
            } catch (MalformedURLException e) {
                // ignore
            }
        }

        return Response.created(location).entity(result)
                .tag(new EntityTag(String.valueOf(result.getVersion()), false)).build();
    }


    /**
     * Removes a post after a DELETE permission check on that item and answers 204 with no body.
     */
    @DELETE
    @ApiOperation(value = "Deletes a news post", code = 204, nickname = "deleteNewsPost")
    @ApiResponses(value = { @ApiResponse(code = 204, message = "News post is deleted."),
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such news post", response = ErrorEntity.class) })
    @Path("/{postId:news(\\d+)}")
    public Response deleteNewsPost(
            @PathParam("postId") String postId, 
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO
            ) throws SfApplicationException
    {
        ItemPath itemPath = getItemPath(postId, sessionKey);
        accessControlService.checkPermission(userDO.getUsername(), itemPath.getProjectPath(), NewsPostType.CATEGORY_DELETE.DELETE,
                itemPath, sessionKey);
        newsService.deleteNewsPost(itemPath, sessionKey);
        return Response.noContent().build();

    }

    /**
     * Applies a partial update: a null title or body in the request keeps the stored value. For
     * example, a body-only patch re-sends the current title together with the new body. The post
     * is read again after the write, so the response shows the stored result. Unlike getNewsPost,
     * no ETag is set on this response.
     */
    @PATCH
    @ApiOperation(value = "Updates news post data by id", response = GetNewsPostEntity.class,
    consumes="application/json",
    nickname="updateNewsPost")
    @ApiResponses(value={
        @ApiResponse(code=403, message="Permission denied", response=ErrorEntity.class),
        @ApiResponse(code=404, message="No such news post", response=ErrorEntity.class) })
    @Path("/{postId:news(\\d+)}")
    public Response updateNewsPost(
            @ApiParam(value="Updated repository info", required = true) PatchNewsPostEntity newsPostEntity,
            @PathParam("postId") String postId,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace
            ) throws SfApplicationException
    {
        // Validation comes first, so a bad patch is rejected before the post identifier is
        // resolved or permission is checked.
        newsPostEntity.validate();
        ItemPath itemPath = getItemPath(postId, sessionKey);
        accessControlService.checkPermission(userDO.getUsername(), itemPath.getProjectPath(), NewsPostType.CATEGORY_EDIT.EDIT,
                itemPath, sessionKey);
        
        NewsPostDO newsPostDO = newsService.getNewsPostData(itemPath, sessionKey);
        // Filling gaps from the current post lets setNewsPost always receive both fields, even
        // when the client sent only one.
        String title = newsPostEntity.getTitle() == null ? newsPostDO.getTitle() : newsPostEntity.getTitle();
        String body = newsPostEntity.getBody() == null ? newsPostDO.getBody() : newsPostEntity.getBody();
        newsService.setNewsPost(itemPath, title, body, sessionKey);
        // Re-reading after setNewsPost returns whatever the service stored, rather than echoing
        // the request values.
        newsPostDO = newsService.getNewsPostData(itemPath, sessionKey);
        GetNewsPostEntity getNewsPostEntity = GetNewsPostEntity.fromNewsPostDO(newsPostDO, resourceSpace.getVersionNumber());
        return Response.ok().entity(getNewsPostEntity).build();
    }

    
    /**
     * Gets the associated ProjectPath based on the project id specified.
     * 
     * @param projectIdStr ID or Path of the project
     * @return Associated ProjectPath
     * @throws NoSuchObjectException If specified project id does not exist
     */
    private ProjectPath getProjectPath(String projectIdStr, UserSessionKey sessionKey) throws NoSuchObjectException 
    {
        // Text beginning with "projects." is treated as a project path, such as projects.alpha.
        // Anything else, such as proj1001, is looked up directly as an object id. No other prefix
        // is distinguished.
        ObjectKey objKey = null;
        if (projectIdStr.startsWith("projects.")) {
            ProjectPath tmpPath = new ProjectPath(projectIdStr);
            objKey = coreService.getObjectKey(tmpPath, sessionKey);
        } else {
            objKey = coreService.getObjectKey(projectIdStr, sessionKey);
        }

        // A key that resolves to something other than a project is reported as
        // NoSuchObjectException with the original text. It is not reported as a type mismatch.
        if (!objKey.getObjectType().equals(ProjectType.getType())) {
            throw new NoSuchObjectException(projectIdStr);
        }

        return (ProjectPath) coreService.getObjectPath(objKey, sessionKey);
    }
    
    
    /**
     * Gets the associated ItemPath based on the identifier param specified.
     * 
     * @param itemId ID of the item
     * @return Associated ItemPath
     * @throws NoSuchObjectException If specified identifier does not exist
     */
    private ItemPath getItemPath(String itemId, UserSessionKey sessionKey) throws NoSuchObjectException 
    {
        // Any identifier is accepted here. The type check below is what limits the result to
        // items.
        ObjectKey objectKey = coreService.getObjectKey(itemId, sessionKey);
        // The cast to Object keeps the instanceof test compiling whatever getObjectType's declared
        // type is. A key whose type is not an ItemType is reported as missing.
        if (!((Object) objectKey.getObjectType() instanceof ItemType)) {
            throw new NoSuchObjectException(itemId);
        }
        return (ItemPath) coreService.getObjectPath(objectKey, sessionKey);
    }
}
