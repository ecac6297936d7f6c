/*
 * Serves REST operations that read and change the ordered layout of a document folder, whose
 * entries are either fields or row, column or section separators. Every folder-scoped handler
 * first calls checkForRootFolder, then checks view or admin permission, and then loads the
 * folder's layout list through inherited helpers. Both the read and the display-order update
 * render that list through getFolderLayoutEntityList, which expands each field entry into a field
 * entity carrying its values. A new separator is appended after the current last position.
 * Relabeling first confirms that the layout item belongs to the given folder.
 */
package com.galroto.ctf.rest.docman.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.rest.controller.AbstractFolderController;
import com.galroto.ctf.rest.tracker.entities.GetFieldEntity;
import com.galroto.ctf.rest.docman.entities.GetFolderLayoutEntity;
import com.galroto.ctf.rest.tracker.entities.ListFieldValuesEntity;
import com.galroto.ctf.rest.docman.entities.ListFolderLayoutEntity;
import com.galroto.ctf.rest.entities.PatchFolderLayoutDisplayOrderEntity;
import com.galroto.ctf.rest.entities.PostLayoutSeparatorEntity;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.rest.ErrorEntity;
import com.galroto.rest.PATCH;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FolderLayoutDO;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.FolderLayoutKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.NoResultException;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Api(value = "FolderLayout", consumes = "application/json", produces = "application/json")
@Path("/folderlayout")
public class FolderLayoutController extends AbstractFolderController {


    @GET
    @Path("/{folderId:(?:docf(?:\\d{4,}))}")
    @ApiOperation(value = "Gets folder layout for a document folder", response = ListFolderLayoutEntity.class, nickname = "getFolderLayout")
    @ApiResponses(value = {@ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such folder", response = ErrorEntity.class)})
    public ListFolderLayoutEntity getFolderLayout(
            @ApiParam(value = "Document folder identifier", required = true) @PathParam("folderId") String folderId,
            @Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace)
            throws SfApplicationException {

        // The root-folder check runs before the permission check, so a root folder id is rejected
        // whatever the caller's rights.
        checkForRootFolder(folderId, sessionKey);
        checkPermission(folderId, DocumentFolderType.CATEGORY_VIEW.VIEW, sessionKey);

        // Entries are rendered in the order getFolderLayoutList returns them.
        List<FolderLayoutDO> folderLayoutList = getFolderLayoutList(new DocumentFolderKey(folderId), sessionKey);
        return ListFolderLayoutEntity.fromFolderLayoutEntityList(
                getFolderLayoutEntityList(folderLayoutList, folderId, resourceSpace.getVersionNumber(), sessionKey),
                folderId);
    }

    @PATCH
    @Path("/{folderId:(?:docf(?:\\d{4,}))}")
    @ApiOperation(value = "Updates folder layout for a document folder", response = ListFolderLayoutEntity.class, nickname = "updateFolderLayoutDisplayOrder")
    @ApiResponses(value = {@ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such folder", response = ErrorEntity.class)})
    public ListFolderLayoutEntity updateFolderLayoutDisplayOrder(
            @ApiParam(value = "Document folder identifier", required = true) @PathParam("folderId") String folderId,
            @ApiParam(value = "Updated folder layout data", required = true) PatchFolderLayoutDisplayOrderEntity entity,
            @Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace)
            throws SfApplicationException {

        checkForRootFolder(folderId, sessionKey);
        checkPermission(folderId, DocumentFolderType.CATEGORY_ADMIN.ADMIN, sessionKey);

        List<FolderLayoutDO> folderLayoutList = getFolderLayoutList(new DocumentFolderKey(folderId), sessionKey);

        // The map is presized to the list length and keyed by layout guid. If two entries share a
        // guid, the later one replaces the earlier.
        Map<String, FolderLayoutDO> idFolderLayoutDOMap = new HashMap<String, FolderLayoutDO>(folderLayoutList.size());
        for (FolderLayoutDO folderLayoutDO : folderLayoutList) {
            // Ids in the patch body must equal getKey().getGuid() to be found in this map.
            idFolderLayoutDOMap.put(folderLayoutDO.getKey().getGuid(), folderLayoutDO);
        }

        // The map values are the same objects held in folderLayoutList, so any change made through
        // the map shows up in the list passed to updateFolderLayout.
        changeFolderLayoutDisplayOrder(entity, idFolderLayoutDOMap);

        updateFolderLayout(new DocumentFolderKey(folderId), folderLayoutList, sessionKey);

        // The response is built from the in-memory list after the update, without loading the
        // layout again.
        return  ListFolderLayoutEntity.fromFolderLayoutEntityList(
                getFolderLayoutEntityList(folderLayoutList, folderId, resourceSpace.getVersionNumber(), sessionKey),
                folderId);
    }

    @DELETE
    @Path("/{folderLayoutId:(?:fldly(?:\\d{4,}))}")
    @ApiOperation(value = "Delete folder field or layout separator", code = 204, nickname = "deleteFolderFieldOrLayoutSeparator")
    @ApiResponses(value = {@ApiResponse(code = 204, message = "Folder field or layout separator is deleted successfully."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid field identifier")})
    public Response deleteFolderFieldOrLayoutSeparator(
            @ApiParam("Folder field or layout separator to delete") @PathParam("folderLayoutId") String folderLayoutId,
            @Context UserSessionKey sessionKey) throws SfApplicationException {
        // Unlike the folder handlers, this one is addressed only by layout id (fldly plus at least
        // four digits).
        try {
            deleteFolderFieldOrLayoutSeparator(new FolderLayoutKey(folderLayoutId), sessionKey);
        } catch (NoResultException e) {
            // A JPA NoResultException from the lookup is reported as a missing object named by the
            // requested id.
            throw new NoSuchObjectException(folderLayoutId);
        }

        // Success returns 204 with no body.
        return Response.noContent().build();
    }

    @POST
    @Path("/{folderId:(?:docf(?:\\d{4,}))}/separator")
    @ApiOperation(value = "Add layout separator", code = 200, response = GetFolderLayoutEntity.class,
            consumes = "application/json", nickname = "addLayoutSeparator")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Layout Separator added successfully."),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error")})
    public GetFolderLayoutEntity addLayoutSeparator(
            @ApiParam(value = "Folder Id", required = true) @PathParam("folderId") String folderId,
            @ApiParam(value = "Separator details", required = true) PostLayoutSeparatorEntity entity,
            @Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace)
            throws SfApplicationException, MalformedURLException {

        checkForRootFolder(folderId, sessionKey);
        checkPermission(folderId, DocumentFolderType.CATEGORY_ADMIN.ADMIN, sessionKey);

        // Only the three exact, case-sensitive names pass. Because equals is called on the
        // literals, a null separatorType also fails and ends up as InvalidInputException.
        if (!("rowSeparator".equals(entity.getSeparatorType()) || "columnSeparator".equals(entity.getSeparatorType())
                || "sectionSeparator".equals(entity.getSeparatorType()))) {
            throw new InvalidInputException("separatorType", "Invalid separator type");
        }

        // The new separator goes right after the last entry. For example, with 5 existing entries
        // it is given position 6, and with an empty layout it gets position 1.
        int layoutSize = getFolderLayoutList(new DocumentFolderKey(folderId), sessionKey).size();

        FolderLayoutDO folderLayoutDO = addFolderLayoutSeparator(new DocumentFolderKey(folderId),
                entity.getSeparatorType(), entity.getSeparatorLabel(), (layoutSize + 1), sessionKey);

        // A separator has no field, so the field entity is null.
        return GetFolderLayoutEntity.fromFolderLayoutDO(folderLayoutDO, null, folderId, resourceSpace.getVersionNumber());
    }

    @PATCH
    @Path("/{folderId:(?:docf(?:\\d{4,}))}/{folderLayoutId:(?:fldly(?:\\d{4,}))}/{separatorLabel}/separator")
    @ApiOperation(value = "Change Layout Separator Label", code = 204,
            consumes = "application/json", nickname = "changeLayoutSeparatorLabel")
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Layout Separator Label updated successfully"),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error")})
    public Response changeLayoutSeparatorLabel(
            @ApiParam(value = "Folder Id", required = true) @PathParam("folderId") String folderId,
            @ApiParam(value = "Folder Layout Id", required = true) @PathParam("folderLayoutId") String folderLayoutId,
            @ApiParam(value = "Separator details", required = true) @PathParam("separatorLabel") String separatorLabel,
            @Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace)
            throws SfApplicationException, MalformedURLException {

        checkForRootFolder(folderId, sessionKey);
        checkPermission(folderId, DocumentFolderType.CATEGORY_ADMIN.ADMIN, sessionKey);
        // Checks that the layout id belongs to this folder before changing it, so a valid fldly id
        // from another folder gets a not-found response. The loop scans every entry, because it
        // does not stop at the first match.
        boolean inFolder = false;
        for (FolderLayoutDO folderLayoutDO : getFolderLayoutList(new DocumentFolderKey(folderId), sessionKey)) {
            if (folderLayoutId.equals(folderLayoutDO.getKey().getGuid())) {
                inFolder = true;
            }
        }
        if (!inFolder) {
            throw new NoSuchObjectException(folderLayoutId);
        }
        // The new label is taken from the URL path segment, not from a request body.
        changeLayoutSeparatorLabel(folderLayoutId, separatorLabel, sessionKey);

        return Response.noContent().build();
    }

    private List<GetFolderLayoutEntity> getFolderLayoutEntityList(List<FolderLayoutDO> folderLayoutList,
                                                                  String folderId, int version, UserSessionKey sessionKey)
            throws SfApplicationException {
        List<GetFolderLayoutEntity> folderLayoutEntityList = new ArrayList<GetFolderLayoutEntity>();
        // The variable is shared across iterations, but both branches assign it before it is
        // added, so no value from an earlier entry carries over.
        GetFolderLayoutEntity folderLayoutEntity = null;
        for (FolderLayoutDO folderLayout : folderLayoutList) {

            // A null field id marks a separator entry. Any other entry is backed by a field and is
            // expanded here.
            if (folderLayout.getFieldId() != null) {
                // Each field entry triggers its own getFieldDO lookup, so the number of lookups
                // grows with the number of field entries.
                FieldDO fieldDO = getFieldDO(folderLayout.getFieldId().getGuid(), sessionKey);

                Map<String, List<String>> relationship = null;
                // Only fields whose display type value is exactly "DROPDOWN" get the parent-child
                // value map. For every other type the relationship stays null.
                if ("DROPDOWN".equals(fieldDO.getFieldDisplayType().getValue())) {
                    relationship = getParentChildValuesRelationship(fieldDO, sessionKey);
                }

                // The values entity is keyed by the field's own guid and embedded in the field
                // entity built on the next line.
                ListFieldValuesEntity fieldValuesEntity = ListFieldValuesEntity.fromFieldValueList(fieldDO.getId()
                        .getGuid(), fieldDO.getFieldValues(), relationship, version);
                GetFieldEntity fieldEntity = GetFieldEntity.fromFieldDO(fieldDO, fieldValuesEntity, version);
                folderLayoutEntity = GetFolderLayoutEntity.fromFolderLayoutDO(folderLayout, fieldEntity, folderId, version);
            } else {
                folderLayoutEntity = GetFolderLayoutEntity.fromFolderLayoutDO(folderLayout, null, folderId, version);
            }

            folderLayoutEntityList.add(folderLayoutEntity);
        }

        return folderLayoutEntityList;
    }
}
