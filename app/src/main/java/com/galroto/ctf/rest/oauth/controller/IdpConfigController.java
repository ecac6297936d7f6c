/*
 * Reads and replaces identity-provider configuration for two provider kinds, SAML and LDAP, at
 * /idp/configs/{type}. Both endpoints match the type path segment case-insensitively against the
 * two constants and send the caller's session GUID to the matching OAuthConfigService method. Any
 * other type ends in an InvalidInputException on the type parameter. The GET returns the key-value
 * settings as a GetIdpConfigsEntity with self and update links. The PUT validates the submitted
 * entity, turns its configs into a map and answers 204 with no body.
 */
package com.galroto.ctf.rest.oauth.controller;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.common.domain.KeyValue;
import com.galroto.ctf.oauth.service.OAuthConfigService;
import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.oauth.entities.GetIdpConfigsEntity;
import com.galroto.ctf.rest.oauth.entities.PutIdpConfigsEntity;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.net.URI;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

@Api(value = "IDP Configurations", consumes = "application/json", produces = "application/json")
@Path("/idp/configs")
public class IdpConfigController extends AbstractController {

    private static final Logger smLogger = Logger.getLogger(IdpConfigController.class);

    /**
     * These are compared case-insensitively, so a path segment such as saml or Ldap selects the
     * same branch as the constant.
     */
    private static final String SAML_IDP = "SAML";
    private static final String LDAP_IDP = "LDAP";

    @Inject
    OAuthConfigService oAuthConfigService;

    /**
     * Returns the specific idp configuration.
     * 
     * @param sessionKey
     *            the transient session
     * @param userDO
     * @param resourceSpace
     * @return the specific idp configuration.
     * @throws PermissionDeniedException
     * @throws InvalidInputException
     */
    @GET
    @Path("/{type}")
    @ApiOperation(value = "Gets the complete Idp Configuration", response = GetIdpConfigsEntity.class,
            nickname = "getIdpConfigs")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Idp configuration retrieved successfully.") })
    public Response getIdpConfig(@Context UserSessionKey sessionKey, @Context UserDO userDO,
            @Context ResourceSpace resourceSpace, @PathParam("type") String type) throws PermissionDeniedException {

        // get the idp configuration and create response entity
        Iterable<KeyValue> oAuthConfigIterable = null;
        // StringUtils.equalsIgnoreCase returns false for null, so a missing type falls through to
        // the invalid-type error instead of throwing a NullPointerException.
        if (StringUtils.equalsIgnoreCase(type, SAML_IDP)) {
            oAuthConfigIterable = this.oAuthConfigService.getAllSamlConfig(sessionKey.getGuid());
        } else if (StringUtils.equalsIgnoreCase(type, LDAP_IDP)) {
            oAuthConfigIterable = this.oAuthConfigService.getAllLdapConfig(sessionKey.getGuid());
        } else {
            // Unknown types are rejected before any service call, so no configuration is read for
            // them.
            throw new InvalidInputException("type", "Invalid IDP type");
        }

        GetIdpConfigsEntity responseEntity = GetIdpConfigsEntity.fromIdpConfigList(oAuthConfigIterable);

        // set links and metadata
        LinkMap linkMap = responseEntity.getLinks();
        // The type is passed into the links exactly as the caller sent it, so a request for saml
        // gets links containing saml, not SAML.
        linkMap.addSelf(Link.toMethod(IdpConfigController.class, "getIdpConfig", type));
        // The update link shares the GET's path but is marked with the PUT method, which points
        // clients to updateIdpConfig on the same URI.
        linkMap.add("update", Link.toMethod(IdpConfigController.class, "updateIdpConfig", type).getHref(), "PUT");

        return Response.ok().entity(responseEntity).build();
    }

    /**
     * Updates idp configuration with submitted attributes.
     * 
     * @param entity
     * @param sessionKey
     *            the transient session
     * @param userDO
     * @param resourceSpace
     * @return Updates idp configuration with submitted attributes.
     * @throws PermissionDeniedException
     */
    @PUT
    @Path("/{type}")
    @ApiOperation(value = "Clears the existing config and Updates the Idp Configuration", code = 204,
            consumes = "application/json", nickname = "updateIdpConfig", produces = "application/json",
            response = GetIdpConfigsEntity.class, responseHeaders = { @ResponseHeader(name = "Location",
                    description = "Idp service endpoint for Update", response = URI.class) })
    @ApiResponses({
            @ApiResponse(code = 204, message = "Idp Config is updated successfully."),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "Invalid service id") })
    public Response updateIdpConfig(
            @ApiParam(value = "Updated Idp config data", required = true) PutIdpConfigsEntity entity,
            @Context UserSessionKey sessionKey, @Context UserDO userDO, @Context ResourceSpace resourceSpace,
            @PathParam("type") String type) throws PermissionDeniedException {

        // Validation runs before the type is checked, so an invalid body is reported even when the
        // type itself is unknown.
        entity.validate();

        if (StringUtils.equalsIgnoreCase(type, SAML_IDP)) {
            try {
                // getMapFromConfig flattens the submitted config list into the map form that the
                // service update method takes.
                this.oAuthConfigService.updateSamlConfig(PutIdpConfigsEntity.getMapFromConfig(entity.getConfigs()),
                        sessionKey.getGuid());
            } catch (NoSuchObjectException e) {
                // A NoSuchObjectException from the service is re-reported as invalid input against
                // the key field, carrying the service's message.
                throw new InvalidInputException("key", e.getMessage());
            }
        } else if (StringUtils.equalsIgnoreCase(type, LDAP_IDP)) {
            try {
                this.oAuthConfigService.updateLdapConfig(PutIdpConfigsEntity.getMapFromConfig(entity.getConfigs()),
                        sessionKey.getGuid());
            } catch (NoSuchObjectException e) {
                // This mirrors the SAML branch, so an unknown key comes back the same way for both
                // provider kinds.
                throw new InvalidInputException("key", e.getMessage());
            }
        } else {
            // This is reached only after validate() has passed, and no service call happens for an
            // unrecognised type.
            throw new InvalidInputException("type", "Invalid IDP type");
        }

        // On success the response is an empty 204, so a client that needs the stored settings has
        // to issue the GET again.
        return Response.noContent().build();
    }
}
