/*
 * Serves read-only REST access to OAuth grant types under /granttypes, handing each lookup to the
 * injected OAuthConfigService together with the caller's session GUID. The list endpoint wraps the
 * service result in a GetGrantTypesEntity and attaches a self link that carries the item count.
 * The single-item endpoint wraps one grant type and returns its version as a weak ETag. Both
 * endpoints build their entities using the resource space version number, and the userDO parameter
 * is accepted but not read.
 */
package com.galroto.ctf.rest.oauth.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.server.oauth.domain.OAuthGrantType;
import com.galroto.ctf.oauth.service.OAuthConfigService;
import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.oauth.entities.GetGrantTypeEntity;
import com.galroto.ctf.rest.oauth.entities.GetGrantTypesEntity;
import com.galroto.rest.ErrorEntity;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

@Api(value = "GrantTypes", consumes = "application/json", produces = "application/json")
@Path("/granttypes")
public class GrantTypeController extends AbstractController {

    private static final Logger smLogger = Logger.getLogger(GrantTypeController.class);

    /**
     * Injected by the container, and both endpoints call it with the session GUID, so it has to be
     * in place before any request is served.
     */
    @Inject
    OAuthConfigService oAuthConfigService;

    /**
     * Returns the list of all available grant types.
     * 
     * @param sessionKey
     *            the transient session
     * @param userDO
     * @param resourceSpace
     * @return the list of all available grant types.
     * @throws SfApplicationException
     */
    @GET
    @ApiOperation(value = "Gets all available grant types", response = GetGrantTypesEntity.class,
            nickname = "getGrantTypes")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Grant types retrieved successfully.") })
    public Response getGrantTypes(@Context UserSessionKey sessionKey, @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {

        // get grant types and create response entity
        Iterable<OAuthGrantType> grantTypes = this.oAuthConfigService.getAllGrantTypes(sessionKey.getGuid());
        // The conversion receives the resource space version number, which ties the entity it
        // builds to the version of the resource space being served.
        GetGrantTypesEntity responseEntity = GetGrantTypesEntity.fromGrantTypesList(grantTypes,
                resourceSpace.getVersionNumber());

        // set links and metadata
        LinkMap linkMap = responseEntity.getLinks();
        // UriBuilder.fromResource uses only the class-level @Path, so the link path is /granttypes
        // without the application's /oauth prefix.
        UriBuilder uriBuilder = UriBuilder.fromResource(GrantTypeController.class);
        // The count is taken from the built entity, so it matches the number of items in this
        // response; for example, three grant types give /granttypes?count=3.
        uriBuilder.queryParam("count", responseEntity.size());
        // The built path is stored with a leading tilde and no scheme or host.
        Link selfLink = new Link("~" + uriBuilder.build().toString());
        linkMap.addSelf(selfLink);

        return Response.ok().entity(responseEntity).build();
    }

    /**
     * Gets a specific grant type.
     * 
     * @param id
     *            id of the grant type to retrieve
     * @param sessionKey
     *            the transient session
     * @param userDO
     * @param resourceSpace
     * @return a specific grant type.
     * @throws SfApplicationException
     */
    @ApiOperation(value = "Gets the grant type by id.", response = GetGrantTypeEntity.class, nickname = "getGrantType",
            responseHeaders = { @ResponseHeader(name = "ETag", description = "Grant type data version",
                    response = String.class) })
    @ApiResponses({
            // This method has no branch that produces these statuses itself, so any such error
            // leaves it as an exception from the service call below.
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such grant type", response = ErrorEntity.class) })
    @Path("/{id}")
    @GET
    public Response getGrantType(@PathParam("id") int id, @Context UserSessionKey sessionKey, @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {

        // get the grant type and create response entity
        OAuthGrantType oAuthGrantType = this.oAuthConfigService.getGrantType(id, sessionKey.getGuid());
        GetGrantTypeEntity getGrantTypeEntity = GetGrantTypeEntity.fromGrantTypeDomain(oAuthGrantType,
                resourceSpace.getVersionNumber());

        // The ETag is weak because the second argument is true, and its value is the entity's
        // version as a string; for example, version 7 gives W/"7".
        return Response.ok().entity(getGrantTypeEntity)
                .tag(new EntityTag(String.valueOf(getGrantTypeEntity.getVersion()), true)).build();
    }
}
