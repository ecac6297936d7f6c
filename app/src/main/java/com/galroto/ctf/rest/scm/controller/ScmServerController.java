/*
 * A JAX-RS resource under /servers that lists, reads, creates, updates and deletes external
 * systems whose adapter category is "SCM". It reaches the backend through integrationService and
 * scmService, which come from ScmController. Read, update and delete first load the external
 * system and answer 404 through checkIfScmServer when its category is not "SCM". Create, update
 * and delete let super users through and check the EDIT_SCM general permission for everyone else.
 * Every response entity is built with the version number from the request's ResourceSpace.
 * getScmServerLinks builds the self, update and delete links, all pointing at the getSCMServer
 * route.
 */
package com.galroto.ctf.rest.scm.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.scm.entities.GetScmServerEntity;
import com.galroto.ctf.rest.scm.entities.GetScmServersEntity;
import com.galroto.ctf.rest.scm.entities.GetServerEntity;
import com.galroto.ctf.rest.scm.entities.PatchServerEntity;
import com.galroto.ctf.rest.scm.entities.PostScmServerEntity;
import com.galroto.rest.ErrorEntity;
import com.galroto.rest.PATCH;
import com.galroto.rest.ParameterException;
import com.galroto.rest.auth.RequireAuthentication;
import com.jalvinex.sf.common.util.AdapterParamTypeUtil;
import com.jalvinex.sf.server.services.integration.AdapterDO;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.scm.ScmExternalSystemList;
import com.jalvinex.sf.server.services.scm.ScmExternalSystemRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.IntegrationType;
import com.jalvinex.sf.server.types.NamedValue;
import com.jalvinex.sf.server.types.NamedValues;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Api(value = "Servers",
     consumes = MediaType.APPLICATION_JSON,
     produces = MediaType.APPLICATION_JSON)
@Path("/servers")
public class ScmServerController extends ScmController {

    /**
     * Only createSCMServer reads this injected bean, to get the flag that disables creating
     * integration servers.
     */
    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    /**
     * Lists the SCM servers visible to the session; when includeApiEndpoint is true it also loads
     * each server's API endpoint.
     */
    @GET
    @RequireAuthentication
    @ApiOperation(value = "List SCM servers",
                  response = GetScmServersEntity.class,
                  nickname = "getSCMServers")
    @ApiResponses(value = {
        @ApiResponse(code = 401, message = "Unauthorized")
    })
    public Response getSCMServers(
        @ApiParam(value = "Include SCM API endpoint data (SVN/Git servers)?", required = false)
            @DefaultValue("false")
            @QueryParam("includeApiEndpoint")
            boolean includeApiEndpoint,
        @Context UserSessionKey sessionKey,
        @Context UserDO userDO,
        @Context ResourceSpace resourceSpace) throws SfApplicationException {

        // Every service call in this class wraps the single session key in a one-element array, as
        // these service methods expect.
        ScmExternalSystemList list =
            scmService.getScmExternalSystemsList(new UserSessionKey[] { sessionKey });
        // Stays null unless endpoints were requested, and fromRmiList receives that null as it is.
        Map<String, String> apiEndpoints = null;
        if (includeApiEndpoint) {
            apiEndpoints = new HashMap<String, String>();
            // Each listed server costs one more getExternalSystemData call, so listing 20 servers
            // with endpoints makes 21 service calls in all.
            for (Object serverObj : list) {
                ScmExternalSystemRow serverRow = (ScmExternalSystemRow) serverObj;
                // The map is keyed by the row's GUID string, so the entity can match each endpoint
                // to its server by that id.
                String serverId = serverRow.getId().getGuid();
                ExternalSystemDO serverDo =
                    integrationService.getExternalSystemData(serverId,
                        new UserSessionKey[] { sessionKey });
                apiEndpoints.put(serverId, getApiEndpoint(serverDo, sessionKey));
            }
        }
        GetScmServersEntity entity =
            GetScmServersEntity.fromRmiList(list, apiEndpoints, resourceSpace.getVersionNumber());
        return Response.ok().entity(entity).build();
    }


    /**
     * The path pattern only accepts ids of the form "exsy" followed by digits, such as "exsy1001";
     * any other id never reaches this method.
     */
    @GET
    @RequireAuthentication
    @ApiOperation(value = "Get SCM server details",
                  response = GetScmServerEntity.class,
                  nickname = "getSCMServer")
    @ApiResponses(value = { @ApiResponse(code = 403,
                                         message = "Permission denied",
                                         response = com.galroto.rest.ErrorEntity.class),
                            @ApiResponse(code = 404,
                                         message = "No such SCM server",
                                         response = com.galroto.rest.ErrorEntity.class) })
    @Path("/{serverId:exsy(\\d+)}")
    public Response getSCMServer(@PathParam("serverId") String serverId,
        @Context UserSessionKey sessionKey, @Context UserDO userDO,
        @Context ResourceSpace resourceSpace) throws SfApplicationException {
        ExternalSystemDO serverDo =
            integrationService.getExternalSystemData(serverId, new UserSessionKey[] { sessionKey });
        // The id may belong to an external system of another category; such a system is reported
        // as "No such SCM server" (404), just like a missing one.
        checkIfScmServer(serverId, serverDo.getAdapterCategory());
        GetServerEntity entity =
            GetServerEntity.fromExternalSystemDo(serverDo, resourceSpace.getVersionNumber());
        return Response.ok().entity(entity).build();
    }


    /**
     * Creates an external system for an SCM adapter. The checks run in a set order: body,
     * permission, creation flag, adapter category. Only then is the server created.
     */
    @POST
    @ApiOperation(value = "Create server",
                  code = 201,
                  response = GetServerEntity.class,
                  consumes = MediaType.APPLICATION_JSON,
                  nickname = "createSCMServer",
                  responseHeaders = { @ResponseHeader(name = "Location",
                                                          description = "Server endpoint",
                                                          response = URI.class) })
    @ApiResponses(value = { @ApiResponse(code = 400,
                                         message = "Invalid server data",
                                         response = com.galroto.rest.ErrorEntity.class),
                            @ApiResponse(code = 403,
                                         message = "Permission denied",
                                         response = com.galroto.rest.ErrorEntity.class),
                            @ApiResponse(code = 404,
	                                         message = "No such SCM adapter",
	                                         response = com.galroto.rest.ErrorEntity.class)})

    public Response createSCMServer(
            @ApiParam(value = "New SCM server data", required = true) PostScmServerEntity entity,
            @Context UserSessionKey sessionKey, @Context UserDO userDO,
            @Context ResourceSpace resourceSpace) throws SfApplicationException {

    // Step 1: Validate the POST body
        entity.validate();

    // Step 2: Check if user is a site admin or if user has permission to add an SCM server
        boolean isSuperUser = userDO.getIsSuperUser();
        // Super users skip the EDIT_SCM permission check. All other users must pass it before any
        // adapter lookup happens.
        if (!isSuperUser){
            checkGeneralPermission(userDO.getUsername(),
                    IntegrationType.CATEGORY_EDIT.EDIT_SCM, sessionKey);
        }

        // Check parameter used for manage integration servers
        boolean isDisabled = configurationHelperBean.getConfiguration()
                .getIsIntegrationServersCreationDisabled();
        // This flag runs after the role check and does not look at the role, so it blocks super
        // users too; JAX-RS maps ForbiddenException to 403.
        if (isDisabled) {
            throw new ForbiddenException("External integrations are not allowed.");
        }

    // Step 3: Validate if the adapter is a SCM adapter
        AdapterDO adapterData;
        // Loads the adapter named in the request body; its category decides whether creation may
        // go on.
        adapterData = integrationService.getAdapterData(entity.getAdapterName(),
                new UserSessionKey[]{sessionKey});
        // The constant is on the left of equals, so a null category yields false instead of
        // throwing.
        boolean isScmAdapter = "SCM".equals(adapterData.getAdapterCategory());

        // Check adapter category, only SCM is allowed
        if (!isScmAdapter){
            // Non-SCM adapters are rejected as invalid input on the adapterCategory field, not as
            // 404.
            throw new InvalidInputException("adapterCategory", "Only 'SCM' is allowed.");
        }

    // Step 4: Prepare the parameters and create the server
        List<NamedValue> paramList = new ArrayList<NamedValue>();
        // Copies each adapter parameter into a NamedValue, one per map entry, in the map's
        // iteration order. An empty map gives an empty array.
        for (Map.Entry<String, String> entry : entity.getAdapterParameters().entrySet()) {
            NamedValue nm = new NamedValue(entry.getKey(), entry.getValue());
            paramList.add(nm);
        }
        // Sizing the array in advance lets toArray fill it in place and return it.
        NamedValue[] paramArray = new NamedValue[paramList.size()];
        paramArray = paramList.toArray(paramArray);

        // Creation passes the category taken from adapterData, which the check above has confirmed
        // is "SCM".
        ExternalSystemDO serverDo = integrationService.
                addExternalSystem(entity.getTitle()
                        , entity.getDescription(), entity.getAdapterName(),
                        adapterData.getAdapterCategory(), paramArray,
                        new UserSessionKey[]{sessionKey});

    // Step 5: Get the created server details and return them
        GetServerEntity serverEntity =
                GetServerEntity.fromExternalSystemDo(serverDo, resourceSpace.getVersionNumber());
        // The Location URI stays null when the entity has no self link or the link cannot be made
        // absolute.
        URI location = null;
        Link locationLink = serverEntity.getLinks().getSelf();
        if (locationLink != null) {
            try {
                location = locationLink.toAbsoluteUri(resourceSpace.getBaseUri());
            } catch (MalformedURLException e) {
                // Ignore
            }
        }

        // The response carries status 201 and the created server's entity as its body.
        return Response.created(location).entity(serverEntity).build();
    }


    /**
     * Deletes an SCM server. The category check comes before the permission check, so a non-SCM id
     * gets 404 even for a user without EDIT_SCM.
     */
    @DELETE
    @ApiOperation(value = "Delete SCM server",
                  code = 204,
                  nickname = "deleteSCMServer")
    @ApiResponses(value = {
        @ApiResponse(code = 204, message = "Server is deleted"),
        @ApiResponse(code = 403,
                     message = "Permission denied",
                     response = com.galroto.rest.ErrorEntity.class),
        @ApiResponse(code = 404,
                     message = "No such SCM server",
                     response = com.galroto.rest.ErrorEntity.class) })
    @Path("/{serverId:exsy(\\d+)}")
    public Response deleteSCMServer(@PathParam("serverId") String serverId,
        @Context UserSessionKey sessionKey, @Context UserDO userDO) throws SfApplicationException {
        ExternalSystemDO serverDo =
            integrationService.getExternalSystemData(serverId, new UserSessionKey[] { sessionKey });
        checkIfScmServer(serverId, serverDo.getAdapterCategory());

        boolean isSuperUser = userDO.getIsSuperUser();
        if (!isSuperUser){
            checkGeneralPermission(userDO.getUsername(),
                    IntegrationType.CATEGORY_EDIT.EDIT_SCM, sessionKey);
        }
        // The delete goes by the key read from the loaded external system, not by the raw path
        // string.
        integrationService.deleteExternalSystem(serverDo.key(),
                new UserSessionKey[] { sessionKey });
        return Response.noContent().build();
    }


    /**
     * Updates title, description and adapter parameters. Every supplied parameter must pass
     * validation before anything is written.
     */
    @PATCH
    @ApiOperation(value = "Modify server configuration",
                  consumes = MediaType.APPLICATION_JSON,
                  response = GetServerEntity.class,
                  nickname = "updateSCMServer")
    @ApiResponses(value = { @ApiResponse(code = 400,
                                         message = "Invalid server data",
                                         response = com.galroto.rest.ErrorEntity.class),
                            @ApiResponse(code = 403,
                                         message = "Permission denied",
                                         response = com.galroto.rest.ErrorEntity.class),
                            @ApiResponse(code = 404,
                                         message = "No such SCM server",
                                         response = com.galroto.rest.ErrorEntity.class) })
    @Path("/{serverId:exsy(\\d+)}")
    public Response updateSCMServer(
            @ApiParam(value = "Updated server data", required = true) PatchServerEntity entity,
            @PathParam("serverId") String serverId, @Context UserSessionKey sessionKey,
            @Context UserDO userDO, @Context ResourceSpace resourceSpace) throws SfApplicationException {

    // Step 1: Get all external system data
        ExternalSystemDO serverDo =
            integrationService.getExternalSystemData(serverId, new UserSessionKey[] { sessionKey });
        checkIfScmServer(serverId, serverDo.getAdapterCategory());

    // Step 2: Check if user is a site admin or if user has permission to edit an SCM server
        boolean isSuperUser = userDO.getIsSuperUser();
        if (!isSuperUser){
            checkGeneralPermission(userDO.getUsername(),
                    IntegrationType.CATEGORY_EDIT.EDIT_SCM, sessionKey);
        }

    // Step 3: Validate the request body and adapter param types
        entity.validate();
        // These are the adapter's declared parameter names and their types; each supplied
        // parameter is checked against them.
        NamedValue[] paramTypes = serverDo.getAdapterParamTypes().toAlphabetizedArray();
        for (Map.Entry<String, String> entry : entity.getAdapterParams().entrySet()) {
            String paramName = entry.getKey();
            String paramValue = entry.getValue();
            // The first unknown or badly typed parameter aborts the request with a
            // ParameterException named after it. Nothing has been changed at that point.
            if (!isAdapterParameterValueValid(paramTypes, paramName, paramValue)) {
                throw new ParameterException(paramName);
            }
        }

    // Step 4: Prepare the parameters and update the server
        serverDo.setTitle(entity.getTitle());
        serverDo.setDescription(entity.getDescription());
        // The adapter parameters on serverDo are replaced by a new NamedValues built only from the
        // parameters in the request.
        serverDo.setAdapterParams(getNamedValues(entity.getAdapterParams()));
        integrationService.setExternalSystemData(serverDo,
                new UserSessionKey[] { sessionKey });

    // Step 5: Get the updated server data and return
        GetServerEntity serverEntity = GetServerEntity.fromExternalSystemDo(
                integrationService.getExternalSystemData(serverId,
                        new UserSessionKey[]{sessionKey}), resourceSpace.getVersionNumber());

        // The response entity comes from a fresh read after the save, not from the edited
        // serverDo, so it shows what the service stored.
        return Response.ok().entity(serverEntity).build();
    }


    /**
     * Scans the declared types linearly, and the first entry whose name matches decides the
     * result. The value counts as valid only when AdapterParamTypeUtil.validate returns exactly 1.
     */
    private boolean isAdapterParameterValueValid(NamedValue[] adapterParamTypes,
            String givenParamName, String givenParamValue) {

        for (int i = 0; i < adapterParamTypes.length; i++) {
            if (adapterParamTypes[i].getName().equals(givenParamName)) {
                String parameterType = adapterParamTypes[i].getValue();
                int validationResult = AdapterParamTypeUtil.validate(parameterType, givenParamValue);
                return validationResult == 1;
            }
        }

        // Only names that no declared type matched reach this point. "isCSVN" is then accepted if
        // it validates as a boolean; any other undeclared name is invalid.
        if (givenParamName.equals("isCSVN")) {
            int validationResult =
                AdapterParamTypeUtil.validate("boolean", givenParamValue);
            return validationResult == 1;
        }

        return false;
    }

    /**
     * A null or non-"SCM" category throws NotFoundException, which JAX-RS turns into 404, with the
     * id in the message.
     */
    private void checkIfScmServer(String serverId, String adapterCategory) {
        boolean isScm = "SCM".equals(adapterCategory);
        if (!isScm)  {
            throw new NotFoundException("No such SCM server: " + serverId);
        }
    }

    /**
     * Copies every map entry into a new NamedValues; an empty map yields an empty NamedValues.
     */
    private static NamedValues getNamedValues(Map<String, String> stringMap) {
        NamedValues result = new NamedValues();
        for (Map.Entry<String, String> entry : stringMap.entrySet()) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Builds the self link from the getSCMServer route with the id filled in. Update and delete
     * reuse the same href and differ only in the HTTP method, PATCH or DELETE.
     */
    public static LinkMap getScmServerLinks(String serverId, int version) {
        LinkMap result = new LinkMap();
        Link selfLink = Link.toMethod(ScmServerController.class, "getSCMServer", serverId);
        result.addSelf(selfLink);
        result.add("update", selfLink.getHref(), "PATCH");
        result.add("delete", selfLink.getHref(), "DELETE");
        return result;
    }
}
