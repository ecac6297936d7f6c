/*
 * Handles reading, deleting and partly updating one integration server, addressed as exsy followed
 * by digits. Each handler first loads the ExternalSystemDO through the integration service with
 * the caller's session key. Delete and patch then let superusers through and check a general
 * permission at the root project path for everyone else, with the operation chosen by the server's
 * adapter category. Patch also validates the request body and checks each adapter parameter
 * against the server's declared parameter types before it writes title, description and parameters
 * back. getServerLinks builds the hypermedia links that GetServerEntity attaches to its output.
 */
package com.galroto.ctf.rest.integration.controller;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.integration.service.IntegrationService;
import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.integration.entities.GetServerEntity;
import com.galroto.ctf.rest.integration.entities.PatchServerEntity;
import com.galroto.rest.PATCH;
import com.galroto.rest.ParameterException;
import com.galroto.rest.auth.RequireAuthentication;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.util.AdapterParamTypeUtil;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.IntegrationType;
import com.jalvinex.sf.server.types.NamedValue;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * Implements the REST API for the (integration) <i>server</i> resource.
 */
@Path("/servers")
public class ServerController extends AbstractController {

    @Inject
    private IntegrationService integrationService;

    @Inject
    private AccessControlService accessControlService;

    /**
     * The path pattern accepts only ids such as exsy42, and the whole id string, prefix included,
     * is handed to the service. The reply body is the loaded server converted for the version
     * number of the current resource space.
     */
    @GET
    @RequireAuthentication
    @Path("/{serverId:exsy(\\d+)}")
    public Response getItem(@PathParam("serverId") String serverId,
                            @Context UserSessionKey sessionKey,
                            @Context UserDO userDO,
                            @Context ResourceSpace resourceSpace) throws SfApplicationException {

        ExternalSystemDO serverDo = integrationService.getExternalSystemData(serverId, new UserSessionKey[]{sessionKey});
        GetServerEntity entity = GetServerEntity.fromExternalSystemDo(serverDo, resourceSpace.getVersionNumber());

        return Response.ok()
                .entity(entity)
                .build();
    }

    @DELETE
    @Path("/{serverId:exsy(\\d+)}")
    public Response deleteItem(@PathParam("serverId") String serverId,
                               @Context UserSessionKey sessionKey,
                               @Context UserDO userDO) throws SfApplicationException {

        ExternalSystemDO serverDo = integrationService.getExternalSystemData(serverId, new UserSessionKey[]{sessionKey});
        // Superusers skip the permission check. Everyone else needs the SCM edit operation when
        // the adapter category is exactly "SCM", and the SWLA edit operation for any other
        // category, including null.
        boolean isSuperUser = userDO.getIsSuperUser();
        if (!isSuperUser) {
            boolean isScm = "SCM".equals(serverDo.getAdapterCategory());
            Operation op = isScm ? IntegrationType.CATEGORY_EDIT.EDIT_SCM : IntegrationType.CATEGORY_EDIT.EDIT_SWLA;
            accessControlService.checkGeneralPermission(ProjectPath.ROOT_PROJECT_PATH, op,
                    new UserSessionKey[]{sessionKey});
        }
        // Deletes by the key of the loaded object rather than by the raw path id, and answers 204
        // with no body.
        integrationService.deleteExternalSystem(serverDo.key(), new UserSessionKey[]{sessionKey});
        return Response.noContent().build();
    }

    @PATCH
    @Path("/{serverId:exsy(\\d+)}")
    public Response patchItem(PatchServerEntity entity,
                              @PathParam("serverId") String serverId,
                              @Context UserSessionKey sessionKey,
                              @Context UserDO userDO) throws SfApplicationException {

        ExternalSystemDO serverDo = integrationService.getExternalSystemData(serverId, new UserSessionKey[]{sessionKey});

        // Applies the same permission rule as deleteItem, before the request body is looked at.
        boolean isSuperUser = userDO.getIsSuperUser();
        if (!isSuperUser) {
            boolean isScm = "SCM".equals(serverDo.getAdapterCategory());
            Operation op = isScm ? IntegrationType.CATEGORY_EDIT.EDIT_SCM : IntegrationType.CATEGORY_EDIT.EDIT_SWLA;
            accessControlService.checkGeneralPermission(ProjectPath.ROOT_PROJECT_PATH, op,
                    new UserSessionKey[]{sessionKey});
        }

        // This must run before the loop below because it guarantees the parameter map is non-null
        // and non-empty. It also rejects a missing or empty title or description with a
        // ParameterException.
        entity.validate();

        // Every given parameter is checked against the server's declared types. The first unknown
        // name or bad value stops the request with a ParameterException naming that parameter,
        // before anything is saved.
        NamedValue[] paramTypes = serverDo.getAdapterParamTypes().toAlphabetizedArray();
        for (Map.Entry<String, String> entry : entity.getAdapterParams().entrySet()) {
            String paramName = entry.getKey();
            String paramValue = entry.getValue();
            if (!isAdapterParameterValueValid(paramTypes, paramName, paramValue)) {
                throw new ParameterException(paramName);
            }
        }

        serverDo.setTitle(entity.getTitle());
        serverDo.setDescription(entity.getDescription());
        // The stored parameters are set from the request's map, converted to NamedValues.
        serverDo.setAdapterParams(getNamedValues(entity.getAdapterParams()));
        integrationService.setExternalSystemData(serverDo, new UserSessionKey[]{sessionKey});

        return Response.noContent().build();
    }

    /**
     * Scans the declared types in order, and the first entry whose name equals the given name
     * (case-sensitive) decides the result. AdapterParamTypeUtil.validate must return 1 for the
     * value to count as valid. For example, when no declared entry is named "host", a given "host"
     * parameter returns false, unless the name is the special case handled below.
     */
    private boolean isAdapterParameterValueValid(NamedValue[] adapterParamTypes,
                                                 String givenParamName,
                                                 String givenParamValue) {
        for (int i = 0; i < adapterParamTypes.length; i++) {
            // Find the expected type of the given parameter:
            if (adapterParamTypes[i].getName().equals(givenParamName)) {
                // ...and check if the given parameter has correct valid value:
                String parameterType = adapterParamTypes[i].getValue();
                return AdapterParamTypeUtil.validate(parameterType, givenParamValue) == 1;
            }
        }

        // "isCSVN" is not among the declared parameter types but is accepted as a boolean
        if (givenParamName.equals("isCSVN")) {
            int validationResult = AdapterParamTypeUtil.validate("boolean", givenParamValue);
            return validationResult == 1;
        } else {
            return false;
        }
    }

    /**
     * Copies each map entry into a new NamedValues, keeping the same key and value.
     */
    private static NamedValues getNamedValues(Map<String, String> stringMap) {
        NamedValues result = new NamedValues();
        for (Map.Entry<String, String> entry : stringMap.entrySet()) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * The self link points at getItem for the given id. The update and delete links reuse that
     * same href with the PATCH and DELETE methods, matching the handlers above.
     */
    public static LinkMap getServerLinks(String serverId, int version) {
        LinkMap result = new LinkMap();
        Link selfLink = Link.toMethod(ServerController.class, "getItem", new Object[]{serverId});
        result.addSelf(selfLink);
        result.add("update", selfLink.getHref(), "PATCH");
        result.add("delete", selfLink.getHref(), "DELETE");
        return result;
    }
}
