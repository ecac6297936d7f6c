/*
 * Serves two read-only listings for the signed-in user: open document reviews assigned to them and
 * open reviews they created. Either list can be narrowed to one project with the projectId query
 * parameter. Both handlers follow the same path: resolve the optional project, fetch every
 * matching review from docService by the user's username, then let
 * GetUserDocumentReviewsEntity.fromReviews cut out the requested page and build links from the
 * handler's own path. The created-reviews handler then stamps the caller's username and full name
 * on each returned item.
 */
package com.galroto.ctf.rest.docman.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.docman.entities.GetUserDocumentReviewEntity;
import com.galroto.ctf.rest.docman.entities.GetUserDocumentReviewsEntity;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.rest.ErrorEntity;
import com.galroto.rest.auth.RequireAuthentication;
import com.jalvinex.sf.server.services.docman.CreatedReviewList;
import com.jalvinex.sf.server.services.docman.OutstandingReviewList;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

@Api (value = "Document Reviews", consumes = MediaType.APPLICATION_JSON, produces = MediaType.APPLICATION_JSON)
@Path("/users")
public class UserDocumentReviewsController extends DocManController {

    // Returns reviews assigned to the caller at /users/myself/assigned-reviews. The count
    // parameter defaults to -1 and offset to 0, and fromReviews applies both instead of the
    // service query.
    @GET
    @ApiOperation(value = "Gets open document reviews that are assigned to current user",
            nickname = "getMyOutstandingDocumentReviews",
            response = GetUserDocumentReviewsEntity.class)
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied (Invalid license)", 
                    response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such project", 
                    response = ErrorEntity.class)})
    @Path("/myself/assigned-reviews")
    @RequireAuthentication
    public Response getOutstandingDocumentReviews(
            @ApiParam(value = "Project identifier", required = false) 
            @QueryParam("projectId") String projectId,
            @ApiParam(value = "Offset", required = false) 
            @DefaultValue("0") @QueryParam("offset") int offset,
            @ApiParam(value = "Max. number of document reviews to be returned in one call",
                    required = false) 
            @DefaultValue("-1") @QueryParam("count") int count,
            @Context UserSessionKey sessionKey, @Context UserDO userDO,
            @Context ResourceSpace resourceSpace)
            throws SfApplicationException {
        // A null or empty projectId leaves prjPath null, which goes straight to the service and
        // also keeps projectId off the links. Any other value is resolved with getProjectPath
        // under the caller's session.
        ProjectPath prjPath=StringUtil.isEmpty(projectId)?null: getProjectPath(projectId,sessionKey);
        int numRows = -1; //always get all reviews; offset and count are applied afterwards
        String userName = userDO.getUsername();
        OutstandingReviewList reviews = docService.listOutstandingReviews
                (prjPath, userName, null, numRows, sessionKey);
        // The link base is this handler's own path, so for proj1001 the links start from
        // /users/myself/assigned-reviews?projectId=proj1001 and keep the project filter.
        UriBuilder linkBuilder = UriBuilder.fromMethod(UserDocumentReviewsController.class, 
                "getOutstandingDocumentReviews");
        if(prjPath!=null){
        	linkBuilder.queryParam("projectId", projectId);
        }
        // fromReviews receives the full list together with offset and count, so the page is cut in
        // memory from everything the service returned.
        GetUserDocumentReviewsEntity entity = GetUserDocumentReviewsEntity.fromReviews 
                (reviews, offset, count, linkBuilder, resourceSpace.getVersionNumber());
        return Response.ok().entity(entity).build();
    }
    
    // Returns reviews the caller created at /users/myself/created-reviews, with the same optional
    // project filter, link building and paging as the assigned-reviews listing.
    @GET
    @ApiOperation(value = "Gets open document reviews that are created by current user",
            nickname = "getDocumentReviewsCreatedByMe",
            response = GetUserDocumentReviewsEntity.class)
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied (Invalid license)", 
                    response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such project", 
                    response = ErrorEntity.class)})
    @Path("/myself/created-reviews")
    @RequireAuthentication
    public Response getDocumentReviewsCreatedByMe(
            @ApiParam(value = "Project identifier", required = false)
            @QueryParam("projectId") String projectId,
            @ApiParam(value = "Offset", required = false)
            @DefaultValue("0") @QueryParam("offset") int offset,
            @ApiParam(value = "Max. number of document reviews to be returned in one call",
                    required = false)
            @DefaultValue("-1") @QueryParam("count") int count,
            @Context UserSessionKey sessionKey, @Context UserDO userDO,
            @Context ResourceSpace resourceSpace)
            throws SfApplicationException {
        ProjectPath prjPath=StringUtil.isEmpty(projectId)?null: getProjectPath(projectId,sessionKey);
        int numRows = -1; //always get all reviews; offset and count are applied afterwards
        String userName = userDO.getUsername();
        CreatedReviewList reviews = docService.listCreatedReviews
                (prjPath, userName, null, numRows, sessionKey);
        UriBuilder linkBuilder = UriBuilder.fromMethod(UserDocumentReviewsController.class, "getDocumentReviewsCreatedByMe");
        if(prjPath!=null){
        	linkBuilder.queryParam("projectId", projectId);
        }
        GetUserDocumentReviewsEntity entity = GetUserDocumentReviewsEntity.fromReviews 
                (reviews, offset, count, linkBuilder, resourceSpace.getVersionNumber());
        // Every item in the returned entity gets the caller's username and full name as its
        // creator, taken from userDO rather than from the review list. When fromReviews returns
        // null this step is skipped, and the response carries a null entity.
        if(entity!=null){
            for(GetUserDocumentReviewEntity e: entity.getItems()){
                e.setCreatedByUsername(userName);
                e.setCreatedByFullname(userDO.getFullName());
            }
        }
        return Response.ok().entity(entity).build();
    }
}
