/*
 * Exposes REST endpoints that read and edit a tracker's folder layout, an ordered list of entries
 * that are either field slots or separators. Every handler except delete first calls
 * checkPermission on the tracker: view rights for reading, admin rights for changes. Handlers load
 * the current entries through getFolderLayoutList, change or extend them through inherited
 * helpers, and turn the result into response entities. getFolderLayoutEntityList does that
 * conversion for list responses, attaching full field details, including dropdown value
 * relationships, to each entry that points at a field.
 */
package com.galroto.ctf.rest.tracker.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.rest.controller.AbstractFolderController;
import com.galroto.ctf.rest.entities.PatchFolderLayoutDisplayOrderEntity;
import com.galroto.ctf.rest.entities.PostLayoutSeparatorEntity;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.tracker.entities.GetFieldEntity;
import com.galroto.ctf.rest.tracker.entities.GetFolderLayoutEntity;
import com.galroto.ctf.rest.tracker.entities.ListFieldValuesEntity;
import com.galroto.ctf.rest.tracker.entities.ListFolderLayoutEntity;
import com.galroto.rest.ErrorEntity;
import com.galroto.rest.PATCH;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FolderLayoutDO;
import com.jalvinex.sf.server.types.FolderLayoutKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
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
    @Path("/{trackerId:(?:tracker(?:\\d{4,}))}")
    @ApiOperation(value = "Gets folder layout for a tracker", response = ListFolderLayoutEntity.class, nickname = "getFolderLayout")
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such folder", response = ErrorEntity.class)
    })
    public ListFolderLayoutEntity getFolderLayout(@ApiParam(value = "tracker identifier", required = true)
                                                  @PathParam("trackerId") String trackerId,
                                                  @Context UserSessionKey sessionKey,
                                                  @Context ResourceSpace resourceSpace) throws SfApplicationException {

        // Only view rights are needed here, unlike the admin check used by every mutating endpoint
        // in this controller.
        checkPermission(trackerId, TrackerType.CATEGORY_VIEW.VIEW, sessionKey);

        List<FolderLayoutDO> folderLayoutList = getFolderLayoutList(new TrackerKey(trackerId), sessionKey);

        // The response keeps the order of the loaded layout list because the conversion walks it
        // in sequence.
        return ListFolderLayoutEntity.fromFolderLayoutEntityList(getFolderLayoutEntityList(folderLayoutList, trackerId, resourceSpace.getVersionNumber(), sessionKey), trackerId);
    }

    @PATCH
    @Path("/{trackerId:(?:tracker(?:\\d{4,}))}")
    @ApiOperation(value = "Updates folder layout for a tracker", response = ListFolderLayoutEntity.class, nickname = "updateFolderLayoutDisplayOrder")
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such folder", response = ErrorEntity.class)
    })
    public ListFolderLayoutEntity updateFolderLayoutDisplayOrder(@ApiParam(value = "Tracker identifier", required = true)
                                                                 @PathParam("trackerId") String trackerId,
                                                                 @ApiParam(value = "Updated folder layout data", required = true)
                                                                 PatchFolderLayoutDisplayOrderEntity entity,
                                                                 @Context UserSessionKey sessionKey,
                                                                 @Context ResourceSpace resourceSpace) throws SfApplicationException {

        // Reordering changes the layout for everyone, so it requires admin rights rather than view
        // rights.
        checkPermission(trackerId, TrackerType.CATEGORY_ADMIN.ADMIN, sessionKey);

        List<FolderLayoutDO> folderLayoutList = getFolderLayoutList(new TrackerKey(trackerId), sessionKey);
        // The map holds the same FolderLayoutDO instances as the list. Changes applied through it
        // therefore show in folderLayoutList, which is what is saved and returned. If two entries
        // share a GUID, the later one wins the map slot.
        Map<String, FolderLayoutDO> idFolderLayoutDOMap = new HashMap<>(folderLayoutList.size());
        for (FolderLayoutDO folderLayoutDO : folderLayoutList) {
            idFolderLayoutDOMap.put(folderLayoutDO.getKey().getGuid(), folderLayoutDO);
        }

        // This must run before updateFolderLayout, which persists folderLayoutList as it stands
        // after the map-based edits.
        changeFolderLayoutDisplayOrder(entity, idFolderLayoutDOMap);
        updateFolderLayout(new TrackerKey(trackerId), folderLayoutList, sessionKey);

        // The response is built from the in-memory list after the update call; the layout is not
        // read again.
        return ListFolderLayoutEntity.fromFolderLayoutEntityList(getFolderLayoutEntityList(folderLayoutList, trackerId, resourceSpace.getVersionNumber(), sessionKey), trackerId);
    }


    @DELETE
    @Path("/{folderLayoutId:(?:fldly(?:\\d{4,}))}")
    @ApiOperation(value = "Delete folder field or layout separator", code = 204, nickname = "deleteFolderFieldOrLayoutSeparator")
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Folder field or layout separator is deleted successfully."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid field identifier")})
    public Response deleteFolderFieldOrLayoutSeparator(@ApiParam("Folder field or layout separator to delete")
                                             @PathParam("folderLayoutId") String folderLayoutId,
                                             @Context UserSessionKey sessionKey) throws SfApplicationException {

        // A lookup that finds no row surfaces as the persistence NoResultException. It is
        // converted to NoSuchObjectException so callers get the documented not-found result
        // instead of a generic failure.
        try {
            deleteFolderFieldOrLayoutSeparator(new FolderLayoutKey(folderLayoutId), sessionKey);
        } catch (NoResultException e) {
            throw new NoSuchObjectException(folderLayoutId);
        }

        // On success the body is empty, matching the documented 204.
        return Response.noContent().build();
    }

    @POST
    @Path("/{trackerId:(?:tracker(?:\\d{4,}))}/separator")
    @ApiOperation(value = "Add layout separator", code = 200, response = GetFolderLayoutEntity.class, consumes = "application/json", nickname = "addLayoutSeparator")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Layout Separator added successfully."),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error")
    })
    public GetFolderLayoutEntity addLayoutSeparator(@ApiParam(value = "Tracker Id", required = true)
                                                          @PathParam("trackerId") String trackerId,
                                                    @ApiParam(value = "Separator details", required = true)
                                                          PostLayoutSeparatorEntity entity,
                                                    @Context UserSessionKey sessionKey,
                                                    @Context ResourceSpace resourceSpace) throws SfApplicationException, MalformedURLException {
        checkPermission(trackerId, TrackerType.CATEGORY_ADMIN.ADMIN, sessionKey);
        // Only these three literal values are accepted, compared case-sensitively. A null or
        // differently cased type such as "RowSeparator" fails every equals check and is rejected
        // before anything is written.
        if (!"rowSeparator".equals(entity.getSeparatorType())
                && !"columnSeparator".equals(entity.getSeparatorType())
                && !"sectionSeparator".equals(entity.getSeparatorType())) {
            throw new InvalidInputException("separatorType", "Invalid separator type");
        }
        // The current layout is loaded only to count its entries.
        int layoutSize =  getFolderLayoutList(new TrackerKey(trackerId), sessionKey).size();
        // The new separator's position is one past the current size, so it goes at the end. For
        // example, a tracker with 5 layout entries gets the separator at position 6.
        FolderLayoutDO folderLayoutDO = addFolderLayoutSeparator(new TrackerKey(trackerId), entity.getSeparatorType(), entity.getSeparatorLabel(),layoutSize + 1, sessionKey);
        // A separator has no backing field, so the field entity argument is null.
        return GetFolderLayoutEntity.fromFolderLayoutDO(folderLayoutDO, null, trackerId, resourceSpace.getVersionNumber());
    }

    @PATCH
    @Path("/{trackerId:(?:tracker(?:\\d{4,}))}/{folderLayoutId:(?:fldly(?:\\d{4,}))}/{separatorLabel}/separator")
    @ApiOperation(value = "Change Layout Separator Label", code = 204, consumes = "application/json", nickname = "changeLayoutSeparatorLabel")
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Layout Separator Label updated successfully"),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error")
    })
    public Response changeLayoutSeparatorLabel(@ApiParam(value = "Tracker Id", required = true) @PathParam("trackerId") String trackerId,
                                               @ApiParam(value = "Folder Layout Id", required = true) @PathParam("folderLayoutId") String folderLayoutId,
                                               @ApiParam(value = "Separator details", required = true) @PathParam("separatorLabel") String separatorLabel,
                                               @Context UserSessionKey sessionKey,
                                               @Context ResourceSpace resourceSpace) throws SfApplicationException, MalformedURLException {
        // The label comes straight from a path segment, not a request body. The tracker id is used
        // only for the admin check, while the change itself is keyed by folderLayoutId.
        checkPermission(trackerId, TrackerType.CATEGORY_ADMIN.ADMIN, sessionKey);
        // As with the other void edits here, success returns 204 with no body.
        changeLayoutSeparatorLabel(folderLayoutId, separatorLabel, sessionKey);
        return Response.noContent().build();
    }

    /**
     * Converts each layout entry into a response entity in input order, and an empty input gives
     * an empty list. Entries with a field id trigger a field lookup, plus a relationship lookup
     * for dropdowns, so the cost grows with the number of field entries.
     */
    private List<GetFolderLayoutEntity> getFolderLayoutEntityList(List<FolderLayoutDO> folderLayoutList, String trackerId, int version, UserSessionKey sessionKey) throws SfApplicationException {
        List<GetFolderLayoutEntity> folderLayoutEntityList = new ArrayList<>();

        Map<String, List<String>> relationship;
        ListFieldValuesEntity fieldValuesEntity;
        GetFieldEntity fieldEntity;
        GetFolderLayoutEntity folderLayoutEntity = null;
        FieldDO fieldDO;

        for (FolderLayoutDO folderLayout : folderLayoutList) {

            // Entries without a field id, such as separators, skip the field lookups and get a
            // null field entity in the branch below.
            if (folderLayout.getFieldId() != null) {
                fieldDO = getFieldDO(folderLayout.getFieldId().getGuid(), sessionKey);

                // The variable is declared outside the loop, so it is reset here. Without this, a
                // non-dropdown field would reuse the previous dropdown's parent-child map.
                relationship = null;
                // Only fields whose display type value is exactly "DROPDOWN" get parent-child
                // value relationships. All other fields pass null.
                if ("DROPDOWN".equals(fieldDO.getFieldDisplayType().getValue())) {
                    relationship = getParentChildValuesRelationship(fieldDO, sessionKey);
                }

                // Field values are wrapped together with their relationship map before being
                // embedded in the field entity on the next step.
                fieldValuesEntity = ListFieldValuesEntity.fromFieldValueList(fieldDO.getId().getGuid(), fieldDO.getFieldValues(), relationship, version);

                fieldEntity = GetFieldEntity.fromFieldDO(fieldDO, fieldValuesEntity, version);

                folderLayoutEntity = GetFolderLayoutEntity.fromFolderLayoutDO(folderLayout, fieldEntity, trackerId, version);
            } else {
                folderLayoutEntity = GetFolderLayoutEntity.fromFolderLayoutDO(folderLayout, null, trackerId, version);
            }

            folderLayoutEntityList.add(folderLayoutEntity);

        }

        return folderLayoutEntityList;
    }

}
