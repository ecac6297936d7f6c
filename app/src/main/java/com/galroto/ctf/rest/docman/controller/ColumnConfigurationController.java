/*
 * Exposes REST endpoints for reading, creating, updating and deleting a user's column preferences
 * for document folders, and passes the work to ColumnConfigFacade. The GET and create endpoints
 * resolve the folder path and require VIEW permission before the facade is called. Update and
 * delete call the facade directly. Path templates accept only IDs that match "docf" followed by
 * digits for folders and "tkpf" followed by digits for preferences, and any other ID does not
 * match these routes.
 */
package com.galroto.ctf.rest.docman.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.rest.docman.application.api.ColumnConfigFacade;
import com.galroto.ctf.rest.docman.entities.FolderPreferenceEntity;
import com.galroto.ctf.rest.docman.entities.GetColumnConfigEntity;
import com.galroto.ctf.rest.docman.entities.PatchColumnConfigEntity;
import com.galroto.ctf.rest.docman.entities.PostColumnConfigEntity;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.rest.ErrorEntity;
import com.galroto.rest.auth.RequireAuthentication;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.DocumentAppFolderType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.inject.Inject;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Api(value = "ColumnConfiguration",
        consumes = MediaType.APPLICATION_JSON,
        produces = MediaType.APPLICATION_JSON)
@Path("/columnconfiguration")
public class ColumnConfigurationController extends BaseDocumentsController {

    /**
     * Shared by all four endpoints; the field name is used as it stands.
     */
    @Inject
    protected ColumnConfigFacade columnConficFacade;

    @ApiOperation(value = "Gets Document Columns Preferences of a User",
            response = GetColumnConfigEntity.class, nickname = "getColumnConfiguration")
    @ApiResponses(@ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class))
    @GET
    @Path("/{docfolderid:docf(\\d+)}")
    public Response getColumnConfiguration(@PathParam("docfolderid")
    final String docfolderid, @QueryParam("includeSharedPreference")
    boolean includeSharedPreference, @Context
    final UserSessionKey sessionKey, @Context
    final UserDO userDO, @Context
    final ResourceSpace resourceSpace) throws SfApplicationException {
        // A permission denial is thrown here, before the facade runs, so a caller without VIEW
        // gets no column data.
        final FolderPath docFolderPath = getFolderPath(docfolderid, sessionKey);
        checkPermission(userDO.getUsername(), DocumentAppFolderType.CATEGORY_VIEW.VIEW, docFolderPath,
                sessionKey);

        // The includeSharedPreference parameter is a primitive boolean, so under JAX-RS an absent
        // query parameter reads as false and only the user's own preferences are requested.
        GetColumnConfigEntity configEntity = columnConficFacade
                .getColumnConfigInfo(docfolderid, includeSharedPreference, userDO.getUsername(), sessionKey);

        // The column configuration is returned with status 200.
        Response response = Response.ok(configEntity).build();

        return response;
    }

    @ApiOperation(value = "Deletes Document Columns Preferences of a User",
            nickname = "deletePreferences")
    @DELETE
    @RequireAuthentication
    @Path("/deletepreference/{folderpreferencekey:tkpf(\\d+)}")
    public Response deletePreferences(@PathParam("folderpreferencekey")
    final String folderpreferencekey, @Context
    final UserSessionKey sessionKey, @Context
    final UserDO userDO, @Context
    final ResourceSpace resourceSpace) throws SfApplicationException {
        // The key string from the path is passed as-is; the route's regex already guarantees a
        // "tkpf" prefix followed by digits.
        columnConficFacade.deleteFolderPreference(folderpreferencekey, sessionKey);
        // A successful delete replies 204 with no body.
        return Response.noContent().build();
    }

    @POST
    @ApiOperation(value = "Create Document Column Preferences of a User",
            response = FolderPreferenceEntity.class,  nickname = "createFolderPreference")
    @ApiResponses({@ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
        @ApiResponse(code = 404, message = "No such folder", response = ErrorEntity.class)})
    @Path("/createpreference/{docfolderid:docf(\\d+)}")
    @RequireAuthentication
    public Response createFolderPreference(@PathParam("docfolderid")
    final String docfolderid, @ApiParam(value = "save column configuration",
            required = false) final PostColumnConfigEntity configRequest, @Context
    final UserSessionKey sessionKey, @Context
    final UserDO userDO, @Context
    final ResourceSpace resourceSpace) throws SfApplicationException {
        final FolderPath docFolderPath = getFolderPath(docfolderid, sessionKey);
        // Creating a preference requires only VIEW permission on the folder, the same permission
        // as reading one.
        checkPermission(userDO.getUsername(), DocumentAppFolderType.CATEGORY_VIEW.VIEW, docFolderPath,
                sessionKey);

        FolderPreferenceEntity preference = columnConficFacade.createFolderPreference(docfolderid,
                configRequest, userDO, sessionKey);

        // The new preference is returned with status 200 rather than 201.
        Response response = Response.ok(preference).build();

        return response;
    }

    @ApiOperation(value = "Update Document Column Preferences of a User",
            nickname = "updateFolderPreference")
    @PUT
    @Path("/updatepreference/{docfolderid:docf(\\d+)}")
    @RequireAuthentication
    public Response updateFolderPreference(@PathParam("docfolderid")
    final String docfolderid, @ApiParam(value = "update column preference", required = false)
    final PatchColumnConfigEntity configRequest, @Context
    final UserSessionKey sessionKey, @Context
    final UserDO userDO, @Context
    final ResourceSpace resourceSpace) throws SfApplicationException {
        // The facade rebuilds the preference from the request body and stores it against the
        // folder's project root; nothing is returned, so the reply is 204.
        columnConficFacade.setFolderPreferenceData(docfolderid, configRequest, userDO, sessionKey);
        return Response.noContent().build();
    }
}
