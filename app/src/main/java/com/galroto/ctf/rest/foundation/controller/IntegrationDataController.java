package com.galroto.ctf.rest.foundation.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.integrationdata.service.IntegrationDataService;
import com.galroto.ctf.rest.exceptions.TfApplicationExceptionWrapper;
import com.galroto.ctf.rest.foundation.entities.integrationdata.GetDataEntity;
import com.galroto.ctf.rest.foundation.entities.integrationdata.NamespaceEntity;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.rest.auth.RequireAuthentication;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.IntegrationDataNamespaceKey;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.net.HttpURLConnection;

import javax.inject.Inject;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * REST service for the integration data API.
 */
@Api(value = "Integration Data", consumes = MediaType.APPLICATION_JSON, produces = MediaType.APPLICATION_JSON)
@Path("/integrationdata")
public class IntegrationDataController extends FoundationController {

    @Inject
    private IntegrationDataService dataService;

    /**
     * Get data for the current user.
     *
     * @param namespaceid Namespace ID
     * @param dataname data name (can be null)
     * @param sessionKey user's session key
     * @param userDO user DO
     * @return GetDataEntity the data entity
     * @throws SfApplicationException
     */
    @RequireAuthentication
    @GET
    @ApiOperation(value="Gets integration data for current user by namespace id", response = GetDataEntity.class)
    @ApiResponses({
        @ApiResponse(code = 401, message = "Unauthorized"),
        @ApiResponse(code = 404, message = "Invalid namespace id/data name")})
    @Path("/myself/{namespaceid:indn(\\d+)}")
    public GetDataEntity getMyIntegrationData(
            @ApiParam(value = "Namespace id", required = true) @PathParam("namespaceid") String namespaceid,
            @ApiParam(value = "Data name", required = false) @QueryParam("dataname") String dataname,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO)
    throws SfApplicationException {
        // The path template only accepts ids made of "indn" followed by digits. Any other value
        // does not match this resource, and "by-name" is never taken as an id. An empty or missing
        // dataname becomes null, which selects all data rather than a lookup of an empty name.
        String[] keys = StringUtil.isEmpty(dataname) ? null : new String[] { dataname };
        // The current user's id is the object key, so "myself" data is stored against the user
        // object.
        return getData(namespaceid, userDO.getId(), keys, sessionKey, false);
    }

    /**
     * Get data for the current user.
     *
     * @param namespace Namespace name
     * @param dataname data name (can be null)
     * @param sessionKey user's session key
     * @param userDO user DO
     * @return GetDataEntity the data entity
     * @throws SfApplicationException
     */
    @RequireAuthentication
    @GET
    @ApiOperation(value="Gets integration data for current user by namespace name", response = GetDataEntity.class)
    @ApiResponses({
        @ApiResponse(code = 401, message = "Unauthorized"),
        @ApiResponse(code = 404, message = "Invalid namespace/data name")})
    @Path("/myself/by-name/{namespace}")
    public GetDataEntity getMyIntegrationDataByName(
            @ApiParam(value = "Namespace name", required = true) @PathParam("namespace") String namespace,
            @ApiParam(value = "Data name", required = false) @QueryParam("dataname") String dataname,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO)
    throws SfApplicationException {
        // Passes false for logging, so an unknown namespace name on this read path produces a
        // not-found error that is not logged. createIfMissing is false, so a read never registers
        // a namespace.
        IntegrationDataNamespaceKey nsKey = getNamespaceKey(namespace, false, sessionKey, false);
        String[] keys = StringUtil.isEmpty(dataname) ? null : new String[] { dataname };
        return getData(nsKey, userDO.getId(), keys, sessionKey, false);
    }

    /**
     * Get data for an object.
     *
     * @param objectid Object id
     * @param namespaceid Namespace ID
     * @param dataname data name (can be null)
     * @param sessionKey user's session key
     * @param userDO user DO
     * @return GetDataEntity the data entity
     * @throws SfApplicationException
     */
    @RequireAuthentication
    @GET
    @ApiOperation(value="Gets integration data for an object by namespace id", response = GetDataEntity.class)
    @ApiResponses({
        @ApiResponse(code = 401, message = "Unauthorized"),
        @ApiResponse(code = 403, message = "Insufficient permission"),
        @ApiResponse(code = 404, message = "Invalid object/namespace id, data name")})
    @Path("/by-objectid/{objectid}/{namespaceid:indn(\\d+)}")
    public GetDataEntity getIntegrationData(
            @ApiParam(value = "Object id", required = true) @PathParam("objectid") String objectid,
            @ApiParam(value = "Namespace id", required = true) @PathParam("namespaceid") String namespaceid,
            @ApiParam(value = "Data name", required = false) @QueryParam("dataname") String dataname,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO)
    throws SfApplicationException {
        // The object is resolved before any namespace work. If both the object and the namespace
        // are invalid, the object error is the one reported.
        ObjectKey objKey = coreService.getObjectKey(objectid, sessionKey);
        String[] keys = StringUtil.isEmpty(dataname) ? null : new String[] { dataname };
        return getData(namespaceid, objKey, keys, sessionKey, false);
    }

    /**
     * Get data for an object.
     *
     * @param objectid Object id
     * @param namespace Namespace name
     * @param dataname data name (can be null)
     * @param sessionKey user's session key
     * @param userDO user DO
     * @return GetDataEntity the data entity
     * @throws SfApplicationException
     */
    @RequireAuthentication
    @GET
    @ApiOperation(value="Gets integration data for an object by namespace name", response = GetDataEntity.class)
    @ApiResponses({
        @ApiResponse(code = 401, message = "Unauthorized"),
        @ApiResponse(code = 403, message = "Insufficient permission"),
        @ApiResponse(code = 404, message = "Invalid object id, namespace/data name")})
    @Path("/by-objectid/{objectid}/by-name/{namespace}")
    public GetDataEntity getIntegrationDataByName(
            @ApiParam(value = "Object id", required = true) @PathParam("objectid") String objectid,
            @ApiParam(value = "Namespace name", required = true) @PathParam("namespace") String namespace,
            @ApiParam(value = "Data name", required = false) @QueryParam("dataname") String dataname,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO)
    throws SfApplicationException {
        // The object lookup runs first, so a bad object id fails before the namespace name is
        // resolved.
        ObjectKey objKey = coreService.getObjectKey(objectid, sessionKey);
        IntegrationDataNamespaceKey nsKey = getNamespaceKey(namespace, false, sessionKey, false);
        String[] keys = StringUtil.isEmpty(dataname) ? null : new String[] { dataname };
        return getData(nsKey, objKey, keys, sessionKey, false);
    }

    /**
     * Set data for the current user.
     *
     * @param namedvalues data to set
     * @param namespaceid Namespace ID
     * @param sessionKey user's session key
     * @param userDO user DO
     * @return Response 204 response
     * @throws SfApplicationException
     */
    @RequireAuthentication
    @PUT
    @ApiOperation(value="Sets integration data for current user by namespace id")
    @ApiResponses({
        @ApiResponse(code = 204, message = "Data is added/updated successfully"),
        @ApiResponse(code = 401, message = "Unauthorized"),
        @ApiResponse(code = 404, message = "Invalid namespace id")})
    @Path("/myself/{namespaceid:indn(\\d+)}")
    public Response setMyIntegrationData(
            @ApiParam(value = "Integration data", required = true) GetDataEntity namedvalues,
            @ApiParam(value = "Namespace id", required = true) @PathParam("namespaceid") String namespaceid,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO)
    throws SfApplicationException {
        setData(namespaceid, userDO.getId(), namedvalues, sessionKey);
        return Response.noContent().build();
    }

    /**
     * Set data for the current user.
     *
     * @param namedvalues data to set
     * @param namespace Namespace name
     * @param createNamespace Create if missing?
     * @param sessionKey user's session key
     * @param userDO user DO
     * @return Response 204 response
     * @throws SfApplicationException
     */
    @RequireAuthentication
    @PUT
    @ApiOperation(value="Sets integration data for current user by namespace name")
    @ApiResponses({
        @ApiResponse(code = 204, message = "Data is added/updated successfully"),
        @ApiResponse(code = 401, message = "Unauthorized"),
        @ApiResponse(code = 404, message = "Invalid namespace name")})
    @Path("/myself/by-name/{namespace}")
    public Response setMyIntegrationDataByName(
            @ApiParam(value = "Integration data", required = true) GetDataEntity namedvalues,
            @ApiParam(value = "Namespace name", required = true) @PathParam("namespace") String namespace,
            @ApiParam(value = "Create namespace if missing?", required = true) @QueryParam("createNamespace") @DefaultValue("false") boolean createNamespace,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO)
    throws SfApplicationException {
        // createNamespace defaults to false. With true, a missing namespace is registered before
        // the data is written.
        IntegrationDataNamespaceKey nsKey = getNamespaceKey(namespace, createNamespace, sessionKey);
        setData(nsKey, userDO.getId(), namedvalues, sessionKey);
        return Response.noContent().build();
    }

    /**
     * Remove data for an object.
     *
     * @param objectid Object id
     * @param namespaceid Namespace ID
     * @param dataname keys of data to remove
     * @param sessionKey user's session key
     * @param userDO user DO
     * @return Response 204 response
     * @throws SfApplicationException
     */
    @RequireAuthentication
    @DELETE
    @ApiOperation(value="Removes integration data for an object by namespace id", code = HttpURLConnection.HTTP_NO_CONTENT)
    @ApiResponses({
        @ApiResponse(code = 204, message = "Data is removed successfully"),
        @ApiResponse(code = 401, message = "Unauthorized"),
        @ApiResponse(code = 403, message = "Insufficient permission"),
        @ApiResponse(code = 404, message = "Invalid object/namespace id, data name")})
    @Path("/by-objectid/{objectid}/{namespaceid:indn(\\d+)}")
    public Response removeIntegrationData(
            @ApiParam(value = "Object id", required = true) @PathParam("objectid") String objectid,
            @ApiParam(value = "Namespace id", required = true) @PathParam("namespaceid") String namespaceid,
            @ApiParam(value = "Data name", required = true) @QueryParam("dataname") String dataname,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO)
    throws SfApplicationException {
        ObjectKey objKey = coreService.getObjectKey(objectid, sessionKey);
        // An empty dataname becomes null here too, and that null is handed on to removeData.
        String[] keys = StringUtil.isEmpty(dataname) ? null : new String[] { dataname };
        removeData(namespaceid, objKey, keys, sessionKey);
        return Response.noContent().build();
    }

    /**
     * Remove data for an object.
     *
     * @param objectid Object id
     * @param namespace Namespace name
     * @param dataname keys of data to remove
     * @param sessionKey user's session key
     * @param userDO user DO
     * @return Response 204 response
     * @throws SfApplicationException
     */
    @RequireAuthentication
    @DELETE
    @ApiOperation(value="Removes integration data for an object by namespace name", code = HttpURLConnection.HTTP_NO_CONTENT)
    @ApiResponses({
        @ApiResponse(code = 204, message = "Data is removed successfully"),
        @ApiResponse(code = 401, message = "Unauthorized"),
        @ApiResponse(code = 403, message = "Insufficient permission"),
        @ApiResponse(code = 404, message = "Invalid object id, namespace/data name")})
    @Path("/by-objectid/{objectid}/by-name/{namespace}")
    public Response removeIntegrationDataByName(
            @ApiParam(value = "Object id", required = true) @PathParam("objectid") String objectid,
            @ApiParam(value = "Namespace name", required = true) @PathParam("namespace") String namespace,
            @ApiParam(value = "Data name", required = true) @QueryParam("dataname") String dataname,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO)
    throws SfApplicationException {
        ObjectKey objKey = coreService.getObjectKey(objectid, sessionKey);
        // Uses the logging overload with createIfMissing false, so a remove never creates a
        // namespace, and an unknown name is logged.
        IntegrationDataNamespaceKey nsKey = getNamespaceKey(namespace, false, sessionKey);
        String[] keys = StringUtil.isEmpty(dataname) ? null : new String[] { dataname };
        removeData(nsKey, objKey, keys, sessionKey);
        return Response.noContent().build();
    }

    /**
     * Remove data for the current user.
     *
     * @param namespaceid Namespace ID
     * @param dataname keys of data to remove
     * @param sessionKey user's session key
     * @param userDO user DO
     * @return Response 204 response
     * @throws SfApplicationException
     */
    @RequireAuthentication
    @DELETE
    @ApiOperation(value="Removes integration data for current user by namespace id", code = HttpURLConnection.HTTP_NO_CONTENT)
    @ApiResponses({
        @ApiResponse(code = 204, message = "Data is removed successfully"),
        @ApiResponse(code = 401, message = "Unauthorized"),
        @ApiResponse(code = 404, message = "Invalid namespace id, data name")})
    @Path("/myself/{namespaceid:indn(\\d+)}")
    public Response removeMyIntegrationData(
            @ApiParam(value = "Namespace id", required = true) @PathParam("namespaceid") String namespaceid,
            @ApiParam(value = "Data name", required = true) @QueryParam("dataname") String dataname,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO)
    throws SfApplicationException {
        // The current user's id is the object key, matching the key used by the "myself" set and
        // get endpoints.
        ObjectKey objKey = userDO.getId();
        String[] keys = StringUtil.isEmpty(dataname) ? null : new String[] { dataname };
        removeData(namespaceid, objKey, keys, sessionKey);
        return Response.noContent().build();
    }

    /**
     * Remove data for the current user.
     *
     * @param namespace Namespace name
     * @param dataname keys of data to remove
     * @param sessionKey user's session key
     * @param userDO user DO
     * @return Response 204 response
     * @throws SfApplicationException
     */
    @RequireAuthentication
    @DELETE
    @ApiOperation(value="Removes integration data for current user by namespace name", code = HttpURLConnection.HTTP_NO_CONTENT)
    @ApiResponses({
        @ApiResponse(code = 204, message = "Data is removed successfully"),
        @ApiResponse(code = 401, message = "Unauthorized"),
        @ApiResponse(code = 404, message = "Invalid namespace/data name")})
    @Path("/myself/by-name/{namespace}")
    public Response removeMyIntegrationDataByName(
            @ApiParam(value = "Namespace name", required = true) @PathParam("namespace") String namespace,
            @ApiParam(value = "Data name", required = true) @QueryParam("dataname") String dataname,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO)
    throws SfApplicationException {
        // The namespace is resolved before the data names. An unknown namespace fails the call
        // before the service sees the keys.
        IntegrationDataNamespaceKey nsKey = getNamespaceKey(namespace, false, sessionKey);
        ObjectKey objKey = userDO.getId();
        String[] keys = StringUtil.isEmpty(dataname) ? null : new String[] { dataname };
        removeData(nsKey, objKey, keys, sessionKey);
        return Response.noContent().build();
    }

    /**
     * Set data for an object.
     *
     * @param namedvalues data to set
     * @param objectid Object id
     * @param namespaceid Namespace ID
     * @param sessionKey user's session key
     * @param userDO user DO
     * @return Response 204 response
     * @throws SfApplicationException
     */
    @RequireAuthentication
    @PUT
    @ApiOperation(value="Sets integration data for an object by namespace id")
    @ApiResponses({
        @ApiResponse(code = 204, message = "Data is added/updated successfully"),
        @ApiResponse(code = 401, message = "Unauthorized"),
        @ApiResponse(code = 403, message = "Insufficient permission"),
        @ApiResponse(code = 404, message = "Invalid object/namespace id")})
    @Path("/by-objectid/{objectid}/{namespaceid:indn(\\d+)}")
    public Response setIntegrationData(
            @ApiParam(value = "Integration data", required = true) GetDataEntity namedvalues,
            @ApiParam(value = "Object id", required = true) @PathParam("objectid") String objectid,
            @ApiParam(value = "Namespace id", required = true) @PathParam("namespaceid") String namespaceid,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO)
    throws SfApplicationException {
        // The object must resolve before anything is written.
        ObjectKey objKey = coreService.getObjectKey(objectid, sessionKey);
        setData(namespaceid, objKey, namedvalues, sessionKey);
        return Response.noContent().build();
    }

    /**
     * Set data for an object.
     *
     * @param namedvalues data to set
     * @param objectid Object id
     * @param namespace Namespace name
     * @param createNamespace Create if missing?
     * @param sessionKey user's session key
     * @param userDO user DO
     * @return Response 204 response
     * @throws SfApplicationException
     */
    @RequireAuthentication
    @PUT
    @ApiOperation(value="Sets integration data for an object by namespace name")
    @ApiResponses({
        @ApiResponse(code = 204, message = "Data is added/updated successfully"),
        @ApiResponse(code = 401, message = "Unauthorized"),
        @ApiResponse(code = 403, message = "Insufficient permission"),
        @ApiResponse(code = 404, message = "Invalid object id/namespace name")})
    @Path("/by-objectid/{objectid}/by-name/{namespace}")
    public Response setIntegrationDataByName(
            @ApiParam(value = "Integration data", required = true) GetDataEntity namedvalues,
            @ApiParam(value = "Object id", required = true) @PathParam("objectid") String objectid,
            @ApiParam(value = "Namespace name", required = true) @PathParam("namespace") String namespace,
            @ApiParam(value = "Create namespace if missing?", required = true) @QueryParam("createNamespace") @DefaultValue("false") boolean createNamespace,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO)
    throws SfApplicationException {
        // The object is resolved before the namespace. With createNamespace=true, a bad object id
        // fails the request before any namespace is registered.
        ObjectKey objKey = coreService.getObjectKey(objectid, sessionKey);
        IntegrationDataNamespaceKey nsKey = getNamespaceKey(namespace, createNamespace, sessionKey);
        setData(nsKey, objKey, namedvalues, sessionKey);
        return Response.noContent().build();
    }

    /**
     * Register a namespace.
     *
     * @param namespace the namespace to register
     * @param sessionKey user's session key
     * @param userDO user DO
     * @param resourceSpace resource space data
     * @return NamespaceEntity the namespace entity
     * @throws SfApplicationException
     */
    @RequireAuthentication
    @POST
    @ApiOperation(value="Registers namespace", response = NamespaceEntity.class,
        consumes = MediaType.TEXT_PLAIN, code = HttpURLConnection.HTTP_OK)
    @ApiResponses({
        @ApiResponse(code = 400, message = "Namespace already exists"),
        @ApiResponse(code = 401, message = "Unauthorized")})
    @Path("/namespaces")
    public NamespaceEntity registerNamespace(
            @ApiParam(value = "Namespace", required = true) String namespace,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace)
    throws SfApplicationException {
        // The request body is the namespace name as plain text. Registering an existing name is
        // documented above as a 400 response.
        IntegrationDataNamespaceKey nsKey = dataService.registerNamespace(namespace, sessionKey);
        // The id returned to clients is the key's GUID. It is the value later used as namespaceid
        // in the id-based paths.
        String nsId = nsKey.getGuid();
        NamespaceEntity entity = new NamespaceEntity(namespace, nsId);
        // The entity is shaped for the API version of the incoming request.
        return entity.closeAsVersion(resourceSpace.getVersionNumber());
    }

    /**
     * Get namespace info by name.
     *
     * @pre. namespace is not null
     * @param namespace the namespace to search for
     * @param sessionKey user's session key
     * @param userDO user DO
     * @param resourceSpace resource space data
     * @return NamespaceEntity the namespace entity
     * @throws SfApplicationException
     */
    @RequireAuthentication
    @GET
    @ApiOperation(value="Gets namespace info by name", response = NamespaceEntity.class)
    @ApiResponses({
        @ApiResponse(code = 401, message = "Unauthorized"),
        @ApiResponse(code = 404, message = "No such namespace")})
    @Path("/namespaces/by-name/{namespace}")
    public NamespaceEntity getNamespaceByName(
            @ApiParam(value = "Namespace name", required = true) @PathParam("namespace") String namespace,
            @Context UserSessionKey sessionKey,
            @Context UserDO userDO,
            @Context ResourceSpace resourceSpace)
    throws SfApplicationException {
        // Uses the logging overload with createIfMissing false, so this lookup never registers the
        // namespace.
        IntegrationDataNamespaceKey nsKey = getNamespaceKey(namespace, false, sessionKey);
        String nsId = nsKey.getGuid();
        NamespaceEntity entity = new NamespaceEntity(namespace, nsId);
        return entity.closeAsVersion(resourceSpace.getVersionNumber());
    }

    /**
     * Builds the namespace key straight from the id string without a lookup. An id that names no
     * namespace is only detected by the service call that follows.
     */
    private GetDataEntity getData(String namespaceId, ObjectKey objKey,
            String[] keys, UserSessionKey sessionKey, boolean logNotFoundException)
    throws SfApplicationException {
        IntegrationDataNamespaceKey nsKey = new IntegrationDataNamespaceKey(namespaceId);
        return getData(nsKey, objKey, keys, sessionKey, logNotFoundException);
    }

    /**
     * A null or empty keys array means "return every value in the namespace for this object".
     * Otherwise each key is fetched with its own service call and collected under its own name.
     */
    private GetDataEntity getData(IntegrationDataNamespaceKey nsKey, ObjectKey objKey,
            String[] keys, UserSessionKey sessionKey, boolean logNotFoundException)
    throws SfApplicationException {
        try {
            NamedValues namedValues = null;
            // Callers pass null, never an empty array, for a missing dataname. The length check
            // also sends an empty array to the fetch-all branch.
            if (keys != null && keys.length > 0) {
                namedValues = new NamedValues();
                for (String key : keys) {
                    // One service call per key. A key that appears twice is fetched twice, and the
                    // later value overwrites the earlier one in namedValues.
                    String datavalue = dataService.getData(nsKey, objKey, key, sessionKey);
                    namedValues.put(key, datavalue);
                }
            }
            else {
                // get everything
                namedValues = dataService.getData(nsKey, objKey, sessionKey);
            }
            // Both branches end here, so the response shape is the same for single-key and full
            // fetches.
            return GetDataEntity.fromNamedValues(namedValues);
        }
        catch (NoSuchObjectException e) {
            throw createTfExceptionWrapper(logNotFoundException, e);
        }
    }

    /**
     * Same as getData: the key is built from the raw id with no existence check here.
     */
    private void setData(String namespaceId, ObjectKey objKey,
            GetDataEntity input, UserSessionKey sessionKey)
    throws SfApplicationException {
        IntegrationDataNamespaceKey nsKey = new IntegrationDataNamespaceKey(namespaceId);
        setData(nsKey, objKey, input, sessionKey);
    }

    private void setData(IntegrationDataNamespaceKey nsKey, ObjectKey objKey,
            GetDataEntity input, UserSessionKey sessionKey)
    throws SfApplicationException {
        // All name/value pairs in the body are passed to the service in one call.
        dataService.setData(nsKey, objKey, input.toNamedValues(), sessionKey);
    }

    /**
     * keys may be null. It is passed to the service as is, and the service decides what a null key
     * list removes.
     */
    private void removeData(String namespaceId, ObjectKey objKey, 
            String[] keys, UserSessionKey sessionKey)
    throws SfApplicationException {
        IntegrationDataNamespaceKey nsKey = new IntegrationDataNamespaceKey(namespaceId);
        removeData(nsKey, objKey, keys, sessionKey);
    }

    private void removeData(IntegrationDataNamespaceKey nsKey, ObjectKey objKey,
            String[] keys, UserSessionKey sessionKey)
    throws SfApplicationException {
        dataService.removeData(nsKey, objKey, keys, sessionKey);
    }

    /**
     * This overload always logs a missing namespace. The GET-by-name endpoints call the
     * four-argument form with false, so their not-found results are not logged. The DELETE-by-name
     * and namespace-lookup endpoints use this form, so theirs are.
     */
    private IntegrationDataNamespaceKey getNamespaceKey(String namespace, boolean createIfMissing, UserSessionKey sessionKey)
    throws SfApplicationException {
        return getNamespaceKey(namespace, createIfMissing, sessionKey, true);
    }

    /**
     * Resolves a namespace name to its key. If the name is unknown and createIfMissing is false,
     * the not-found error is rethrown, and is logged only when logIfNotFound is true. If
     * createIfMissing is true, the namespace is registered and the new key is returned instead.
     */
    private IntegrationDataNamespaceKey getNamespaceKey(String namespace, boolean createIfMissing, UserSessionKey sessionKey, boolean logIfNotFound)
    throws SfApplicationException {
        IntegrationDataNamespaceKey result = null;
        try {
            result = dataService.getNamespaceId(namespace, sessionKey);
        }
        catch (NoSuchObjectException e) {
            if (!createIfMissing) {
                throw createTfExceptionWrapper(logIfNotFound, e);
            }
            // Reached only after the lookup failed with NoSuchObjectException and the caller asked
            // for creation. The registration result becomes the returned key, so a set call can
            // write into a namespace that did not exist before the request.
            result = dataService.registerNamespace(namespace, sessionKey);
        }
        return result;
    }

    /**
     * Returns the exception instead of throwing it, so callers write "throw
     * createTfExceptionWrapper(...)" and the compiler sees the throw. When logException is true
     * the original exception is returned unchanged. Otherwise it is wrapped in a
     * TfApplicationExceptionWrapper whose log flag is turned off, and the wrapped cause is kept.
     */
    private SfApplicationException createTfExceptionWrapper(boolean logException, SfApplicationException e) {
        if (logException) {
            return e;
        }
        TfApplicationExceptionWrapper wrapper = new TfApplicationExceptionWrapper(e);
        // Only the log flag changes, and the cause is wrapped as is.
        wrapper.setLogException(false);
        return wrapper;
    }
}
