/*
 * Lists the reviews of one document as a REST collection. The handler resolves the document id to
 * an ItemPath and checks view permission on it. It then fetches the review list from the document
 * service and passes that list, the paging parameters and a base link to the entity factory that
 * builds the response.
 */
package com.galroto.ctf.rest.docman.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.rest.docman.entities.GetDocumentReviewsEntity;
import com.galroto.ctf.rest.docman.entities.GetDocumentsEntity;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.rest.ErrorEntity;
import com.galroto.rest.auth.RequireAuthentication;
import com.jalvinex.sf.server.services.docman.DocumentReviewList;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

/**
 * The class path already carries the document id, so the single GET method handles /documents/doc
 * followed by digits, then /reviews.
 */
@Api(value = "Document Reviews", consumes = MediaType.APPLICATION_JSON, produces = MediaType.APPLICATION_JSON)
@Path("/documents/{docid:doc(\\d+)}/reviews")
public class DocumentReviewsController extends DocManController {

    @GET
    @ApiOperation(value = "Gets document reviews", response = GetDocumentsEntity.class, nickname = "getDocumentReviews")
    @ApiResponses(value = { 
        @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
        @ApiResponse(code = 404, message = "No such document", response = ErrorEntity.class)
    })
    @RequireAuthentication
    public Response getDocumentReviews(
    		@ApiParam(value = "Document identifier", required = false)
	    	@PathParam("docid") String docid,
	    	@ApiParam(value = "Offset", required = false)
    		@DefaultValue("0") @QueryParam("offset") int offset,
	    	@ApiParam(value = "Max. number of document reviews to be returned in one call", required = false)
	    	@DefaultValue("-1") @QueryParam("count") int count,
	    	@Context UserSessionKey sessionKey,
	    	@Context UserDO userDO,
	    	@Context ResourceSpace resourceSpace) throws SfApplicationException {
        
    	// Permission is checked on the document before reviews are listed, so no review data is
    	// loaded for a caller who fails the check.
    	ItemPath docPath = getItemPath(docid, sessionKey);
    	checkPermission(userDO.getUsername(), DocumentType.CATEGORY_VIEW.VIEW, docPath, sessionKey);
    	DocumentReviewList drl = docService.listReviews(docPath, sessionKey);
    	
    	// Filling the class-level template with docid, e.g. doc42, gives /documents/doc42/reviews.
    	// Only the path part of that URI seeds a new builder, which the entity factory uses for
    	// links.
    	UriBuilder linkBuilder = UriBuilder.fromPath(
    			UriBuilder.fromResource(DocumentReviewsController.class).build(docid).getPath());
    	// offset (default 0) and count (default -1) are passed on unchanged; this method does not
    	// slice the list itself.
    	GetDocumentReviewsEntity result = GetDocumentReviewsEntity.fromReviews(
    			drl, offset, count, linkBuilder, resourceSpace.getVersionNumber());
    	
		return Response.ok().entity(result).build();
    }
    
}
