/*
 * Exposes REST endpoints under /clients that list, read, create, update, delete and re-key OAuth
 * clients, passing each request to OAuthConfigService with the caller's session GUID. For clients
 * whose client id is a special user in UserService, the license types are read from that user and
 * added to the response entity. Creation and secret rotation make random secrets here and return
 * the plain secret once in the response body. Update and secret rotation need an If-Match header
 * matching the client's current version; after the write they re-read the client so the response
 * carries the new version.
 */
package com.galroto.ctf.rest.oauth.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.oauth.domain.OAuthClient;
import com.galroto.ctf.common.server.oauth.domain.OAuthGrantType;
import com.galroto.ctf.common.server.oauth.domain.OAuthService;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.server.user.domain.UserLicense;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.oauth.OAuthConstants;
import com.galroto.ctf.oauth.service.OAuthConfigService;
import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.oauth.entities.GetOAuthClientEntity;
import com.galroto.ctf.rest.oauth.entities.GetOAuthClientsEntity;
import com.galroto.ctf.rest.oauth.entities.PatchOAuthClientEntity;
import com.galroto.ctf.rest.oauth.entities.PostOAuthClientEntity;
import com.galroto.ctf.server.oauth.jpa.JPAOAuthClient;
import com.galroto.rest.EntityTagHelper;
import com.galroto.rest.ErrorEntity;
import com.galroto.rest.PATCH;
import com.google.common.collect.Iterables;
import com.jalvinex.sf.common.util.LicenseType;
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
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.codec.binary.Base64;

@io.swagger.annotations.Api( value= "OAuthClients" , consumes = "application/json" , produces = "application/json"  )
@Path("/clients")
public class OAuthClientController extends AbstractController {
  private static final Logger smLogger = Logger.getLogger(OAuthClientController.class);

  /**
   * 96 random bytes encode to exactly 128 URL-safe Base64 characters (96 / 3 * 4), so the padding
   * question never arises.
   */
  private static final int CLIENT_SECRET_BYTE_LEN = 96;
  /**
   * Length of every generated client id, including the letter-only first character.
   */
  private static final int CLIENT_ID_CHAR_LEN = 31;
  /**
   * One shared generator serves both client ids and client secrets.
   */
  private static final SecureRandom secureRandom = new SecureRandom();

  /**
   * Holds 62 characters: lowercase letters at indexes 0-25, uppercase at 26-51 and digits at
   * 52-61. getRandomClientId depends on the digits coming last.
   */
  private static final char[] clientIdValidChars;
  static {
    // Letters are appended before digits on purpose, so the first 52 entries contain no digit.
    StringBuilder validChars = new StringBuilder();
    for (char ch='a'; ch<='z'; ch++) {
      validChars.append(ch);
    }
    for (char ch='A'; ch<='Z'; ch++) {
      validChars.append(ch);
    }
    for (char ch='0'; ch<='9'; ch++) {
      validChars.append(ch);
    }
    clientIdValidChars = validChars.toString().toCharArray();
  }

  /**
   * Supplies every OAuth client, grant type and service read or written here, and checks
   * permissions through the session GUID.
   */
  @Inject
  OAuthConfigService oAuthConfigService;

  /**
   * Tells whether a client id is a special user and gives that user's licenses.
   */
  @Inject
  UserService userService;

  /**
   * Returns one page of clients. offset is clamped to [0, total], and a negative count means all
   * remaining clients; each entry carries license types only when its client id is a special user.
   */
  @GET
  @io.swagger.annotations.ApiOperation(value = "Gets all available oauth clients", response = GetOAuthClientsEntity.class, nickname = "getOAuthClients")
  @io.swagger.annotations.ApiResponses(value = {
      @io.swagger.annotations.ApiResponse(code = 200, message = "OAuth clients retrieved successfully.")})

  @Consumes
  public Response getOAuthClients(@ApiParam(value="Offset", required=false) @QueryParam("offset") @DefaultValue("0")
                                      int offset, @ApiParam(value="Max. number of clients to be returned in one call", required=false) @QueryParam("count") @DefaultValue("25") int count,
                                  @Context UserSessionKey sessionKey, @Context UserDO userDO, @Context ResourceSpace resourceSpace) throws SfApplicationException {
    Iterable<OAuthClient> clients = oAuthConfigService.getAllClients(sessionKey.getGuid());
    Collection<GetOAuthClientEntity> client = new ArrayList<>();

    List<String> licensesAsList = new ArrayList<>();

    // A null result from the service counts as zero clients, so the page comes back empty and no
    // error is raised.
    int total = (clients == null) ? 0 : Iterables.size(clients);
    if (count < 0) {
      count = total;
    }
    // Example with 30 clients: offset -5 becomes 0, and offset 40 becomes 30, which leaves no
    // clients to return.
    int useOffset = (offset < 0) ? 0 : (offset >= total) ? total : offset;
    // Example with 30 clients, offset 20 and count 25: useCount is 10, so indexes 20 to 29 are
    // returned.
    int useCount = (count > total - useOffset) ? (total - useOffset) : count;

    if (useCount > 0) {
      int startIndex = useOffset;
      int endIndex = useOffset + useCount;
      for (int i=startIndex; i<endIndex; i++) {
        // The cast needs the service to return JPAOAuthClient instances. Iterables.get walks the
        // iterable to index i each time round the loop.
        JPAOAuthClient jpaoAuthClient = (JPAOAuthClient) Iterables.get(clients, i);
        // Licenses are read only for special users; the value is set on every pass so that one
        // client's licenses do not carry over to the next.
        if (userService.isSpecialUser(jpaoAuthClient.getClientId())) {
          Set<? extends UserLicense> userLicenses = userService.getSpecialUserByUsername(
              jpaoAuthClient.getClientId(), sessionKey.getGuid()).getUserLicenses();
          Set<String> userLicenseTypes1 =  userLicenses.stream().map(license
              -> license.getLicenseType()).collect(Collectors.toSet());
          licensesAsList = convertLicensesAsList(userLicenseTypes1);

        } else {
          // A null list lets the entity leave out license data for ordinary clients.
          licensesAsList = null;
        }
        GetOAuthClientEntity entity = GetOAuthClientEntity.fromOAuthClientDomain(jpaoAuthClient, licensesAsList,
            resourceSpace.getVersionNumber());
        client.add(entity);
      }
    }
    // create OAuthClientCollection as GetOAuthClientsEntity
    GetOAuthClientsEntity responseEntity = GetOAuthClientsEntity.fromClientsList(
        client, count, useCount, useOffset, total);

    LinkMap linkMap = responseEntity.getLinks();

    // set links
    UriBuilder uriBuilder = UriBuilder.fromResource(OAuthClientController.class);
    // The self link carries the offset and the count.
    uriBuilder.queryParam("offset", useOffset);
    // The self link's count is the number of entries actually returned, not the count that was
    // requested.
    uriBuilder.queryParam("count", responseEntity.size());
    Link selfLink = new Link("~"+uriBuilder.build().toString());
    linkMap.addSelf(selfLink);

    // Advertises the POST endpoint on the same resource path for creating a client.
    linkMap.add("create", Link.to(OAuthClientController.class).getHref(), "POST");

    return Response.ok().entity(responseEntity).build();
  }

  /**
   * Reads one client by numeric id and returns it with a weak ETag built from its version; that is
   * the tag format patchItem and updateClientSecret compare If-Match against.
   */
  @io.swagger.annotations.ApiOperation(value = "Gets the oauth client by id.",
      response = GetOAuthClientEntity.class, nickname = "getOAuthClient",
      responseHeaders = @io.swagger.annotations.ResponseHeader(name ="ETag", description = "OAuth client data version", response = String.class))
  @io.swagger.annotations.ApiResponses(value = {
      @io.swagger.annotations.ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
      @io.swagger.annotations.ApiResponse(code = 404, message = "No such client", response = ErrorEntity.class) })
  @Path("/{id}")
  @GET
  public Response getOAuthClient(@PathParam("id") int id,  @Context UserSessionKey sessionKey,
                                 @Context UserDO userDO, @Context ResourceSpace resourceSpace) throws SfApplicationException {
    Set<String> userLicenseTypes = null;
    OAuthClient oAuthClient =  oAuthConfigService.getClientById(id, sessionKey.getGuid());
    // userLicenseTypes stays null for ordinary clients, so convertLicensesAsList returns null and
    // the entity carries no license list.
    if (userService.isSpecialUser(oAuthClient.getClientId())) {
      Set<? extends UserLicense> userLicenses = userService.getSpecialUserByUsername(
          oAuthClient.getClientId(), sessionKey.getGuid()).getUserLicenses();
      userLicenseTypes = userLicenses.stream().map(license -> license.getLicenseType())
          .collect(Collectors.toSet());
    }
    GetOAuthClientEntity getOAuthClientEntity = GetOAuthClientEntity.fromOAuthClientDomain(oAuthClient,
        convertLicensesAsList(userLicenseTypes), resourceSpace.getVersionNumber());

    return Response.ok().entity(getOAuthClientEntity)
        .tag(new EntityTag(String.valueOf(getOAuthClientEntity.getVersion()), true)).build();
  }
  /**
   * Validates the body, then creates a client with a random id and secret. It answers 201 with the
   * secret, a Location header for the new client, and a strong ETag of the version.
   */
  @POST
  @io.swagger.annotations.ApiOperation(value = "Creates a oauth client", code = 201, consumes = "application/json",
      nickname ="createOAuthClient", produces = "application/json",
      response = GetOAuthClientEntity.class,
      responseHeaders = @io.swagger.annotations.ResponseHeader(name = "Location", description = "OAuth client endpoint", response = URI.class))
  @io.swagger.annotations.ApiResponses(value = {
      @io.swagger.annotations.ApiResponse(code = 201, message = "Client is created successfully."),
      @io.swagger.annotations.ApiResponse(code = 400, message = "Invalid parameter"),
      @io.swagger.annotations.ApiResponse(code = 403, message = "Permission denied"),
      @io.swagger.annotations.ApiResponse(code = 500, message = "Invalid client") })
  public Response createOAuthClient(@io.swagger.annotations.ApiParam(value="New oauth client data",
      required=true) PostOAuthClientEntity entity, @Context UserSessionKey sessionKey, @Context UserDO userDO, @Context ResourceSpace resourceSpace) throws SfApplicationException {
    entity.validate();

    // The secret is made before the create call because the same plain value is stored through the
    // service and echoed in the response body.
    String clientSecret = getRandomClientSecret();
    OAuthClient oAuthClient;

    try {
      // License types are checked by convertLicensesAsList before the service is called, so an
      // unknown type fails with InvalidInputException and nothing is created.
      oAuthClient =  oAuthConfigService.createOAuthClient(getRandomClientId(),
              entity.getClientDescription() , clientSecret.toCharArray(),
              entity.getTokenLifetime(), entity.getServices(), entity.getGrantTypes(), entity.getRedirectUris(),
              convertLicensesAsList(entity.getLicenseTypes()),sessionKey.getGuid());
    } catch (MalformedURLException e) {
      // Any MalformedURLException from the service is reported against the redirectUris field.
      throw new InvalidInputException("redirectUris", "Invalid Redirect URI");
    }

    GetOAuthClientEntity responseEntity = GetOAuthClientEntity.fromOAuthClientDomainWithSecret(
        oAuthClient, convertLicensesAsList(entity.getLicenseTypes()),
            resourceSpace.getVersionNumber(), clientSecret);


    // set location
    URI location = null;
    // The Location URI points at getOAuthClient for the new id. If no link can be built or the URI
    // is malformed, location stays null and the failure is only logged at debug level.
    Link locationLink = Link.toMethod(OAuthClientController.class, "getOAuthClient", responseEntity.getId());
    if (locationLink != null) {
      try {
        location = locationLink.toAbsoluteUri(resourceSpace.getBaseUri());
      } catch (MalformedURLException e) {
        if (smLogger.isDebugEnabled()) {
          smLogger.debug("Failed to create location URI", e);
        }
      }
    }
    // This ETag is strong (false), while the tags used for If-Match checks elsewhere are weak.
    return Response.created(location).entity(responseEntity)
        .tag(new EntityTag(String.valueOf(responseEntity.getVersion()), false)).build();
  }

  /**
   * Updates services, grant types and licenses of a client. Description, token lifetime and
   * redirect URIs are taken from the stored client, not from the patch body. The order is
   * validate, fetch, check If-Match, reject system clients, detect changes, write, then re-read.
   */
  @PATCH
  @Path("/{id}")
  @Consumes({"application/json+v1"})
  @io.swagger.annotations.ApiOperation(value = "Updates a client data", responseHeaders = @io.swagger.annotations.ResponseHeader(
  name = "ETag", description = "Client version", response = String.class),
  consumes = "application/json", nickname = "updateClient")
  @io.swagger.annotations.ApiResponses(value = { @io.swagger.annotations.ApiResponse(code = 200, message = "Client data updated successfully."), @io.swagger
      .annotations.ApiResponse(code = 304, message = "Not Modified"), @io
          .swagger.annotations.ApiResponse(code = 400, message = "Invalid Parameter"), @io.swagger.annotations.ApiResponse(code = 403, message = "Permission denied"), @io.swagger.annotations.ApiResponse(code = 404, message = "Invalid client id"), @io.swagger.annotations.ApiResponse(code = 409, message = "Version Conflict"), @io.swagger.annotations.ApiResponse(code = 412, message = "Missing If-Match header") })
  public Response patchItem(@ApiParam(value="Client data", required=true) PatchOAuthClientEntity patchEntity,
                            @ApiParam(value="Client version", required=true) @HeaderParam("If-Match") EntityTag ifMatch, @io.swagger.annotations.
                                ApiParam(value="Id", required=true) @PathParam("id") int id, @Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace)
      throws SfApplicationException, MalformedURLException {
    patchEntity.validate();

    OAuthClient oAuthClient = oAuthConfigService.getClientById(id, sessionKey.getGuid());

    // Compares the header with a weak tag of the current version, so a stale version from an
    // earlier GET is rejected before any write.
    EntityTagHelper.validateIfMatch(ifMatch, new EntityTag(String.valueOf(oAuthClient.getVersion()), true));

    // Do not allow modification of system defined clients
    if (Arrays.asList(OAuthConstants.SYSTEM_OAUTH_CLIENTS).contains(oAuthClient.getClientId())) {
      // Clients whose client id is listed in OAuthConstants.SYSTEM_OAUTH_CLIENTS cannot be
      // patched, even with a matching version.
      throw new PermissionDeniedException("System defined clients are not allowed to be modified.");
    }

    // Starts empty and is handed to hasUpdateChanges. Whatever that call puts in it becomes the
    // license list that is stored and returned.
    List<String> updatedLicenses = new ArrayList<>();
    User userData = userService.getSpecialUserByUsername(oAuthClient.getClientId(), sessionKey.getGuid());
    // block if nothing to update
    boolean hasChanges = patchEntity.hasUpdateChanges(oAuthClient, getAllGrantTypes(sessionKey), getAllServices(sessionKey),
            userData.getUserLicenseList(), updatedLicenses);

    // When nothing changed, the response is 304 carrying the unchanged version as its tag, and no
    // write happens.
    if (!hasChanges) {
      return Response.notModified().tag(new EntityTag(String.valueOf(oAuthClient.getVersion()))).build();
    }

    // make update
    try {
      // The version read earlier is passed back to the service along with the new values.
      oAuthConfigService.setOAuthClient(id, oAuthClient.getClientDescription(),  oAuthClient.getTokenLifetime(),
              patchEntity.getServices(), patchEntity.getGrantTypes(),
              oAuthClient.getRedirectUris(), updatedLicenses, oAuthClient.getVersion(), sessionKey.getGuid());
    } catch (MalformedURLException e) {
      throw new InvalidInputException("redirectUris", "Invalid Redirect URI");
    }
    // The client is read again so the response and its ETag show the version produced by the
    // update.
    oAuthClient = oAuthConfigService.getClientById(id, sessionKey.getGuid());
    GetOAuthClientEntity getOAuthClientEntity = GetOAuthClientEntity.fromOAuthClientDomain(oAuthClient, updatedLicenses,
        resourceSpace.getVersionNumber());
    // Clients using API versions below 2 get the entity reduced through closeAsVersion.
    if (resourceSpace.getVersion().isBelow(2)) {
      getOAuthClientEntity = getOAuthClientEntity.closeAsVersion(resourceSpace.getVersionNumber());
    }

    return Response.ok().entity(getOAuthClientEntity)
        .tag(new EntityTag(String.valueOf(oAuthClient.getVersion()))).build();
  }

  /**
   * Deletes through the service and answers 204 with no body. A missing client or denied
   * permission surfaces as the service's exception.
   */
  @DELETE
  @io.swagger.annotations.ApiOperation(value = "Deletes a oauth client", code = 204, nickname = "deleteOAuthClient")
  @io.swagger.annotations.ApiResponses(value = { @io.swagger.annotations.ApiResponse(code = 204, message = "OAuth client is deleted."), @io.swagger.annotations.ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class), @io.swagger.annotations.ApiResponse(code = 404, message = "No such oauth client", response = ErrorEntity.class) })
  @Path("/{id}")
  public Response deleteOAuthClient(@PathParam("id") int id, @Context UserSessionKey sessionKey, @Context UserDO userDO) throws SfApplicationException {
    oAuthConfigService.deleteOAuthClient(id, sessionKey.getGuid());
    return Response.noContent().build();
  }

  /**
   * Replaces the client's secret after an If-Match version check. It returns the new plain secret
   * together with the re-read client, whose version becomes the new ETag.
   */
  @PATCH
  @Path("/{id}/clientSecret")
  @Consumes({"application/json+v1"})
  @io.swagger.annotations.ApiOperation(value = "Updates a client secret code", responseHeaders = @io.swagger.annotations.ResponseHeader(
  name = "ETag", description = "Client Secret", response = String.class),
  consumes = "application/json", nickname = "updateClientSecret",
  hidden = false)
  @io.swagger.annotations.ApiResponses(value = { @io.swagger.annotations.ApiResponse(code = 204, message = "Client secret updated successfully."),  @io.swagger
      .annotations.ApiResponse(code = 304, message = "Not Modified"), @io
      .swagger.annotations.ApiResponse(code = 400, message = "Invalid Parameter"), @io.swagger.annotations.ApiResponse(code = 403, message = "Permission denied"), @io.swagger.annotations.ApiResponse(code = 404, message = "Invalid client id"), @io.swagger.annotations.ApiResponse(code = 409, message = "Version Conflict"), @io.swagger.annotations.ApiResponse(code = 412, message = "Missing If-Match header") })
  public Response updateClientSecret(@ApiParam(value="Client secret version", required=true) @HeaderParam("If-Match") EntityTag ifMatch, @io.swagger.annotations.ApiParam(
      value="Id", required=true) @PathParam("id") int id, @Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace) throws SfApplicationException {


    Set<String> userLicenseTypes = null;
    OAuthClient oAuthClient = oAuthConfigService.getClientById(id, sessionKey.getGuid());

    EntityTagHelper.validateIfMatch(ifMatch, new EntityTag(String.valueOf(oAuthClient.getVersion()), true));

    String clientSecret = getRandomClientSecret();
    // Writes by surrogate id and current version, using the client fetched just above.
    oAuthConfigService.setClientSecret(oAuthClient.getSurrogateId(), clientSecret.toCharArray(),
        oAuthClient.getVersion(), sessionKey.getGuid());
    // The client is re-read so the response shows the version after the secret change.
    oAuthClient = oAuthConfigService.getClientById(id, sessionKey.getGuid());
    if (userService.isSpecialUser(oAuthClient.getClientId())) {
      Set<? extends UserLicense> userLicenses = userService.getSpecialUserByUsername(oAuthClient.getClientId(), sessionKey.getGuid()).getUserLicenses();
      userLicenseTypes = userLicenses.stream().map(license -> license.getLicenseType()).collect(Collectors.toSet());
    }
      // License lookup matches getOAuthClient: null for ordinary clients, validated license types
      // for special users.
      GetOAuthClientEntity getOAuthClientEntity = GetOAuthClientEntity.fromOAuthClientDomainWithSecret(
          oAuthClient, convertLicensesAsList(userLicenseTypes), resourceSpace.getVersionNumber(), clientSecret);
    if (resourceSpace.getVersion().isBelow(2)) {
      getOAuthClientEntity = getOAuthClientEntity.closeAsVersion(resourceSpace.getVersionNumber());
    }

    return Response.ok().entity(getOAuthClientEntity)
        .tag(new EntityTag(String.valueOf(oAuthClient.getVersion()))).build();
  }

  /**
   * Collects the surrogate ids of every grant type visible to the session. patchItem passes this
   * set to hasUpdateChanges as the allowed values.
   */
  public Set<Integer> getAllGrantTypes(UserSessionKey userSessionKey) throws PermissionDeniedException {
    Set<Integer> grantSet = new HashSet<>();
    Iterable<OAuthGrantType> grantTypeList = oAuthConfigService.getAllGrantTypes(userSessionKey.getGuid());
    for (OAuthGrantType grantType : grantTypeList) {
      grantSet.add(grantType.getSurrogateId());
    }
    return grantSet;
  }

  /**
   * Same as getAllGrantTypes, but for OAuth services.
   */
  public Set<Integer> getAllServices(UserSessionKey userSessionKey) throws PermissionDeniedException {
    Set<Integer> serviceSet = new HashSet<>();
    Iterable<OAuthService> services = oAuthConfigService.getAllServices(userSessionKey.getGuid());
    for (OAuthService service : services) {
      serviceSet.add((service).getSurrogateId());
    }
    return serviceSet;
  }

  /**
   * Maps grant types to their surrogate ids; types sharing an id collapse into one entry.
   */
  public Set<Integer> getGrantTypesAsSet(Set<? extends OAuthGrantType> grantTypes) {
    Set<Integer> grantTypeSet = new HashSet<>();
    for (OAuthGrantType oAuthGrantType : grantTypes) {
      grantTypeSet.add(oAuthGrantType.getSurrogateId());
    }
    return grantTypeSet;
  }

  /**
   * Maps services to their surrogate ids; an empty input gives an empty set.
   */
  public Set<Integer> getServicesAsSet(Set<? extends OAuthService> services) throws NoSuchObjectException, PermissionDeniedException {
    Set<Integer> serviceSet = new HashSet<>();
    for (OAuthService oAuthService : services) {
      serviceSet.add(oAuthService.getSurrogateId());
    }
    return serviceSet;
  }

  /**
   * Checks each license type against LicenseType and copies the set into a list in the set's
   * iteration order. Null in gives null out, and an empty set gives an empty list.
   */
  private List<String> convertLicensesAsList(Set<String> licenseTypes) throws InvalidInputException {
    if (licenseTypes != null) {
      for (String licenseType : licenseTypes) {
        try {
          LicenseType.getInstance(licenseType);
        } catch (IllegalArgumentException e) {
          // Only the first unknown type is reported; the check stops there.
          throw new InvalidInputException("licenseTypes", "Invalid licenseType: " + licenseType);
        }
      }
      return new ArrayList<>(licenseTypes);
    }
    return null;
  }

  /**
   * Makes a 128-character secret of letters, digits, '-' and '_', which needs no escaping in a
   * URL.
   */
  private String getRandomClientSecret() {
    byte[] randomByteArray = new byte[CLIENT_SECRET_BYTE_LEN];
    secureRandom.nextBytes(randomByteArray);
    return Base64.encodeBase64URLSafeString(randomByteArray);
  }

  /**
   * Builds a 31-character id from clientIdValidChars. The first character comes only from the 52
   * letters, and later characters can be any of the 62.
   */
  private String getRandomClientId() {
    char[] randomByteArray = new char[CLIENT_ID_CHAR_LEN];
    for (int i=0;i<CLIENT_ID_CHAR_LEN; i++) {
      if( i == 0) {// first character of client_id can not be a number
        // nextInt(62 - 10) picks an index from 0 to 51, which covers only the letters because the
        // digits occupy the last ten slots.
        randomByteArray[i] = clientIdValidChars[secureRandom.nextInt(clientIdValidChars.length-10)];
      } else {
        randomByteArray[i] = clientIdValidChars[secureRandom.nextInt(clientIdValidChars.length)];
      }
    }
    return new String(randomByteArray);
  }
}
