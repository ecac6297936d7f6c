/*
 * Lists news posts for one project at /projects/{projectId}/posts. The projectId is matched by the
 * path pattern and resolved to a ProjectPath through the core service. All of that project's posts
 * are fetched from the news service and then wrapped together with the requested count and the
 * resource space version. A self link built from the same projectId is attached, and no
 * access-control check is made in this class.
 */
package com.galroto.ctf.rest.news.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.news.NewsPostData;
import com.galroto.ctf.news.service.NewsService;
import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.news.entities.GetNewsPostsEntity;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Api(value = "Posts", produces = "application/json", consumes = "application/json")
@Path("/projects/{projectId:((?:proj(?:\\d+))|(projects\\.[-a-z0-9_]+))}/posts")
public class ProjectNewsController extends AbstractController
{

    @Inject
    private NewsService newsService;
    
    @Inject
    private CoreService coreService;
    
    @GET
    @ApiOperation(value = "Gets news posts associated with a project.",
            response = GetNewsPostsEntity.class, nickname = "getProjectNewsPosts")
    @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "News posts retrieved successfully."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "No such project") })
    public Response getProjectNewsPosts(
            @PathParam("projectId") String projectId,
            @ApiParam(value = "Max. number of news posts to be returned", 
                      allowableValues = "range[1, infinity]", required = false)
            @DefaultValue("10") @QueryParam("count") int count,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace
            ) throws SfApplicationException
    {
        // Resolution fails with NoSuchObjectException when the identifier names no object or names
        // something other than a project.
        ProjectPath projectPath = getProjectPath(projectId, sessionKey);
        // The whole project list is fetched here. The count is applied only when the entity is
        // built from it.
        List<NewsPostData> newsPostList =
            newsService.getNewsForSOAP(projectPath, sessionKey);
        GetNewsPostsEntity result =
            GetNewsPostsEntity.fromNewsPostList(newsPostList, count, resourceSpace.getVersionNumber());
        
        LinkMap linkMap = result.getLinks();
        // The self link is rebuilt from the class path using the projectId exactly as received. A
        // request by path therefore gets a path-based self link, and a request by id gets an
        // id-based one.
        linkMap.addSelf(Link.to(ProjectNewsController.class, new Object[] { projectId }));
        return Response.ok().entity(result).build();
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
        // This repeats the lookup in NewsController; a change to one copy needs the same change in
        // the other.
        ObjectKey objKey = null;
        // A "projects." prefix means a path, such as projects.alpha. The other form the path
        // pattern allows, such as proj1001, is looked up as an object id.
        if (projectIdStr.startsWith("projects.")) {
            ProjectPath tmpPath = new ProjectPath(projectIdStr);
            objKey = coreService.getObjectKey(tmpPath, sessionKey);
        } else {
            objKey = coreService.getObjectKey(projectIdStr, sessionKey);
        }

        // The type check is still needed after the path pattern, because a proj-style id only
        // shows its real type once it is resolved.
        if (!objKey.getObjectType().equals(ProjectType.getType())) {
            throw new NoSuchObjectException(projectIdStr);
        }

        return (ProjectPath) coreService.getObjectPath(objKey, sessionKey);
    }
}
