/*
 * REST resource at /services for OAuth service configuration, supporting listing, fetching by id,
 * creating and deleting. Each handler forwards the caller's session GUID, in a one-element array,
 * to OAuthConfigService and converts the domain result with the resource space's version number.
 * Single-item responses carry the service version as an ETag. The list response also gets a self
 * link and a "create" link, and creation adds a Location URI pointing at getOAuthService for the
 * new id.
 */
package com.galroto.ctf.rest.oauth.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.server.oauth.domain.OAuthService;
import com.galroto.ctf.oauth.service.OAuthConfigService;
import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.oauth.entities.GetOAuthServiceEntity;
import com.galroto.ctf.rest.oauth.entities.GetOAuthServicesEntity;
import com.galroto.ctf.rest.oauth.entities.PostOAuthServiceEntity;
import com.galroto.rest.ErrorEntity;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.net.MalformedURLException;
import java.net.URI;

import javax.inject.Inject;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

/**
 * Handlers that declare UserDO do not read it; every handler authorises through the session GUID
 * alone.
 */
@Api(value = "OAuthServices", consumes = "application/json", produces = "application/json")
@Path("/services")
public class OAuthServiceController extends AbstractController {

    /**
     * Used only in createOAuthService, to log a failure to build the Location URI.
     */
    private static final Logger smLogger        = Logger.getLogger(OAuthServiceController.class);

    /**
     * Shared by every handler; injected by the container.
     */
    @Inject
    OAuthConfigService          oAuthConfigService;

    @GET
    @ApiOperation(value = "Gets all available oauth services", response = GetOAuthServicesEntity.class,
                  nickname = "getOAuthServices")
    @ApiResponses(value = @ApiResponse(code = 200, message = "OAuth services retrieved successfully."))
    public Response getOAuthServices(@Context UserSessionKey sessionKey, @Context UserDO userDO,
                                     @Context ResourceSpace resourceSpace)
            throws SfApplicationException {
        // Every service the session can see is fetched; no paging or filtering is applied here.
        Iterable<OAuthService> services = oAuthConfigService.getAllServices(new String[] { sessionKey.getGuid() });
        GetOAuthServicesEntity responseEntity = GetOAuthServicesEntity.fromServicesList(services,
                resourceSpace.getVersionNumber());

        // Links are added to the entity's own map after it is built, so they appear in the
        // serialized response.
        LinkMap linkMap = responseEntity.getLinks();
        // The base path comes from the class-level @Path, and the item count is appended as a
        // query parameter.
        UriBuilder uriBuilder = UriBuilder.fromResource(OAuthServiceController.class);
        uriBuilder.queryParam("count", responseEntity.size());

        // The self link is the built path prefixed with "~". For three services it is
        // "~/services?count=3".
        Link selfLink = new Link("~" + uriBuilder.build().toString());
        linkMap.addSelf(selfLink);
        // add link to the new item creation
        linkMap.add("create", Link.to(OAuthServiceController.class).getHref(), "POST");

        // Plain 200 with no ETag, since the list as a whole has no version.
        return Response.ok().entity(responseEntity).build();
    }

    @ApiOperation(value = "Gets the oauth service by id.", response = GetOAuthServiceEntity.class,
                  nickname = "getOAuthService",
                  responseHeaders = @ResponseHeader(name = "ETag", description = "OAuth service data version",
                                                    response = String.class))
    @ApiResponses(value = { @ApiResponse(code = 403, message = "Permission denied",
                                         response = ErrorEntity.class),
                            @ApiResponse(code = 404, message = "No such service", response = ErrorEntity.class) })
    @Path("/{id}")
    @GET
    public Response getOAuthService(@PathParam("id") int id, @Context UserSessionKey sessionKey, @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // No check on the id is made here; the documented 403 and 404 outcomes depend on the
        // service call.
        OAuthService oAuthService = oAuthConfigService.getServiceById(id,  new String[] { sessionKey.getGuid() });
        GetOAuthServiceEntity getOAuthServiceEntity = GetOAuthServiceEntity.fromOAuthServiceDomain(oAuthService,
                resourceSpace.getVersionNumber());

        // Weak ETag built from the entity's version, for example W/"2".
        return Response.ok()
                       .entity(getOAuthServiceEntity)
                       .tag(new EntityTag(String.valueOf(getOAuthServiceEntity.getVersion()), true))
                       .build();
    }

    @POST
    @ApiOperation(value = "Creates a oauth service",
                  response = GetOAuthServiceEntity.class,
                  code = 201,
                  consumes = "application/json",
                  produces = "application/json",
                  nickname = "createOAuthService",
                  responseHeaders = @ResponseHeader(name = "Location", description = "OAuth service endpoint",
                                                    response = URI.class))
    @ApiResponses(value = {
                           @ApiResponse(code = 201,
                                        message = "Service is created successfully."),
                           @ApiResponse(code = 400, message = "Invalid parameter"),
                           @ApiResponse(code = 403, message = "Permission denied"),
                           @ApiResponse(code = 500, message = "Invalid service id") })
    public Response createOAuthService(@ApiParam(value = "New oauth service data", required = true) PostOAuthServiceEntity entity, @Context UserSessionKey sessionKey, @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {

        // Only the serviceId and claims from the request body are passed on, together with the
        // session GUID.
        OAuthService oAuthService = oAuthConfigService.createOAuthService(entity.getServiceId(), entity.getClaims(), new String[]{sessionKey.getGuid()});

        // create response entity
        GetOAuthServiceEntity responseEntity = GetOAuthServiceEntity.fromOAuthServiceDomain(oAuthService,
                resourceSpace.getVersionNumber());

        // prepare location URI
        URI location = null;
        // Resolves the path of getOAuthService for the new entity's id; the null check below
        // handles a null result.
        Link locationLink = Link.toMethod(OAuthServiceController.class,
                "getOAuthService", responseEntity.getId());

        // If the link is null or the base URI is malformed, location stays null and the failure is
        // only logged at debug level.
        if (locationLink != null) {
            try {
                // Combines the relative link with the request's base URI to produce an absolute
                // Location.
                location = locationLink.toAbsoluteUri(resourceSpace.getBaseUri());
            } catch (MalformedURLException e) {
                if (smLogger.isDebugEnabled()) {
                    smLogger.debug("Failed to create location URI", e);
                }
            }
        }
        // Unlike the GET, this ETag is strong (the false flag), although it holds the same version
        // number.
        return Response.created(location).entity(responseEntity)
                .tag(new EntityTag(String.valueOf(responseEntity.getVersion()), false)).build();
    }

    @ApiOperation(value = "Deletes a oauth service",
            code = 204,
            nickname = "deleteOAuthService")
    @ApiResponses(value = {@ApiResponse(code = 204, message = "OAuth service is deleted."),
            @ApiResponse(code = 403, message = "Permission denied",
                    response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such oauth service",
                    response = ErrorEntity.class)
    })
    @DELETE
    @Path("/{id}")
    public Response deleteOAuthService(
            @PathParam("id") int id,
            @Context UserSessionKey sessionKey, @Context UserDO userDO)
       throws SfApplicationException {
        // Deletion needs no If-Match, so it does not check the stored version.
        oAuthConfigService.deleteServiceById(id, new String[] { sessionKey.getGuid() });

        // Answers 204 with no body once the service call returns without throwing.
        return Response.noContent().build();
    }

}
