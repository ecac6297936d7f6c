/*
 * REST resource at /idps that lists the OAuth identity providers visible to the caller and toggles
 * one provider's federated-login flag. Both methods pass the caller's session GUID, wrapped in a
 * one-element array, to OAuthConfigService and turn the domain objects it returns into versioned
 * response entities. The PATCH handler reads the provider, checks the If-Match header against that
 * read, writes the change and reads the provider again. It answers 200 with the new state and
 * ETag, or 304 with the unchanged ETag.
 */
package com.galroto.ctf.rest.oauth.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.server.oauth.domain.OAuthIDP;
import com.galroto.ctf.oauth.service.OAuthConfigService;
import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.oauth.entities.GetOAuthIDPEntity;
import com.galroto.ctf.rest.oauth.entities.ListOAuthIDPEntity;
import com.galroto.ctf.rest.oauth.entities.PatchOAuthIDPEntity;
import com.galroto.rest.EntityTagHelper;
import com.galroto.rest.PATCH;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.net.MalformedURLException;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

/**
 * Provides API to handle and configure identity providers
 */
@Api(value = "OAuth_IDP", produces = "application/json", consumes = "application/json")
@Path("/idps")
public class OAuthIDPController extends AbstractController {

    /**
     * Injected by the container, so it is null if the class is built by hand outside injection.
     */
    @Inject
    OAuthConfigService oAuthConfigService;

    /**
     * List all available identity providers
     *
     * @return List Oauth Identity Providers entity
     *
     * @throws SfApplicationException
     */
    @GET
    @ApiOperation(value = "Gets available OAuth Identity Providers", response = ListOAuthIDPEntity.class,
                  nickname = "getIDPList")
    @ApiResponses(value = {@ApiResponse(code = 200, message = "OAuth IDPs retrieved successfully."),
                           @ApiResponse(code = 403, message = "Permission denied.")})
    public ListOAuthIDPEntity getIDPList(@Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace)
            throws SfApplicationException {
        // The service receives only the caller's session GUID, in a one-element array, and no
        // other filter.
        Iterable<OAuthIDP> oAuthIDPs = oAuthConfigService.getAllOAuthIDP(new String[] { sessionKey.getGuid() });

        // The resource space's version number selects the shape of each item in the list.
        return ListOAuthIDPEntity.fromIDPList(oAuthIDPs, resourceSpace.getVersionNumber());
    }

    /**
     * The id pattern only matches four or more digits, so a path like /idps/123 never reaches this
     * method.
     */
    @PATCH
    @Path("/{id:(\\d{4,})}")
    @ApiOperation(nickname = "updateIDP", value = "Update the identity provider data", response = GetOAuthIDPEntity.class,
                  consumes = "application/json", responseHeaders = @ResponseHeader(name = HttpHeaders.ETAG,
                                                                     description = "Updated idp version",
                                                                     response = String.class))
    @ApiResponses(value = { @ApiResponse(code = 200, message = "IDP data updated successfully."),
                            @ApiResponse(code = 304, message = "Not Modified"),
                            @ApiResponse(code = 403, message = "Permission denied"),
                            @ApiResponse(code = 404, message = "Invalid IDP"),
                            @ApiResponse(code = 409, message = "Version Conflict"),
                            @ApiResponse(code = 412, message = "Missing If-Match header") })
    public Response patchItem(
            @ApiParam(value = "Identity provider data", required = true) PatchOAuthIDPEntity patchEntity,
            @ApiParam(value = "IDP version", required = true) @HeaderParam(HttpHeaders.IF_MATCH) EntityTag ifMatch,
            @ApiParam(value = "Identity provider id", required = true) @PathParam("id") int id,
            @Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace)
            throws SfApplicationException, MalformedURLException {

        // Reads the stored provider first, because its version is needed both for the If-Match
        // check and for the update call.
        OAuthIDP oAuthIDP = oAuthConfigService.getOAuthIDPById(id, new String[] { sessionKey.getGuid() });

        // The expected tag is weak and is built from the stored version number, for example W/"7"
        // for version 7. The check runs before any write, so a failed precondition leaves the
        // provider untouched.
        EntityTagHelper.validateIfMatch(ifMatch, new EntityTag(String.valueOf(oAuthIDP.getVersion()), true));

        // A patch without useFederatedLogin, or one whose value compares equal to the stored one,
        // skips the write and falls through to 304.
        if (patchEntity.getUseFederatedLogin() != null
                && oAuthIDP.getUseFederatedLogin() != patchEntity.getUseFederatedLogin()) {

            // Passes the version that was just read and matched against If-Match, together with
            // the new flag value.
            oAuthConfigService.setOAuthIDP(id, patchEntity.getUseFederatedLogin(), oAuthIDP.getVersion(),
                    new String[] { sessionKey.getGuid() });

            // Reads the provider again after the write, so the body and ETag carry the post-update
            // state and version.
            oAuthIDP = oAuthConfigService.getOAuthIDPById(id, new String[] { sessionKey.getGuid() });

            GetOAuthIDPEntity getOAuthIDPEntity = GetOAuthIDPEntity.fromOAuthIDPDomain(oAuthIDP,
                    resourceSpace.getVersionNumber());

            // Unlike the weak tag compared above, the ETag returned here is a strong tag holding
            // the new version.
            return Response.ok()
                           .entity(getOAuthIDPEntity)
                           .tag(new EntityTag(String.valueOf(oAuthIDP.getVersion())))
                           .build();
        } else {
            // The 304 still carries the current version as its ETag, so the client can reuse it in
            // its next If-Match.
            return Response.notModified().tag(new EntityTag(String.valueOf(oAuthIDP.getVersion()))).build();
        }
    }
}
