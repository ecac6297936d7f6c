/*
 * Answers a single GET with the number of recent news posts for the calling user. The count comes
 * straight from the news service, keyed by the requester's username and session, and is returned
 * as a bare integer body.
 */
package com.galroto.ctf.rest.news.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.news.service.NewsService;
import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.inject.Inject;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Api(value = "Recent Posts", produces = "application/json", consumes = "application/json")
@Path("/myself/recent/posts")
public class MyRecentPostsController extends AbstractController
{

    @Inject
    private NewsService newsService;
    
    @GET
    @ApiOperation(value = "Gets recent news post count for current user.", response = Integer.class,
                  nickname = "getRecentNewsPostCount")
    @Path("/count")
    public Response getRecentNewsPostCount(
            @DefaultValue("7") @QueryParam("days") Integer days,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace
            ) throws SfApplicationException
    {
        // The username comes from the injected user object, not from a request parameter, so a
        // caller can only ask about their own posts.
        int count =
            newsService.getRecentNewsCount(days, userDO.getUsername(), sessionKey);
        return Response.ok().entity(count).build();
    }
}
