/*
 * Serves tracker fields over REST under /fields: reading a field and its values, creating and
 * updating child dropdown fields, patching and deleting fields, and listing a tracker's valid
 * parent fields. Most handlers first load the field with getFieldDO. They then check the caller's
 * permission on the field's folder: view for reads, admin for writes. For DROPDOWN fields a
 * parent-child value relationship map is built and passed with the values into
 * ListFieldValuesEntity, which GetFieldEntity then wraps. After a write through trackerService,
 * the response is built from a fresh load of the field, and the entity version is sent as a weak
 * ETag.
 */
package com.galroto.ctf.rest.tracker.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.rest.controller.AbstractFolderController;
import com.galroto.ctf.rest.entities.PatchChildFieldEntity;
import com.galroto.ctf.rest.entities.PatchFieldEntity;
import com.galroto.ctf.rest.entities.PostChildFieldEntity;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.rest.tracker.entities.GetFieldEntity;
import com.galroto.ctf.rest.tracker.entities.ListFieldValuesEntity;
import com.galroto.rest.EntityTagHelper;
import com.galroto.rest.ErrorEntity;
import com.galroto.rest.PATCH;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldRow;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.NoResultException;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.NotAllowedException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

/**
 * Field ids in the path patterns must be "fild" followed by at least four digits, so "fild1234"
 * matches and "fild12" does not. getFieldDO, checkPermission, the services and validator are not
 * declared here and are inherited.
 */
@Api(value = "Fields", consumes = "application/json", produces = "application/json")
@Path("/fields")
public class FieldController extends AbstractFolderController
{
    /**
     * Gets filed information for the specified field id.
     *
     * @param fieldId    the field id of the field which data is requested.
     * @param sessionKey authentication information.
     * @return information about the specified field.
     * @throws SfApplicationException
     */
    @GET
    @ApiOperation(
            value = "Gets field information",
            response = GetFieldEntity.class,
            nickname = "getField",
            responseHeaders = @ResponseHeader(
                    name = HttpHeaders.ETAG,
                    description = "Field version",
                    response = String.class)
    )
    @ApiResponses({
            @ApiResponse(
                    code = 200,
                    message = "Returned Field details successfully."
            ),
            @ApiResponse(code = 404, message = "Invalid field Identifier"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error")}
    )
    @Path("/{fieldId:(?:fild(?:\\d{4,}))}")
    public Response getField(@ApiParam("Field id") @PathParam("fieldId") String fieldId, @Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace) throws SfApplicationException
    {
        // Get data from tracker service
        FieldDO fieldDO = getFieldDO(fieldId, sessionKey);

        // Validate whether user have viewTracker permission on the folder,
        // this tracker field is associated with.
        checkPermission(fieldDO.getFolderId().getGuid(), TrackerType.CATEGORY_VIEW.VIEW, sessionKey);

        // Stays null for any field that is not a DROPDOWN, and null is what fromFieldValueList
        // then receives.
        Map<String, List<String>> relationship = null;
        // If fieldType is DROPDOWN - build parent child relationship
        if ("DROPDOWN".equals(fieldDO.getFieldDisplayType().getValue()))
        {
            // Only DROPDOWN fields take part in parent-child value links, so only they need the
            // relationship map.
            relationship = getParentChildValuesRelationship(fieldDO, sessionKey);
        }

        // The values entity is built first because GetFieldEntity.fromFieldDO takes it as an
        // argument and embeds it in the field entity.
        ListFieldValuesEntity fieldValuesEntity = ListFieldValuesEntity.fromFieldValueList(fieldDO.getId().getGuid(),
                fieldDO.getFieldValues(), relationship, resourceSpace.getVersionNumber());
        GetFieldEntity entity = GetFieldEntity.fromFieldDO(fieldDO, fieldValuesEntity, resourceSpace.getVersionNumber());
        // The ETag is weak, because the second EntityTag argument is true. A field at version 3
        // gets W/"3", and updateField's If-Match check compares against a tag built the same way.
        return Response.ok().entity(entity).tag(new EntityTag(String.valueOf(entity.getVersion()), true)).build();
    }

    /**
     * Loads and checks the field exactly as getField does, but returns only the values list.
     * JAX-RS sends the returned object with status 200 and no ETag.
     */
    @GET
    @ApiOperation(
            value = "Gets field values information",
            response = ListFieldValuesEntity.class,
            nickname = "getFieldValues"
    )
    @ApiResponses({
            @ApiResponse(
                    code = 200,
                    message = "Returned Field value details successfully."
            ),
            @ApiResponse(code = 404, message = "Invalid field id Identifier"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error")
    })
    @Path("/{fieldId:(?:fild(?:\\d{4,}))}/fieldValues")
    public ListFieldValuesEntity getFieldValue(@ApiParam("Field Id") @PathParam("fieldId") String fieldId, @Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace) throws SfApplicationException
    {
        // Get data from tracker service
        FieldDO fieldDO = getFieldDO(fieldId, sessionKey);

        // Validate whether user have viewTracker permission on the folder,
        // this tracker field is associated with.
        checkPermission(fieldDO.getFolderId().getGuid(), TrackerType.CATEGORY_VIEW.VIEW, sessionKey);

        // As in getField, the map is null unless the field is a DROPDOWN.
        Map<String, List<String>> relationship = null;
        // If fieldType is DROPDOWN - build parent child relationship
        if ("DROPDOWN".equals(fieldDO.getFieldDisplayType().getValue()))
        {
            relationship = getParentChildValuesRelationship(fieldDO, sessionKey);
        }
        // The field guid, values, optional relationship and API version from resourceSpace
        // together form the values list.
        return ListFieldValuesEntity.fromFieldValueList(fieldDO.getId().getGuid(), fieldDO.getFieldValues(), relationship, resourceSpace.getVersionNumber());
    }

    /**
     * The path also accepts the literal "none" so that such a request reaches this handler and is
     * refused there with a 400 rather than a plain 404.
     */
    @POST
    @Path("/{fieldId:(?:fild(?:\\d{4,})|none)}/children")
    @ApiOperation(
            value = "Create child for a field",
            code = 201,
            response = GetFieldEntity.class,
            consumes = "application/json",
            nickname = "addChildField",
            responseHeaders = @ResponseHeader(
                    name = HttpHeaders.LOCATION,
                    description = "Field endpoint",
                    response = URI.class)
    )
    @ApiResponses({
            @ApiResponse(
                    code = 201,
                    message = "Child Field created successfully."
            ),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error")
    })
    public Response addChildField(@ApiParam(value = "Parent field id", required = true) @PathParam("fieldId") String fieldId, @ApiParam(value = "Child field details", required = true) PostChildFieldEntity entity, @Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace) throws SfApplicationException, MalformedURLException
    {
        // Every path below either assigns a loaded field here or throws, so fieldDO is not null
        // from the permission check onward.
        FieldDO fieldDO = null;
        // "none" is accepted by the path pattern as a parent id. It names no parent field, and so
        // no tracker to create the child in, and is refused.
        if (!"none".equals(fieldId))
        {
            // Get the parent field data
            fieldDO = getFieldDO(fieldId, sessionKey);
            // Validate the input parent field
            if (!"DROPDOWN".equals(fieldDO.getFieldDisplayType().getValue()))
            {
                // Only a DROPDOWN field can be a parent, because child fields are themselves
                // dropdowns whose values hang off the parent's values.
                throw new InvalidInputException("Invalid parent field type.");
            }
        }
        else
        {
            // The field name "parentFieldId" is passed along with the message, which names the
            // offending input in the error.
            throw new InvalidInputException("parentFieldId", "Invalid parent field");
        }

        // Check for write access for user with tracker admin permission
        checkPermission(fieldDO.getFolderId().getGuid(), TrackerType.CATEGORY_ADMIN.ADMIN, sessionKey);

        // Check for valid parentFieldId. If parentFieldId is not valid then throw exception.
        checkForValidParentField(fieldId, fieldDO, fieldDO.getFolderId(), sessionKey);

        // Validate input parameters
        validator.validateFieldTitle(entity.getFieldName());
        // The title is checked first, then the entity's own validate runs its checks. Both run
        // after the permission and parent checks, so an unauthorized caller is refused before the
        // request body is checked.
        entity.validate();

        // A one-slot array is always passed. When no default is given, for example null or an
        // empty string, the slot is left null.
        String[] defaultValues = new String[1];
        // The null test comes first so that isEmpty only ever sees a non-null string.
        if (entity.getDefaultFieldValue() != null && !StringUtil.isEmpty(entity.getDefaultFieldValue()))
        {
            defaultValues[0] = entity.getDefaultFieldValue();
        }

        // The child is always created as a DROPDOWN. Required, disabled and hidden-on-create come
        // from the parent field, which is never null here.
        FieldDO childFieldDO = trackerService.addField(new TrackerKey(fieldDO.getFolderId().getGuid()), entity.getFieldName(), FieldDisplayType.getFieldDisplayType("DROPDOWN"), -1, -1, fieldDO == null ? Boolean.valueOf(
                entity.getIsRequired()).booleanValue() : fieldDO.getIsRequired(), fieldDO == null ? Boolean.valueOf(entity.getIsDisabled())
                .booleanValue() : fieldDO.getIsDisabled(), fieldDO == null ? Boolean.valueOf(entity.getIsHiddenOnCreate()).booleanValue() : fieldDO.getIsHiddenOnCreate(), fieldDO == null ? entity.getFieldValues() : getSingleSelectChildFieldValues(entity), defaultValues, entity.getHelpText(), getFieldValueHierarchy(entity, fieldDO), null, sessionKey);

        // The new child was created as a DROPDOWN, so this test holds for it and the relationship
        // map is filled in.
        Map<String, List<String>> relationship = null;
        // If fieldType is DROPDOWN - build parent child relationship
        if ("DROPDOWN".equals(childFieldDO.getFieldDisplayType().getValue()))
        {
            relationship = getParentChildValuesRelationship(childFieldDO, sessionKey);
        }

        ListFieldValuesEntity fieldValuesEntity = ListFieldValuesEntity.fromFieldValueList(childFieldDO.getId()
                .getGuid(), childFieldDO.getFieldValues(), relationship, resourceSpace.getVersionNumber());
        GetFieldEntity getEntity = GetFieldEntity.fromFieldDO(childFieldDO, fieldValuesEntity, resourceSpace.getVersionNumber());
        // Status 201 with a Location header from resourceSpace.getUri for the new field, plus the
        // child's version as a weak ETag.
        return Response.created(resourceSpace.getUri(getEntity)).entity(getEntity)
                       .tag(new EntityTag(String.valueOf(getEntity.getVersion()), true))
                       .build();
    }

    /**
     * Repoints a dropdown field to a new parent, or detaches it when parentFieldId is "none".
     * Values, help text, name and default are applied, then the field is saved and reloaded.
     */
    @PATCH
    @Path("/{fieldId:(?:fild(?:\\d{4,}))}/child")
    @ApiOperation(
            value = "Update child filed",
            code = 201,
            response = GetFieldEntity.class,
            consumes = "application/json",
            nickname = "updateChildField",
            responseHeaders = @ResponseHeader(
                    name = HttpHeaders.LOCATION,
                    description = "Field endpoint",
                    response = URI.class)
    )
    @ApiResponses({
            @ApiResponse(
                    code = 201,
                    message = "Child Field updated successfully."
            ),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error")
    })
    public Response updateChildField(@ApiParam(value = "Child Field id", required = true) @PathParam("fieldId") String fieldId, @ApiParam(value = "Child field details", required = true) PatchChildFieldEntity entity, @Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace) throws SfApplicationException, MalformedURLException
    {
        // Get the field data
        FieldDO fieldDO = getFieldDO(fieldId, sessionKey);
        // Check for write access for user with tracker admin permission
        String folderId = fieldDO.getFolderId().getGuid();
        // The admin check runs before the type check, so a caller without admin rights is refused
        // even when the field is not a dropdown.
        checkPermission(fieldDO.getFolderId().getGuid(), TrackerType.CATEGORY_ADMIN.ADMIN, sessionKey);

        // Validate the input field
        if (!"DROPDOWN".equals(fieldDO.getFieldDisplayType().getValue()))
        {
            // Only DROPDOWN fields may be made children or detached.
            throw new InvalidInputException("Invalid child field type.");
        }

        // Check for valid parentFieldId. If parentFieldId is not valid then throw exception.
        checkForValidParentField(entity.getParentFieldId(), fieldDO, new TrackerKey(folderId), sessionKey);

        // Validate input parameters
        validator.validateFieldTitle(entity.getFieldName());
        // Title validation and the entity's own checks run after the parent check, so an invalid
        // parent is reported before invalid input.
        entity.validate();

        // Record the display order of the field values
        Map<String, Integer> displayOrderMap = new HashMap<String, Integer>();
        // Each value key gets its position in the order the request map iterates. Keys a, b, c
        // give 0, 1, 2, so the stored display order follows that map's iteration order.
        int displayOrder = 0;
        for (Map.Entry<String, String> fieldValue : entity.getFieldValues().entrySet())
        {
            displayOrderMap.put(fieldValue.getKey(), displayOrder++);
        }
        // Update the entity
        if ("none".equals(entity.getParentFieldId()))
        {
            // A detached field has no parent to inherit from, so required, disabled and
            // hidden-on-create are taken from the request.
            fieldDO.setParentField(null);
            fieldDO.setIsRequired(entity.getIsRequired());
            fieldDO.setIsDisabled(entity.getIsDisabled());
            fieldDO.setIsHiddenOnCreate(entity.getIsHiddenOnCreate());
        }
        else
        {
            // If a field is a child field, its required, disable & hidden on create field should orinate from its parent field
            fieldDO.setParentField(fieldService.getFieldData(new FieldKey(entity.getParentFieldId()), sessionKey));
            // The parent must be set first, because the three flags are read back through
            // getParentField.
            fieldDO.setIsDisabled(fieldDO.getParentField().getIsDisabled());
            fieldDO.setIsRequired(fieldDO.getParentField().getIsRequired());
            fieldDO.setIsHiddenOnCreate(fieldDO.getParentField().getIsHiddenOnCreate());
        }

        // Help text is taken from the request as given, including when it is null.
        fieldDO.setHelpText(entity.getHelpText());

        // procesFieldDO receives the folder key, the requested values and their display order, and
        // returns the field object whose values get their default flags below.
        FieldDO updatedDO = procesFieldDO((FolderKey) coreService.getObjectKey(folderId, sessionKey), entity.getFieldValues(), displayOrderMap, fieldDO, sessionKey);

        //Set the display name
        if (!StringUtil.isEmpty(fieldDO.getMemberName()))
        {
            // The name is only changed when the field has a non-empty member name. It is set on
            // fieldDO, which is the object saved below.
            fieldDO.setName(entity.getFieldName());
        }

        // Set default value
        if (!"none".equals(entity.getParentFieldId()))
        {
            // With a non-empty default, only the value equal to it is marked default. For default
            // "High", "High" becomes true and every other value false. With no default, the
            // existing flags are left unchanged.
            if (entity.getDefaultFieldValue() != null && !StringUtil.isEmpty(entity.getDefaultFieldValue()))
            {
                for (FieldValueDO fieldValueDO : updatedDO.getFieldValues())
                {
                    if (entity.getDefaultFieldValue().equals(fieldValueDO.getValue()))
                    {
                        fieldValueDO.setIsDefault(true);
                    }
                    else
                    {
                        fieldValueDO.setIsDefault(false);
                    }
                }
            }
        }
        else
        {
            // set false if value is none.
            for (FieldValueDO fieldValueDO : updatedDO.getFieldValues())
            {
                // A detached field keeps no default value, so every flag is cleared.
                fieldValueDO.setIsDefault(false);
            }
        }

        // A value hierarchy is sent only when the field has a parent, and it is built against that
        // parent. For a detached field null is passed.
        trackerService.setFieldData(fieldDO, fieldDO.getParentField() != null ? getFieldValueHierarchy(entity, fieldDO.getParentField()) : null, sessionKey);

        // The relationship map is built from updatedDO before the reload. The reload that follows
        // supplies the stored values and version for the response.
        Map<String, List<String>> relationship = getParentChildValuesRelationship(updatedDO, sessionKey);
        updatedDO = getFieldDO(fieldId, sessionKey);
        ListFieldValuesEntity fieldValuesEntity = ListFieldValuesEntity.fromFieldValueList(updatedDO.getId()
                .getGuid(), updatedDO.getFieldValues(), relationship, resourceSpace.getVersionNumber());
        GetFieldEntity getEntity = GetFieldEntity.fromFieldDO(updatedDO, fieldValuesEntity, resourceSpace.getVersionNumber());
        // The update answers 201 with a Location header and the reloaded version as a weak ETag.
        return Response.created(resourceSpace.getUri(getEntity)).entity(getEntity)
                       .tag(new EntityTag(String.valueOf(getEntity.getVersion()), true)).build();
    }


    /**
     * The update is guarded by the If-Match header: the caller must send the field's current
     * version tag.
     */
    @PATCH
    @Path("/{fieldId:(?:fild(?:\\d{4,}))}")
    @ApiOperation(
            value = "Update field's data",
            code = 200,
            consumes = "application/json",
            nickname = "updateField",
            response = GetFieldEntity.class,
            responseHeaders = @ResponseHeader(
                    name = HttpHeaders.ETAG,
                    description = "Updated field version",
                    response = String.class)
    )
    @ApiResponses({
            @ApiResponse(
                    code = 200,
                    message = "Return updated field data successfully."
            ),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error")
    })
    public Response updateField(@ApiParam(value = "Field id to update", required = true) @PathParam("fieldId") String fieldId, @ApiParam(value = "Field details to update", required = true) PatchFieldEntity entity, @ApiParam(value = "Field version", required = true) @HeaderParam(HttpHeaders.IF_MATCH) EntityTag ifMatch, @Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace) throws SfApplicationException, MalformedURLException
    {
        // Get the data for the field id
        FieldDO fieldDO = getFieldDO(fieldId, sessionKey);

        // Validate whether tracker field with tracker id exist
        validateIsValidTrackerField(fieldId, fieldDO.getFolderId().getGuid(), sessionKey);

        // The object type of the field's folder is passed to hasUpdateChanges along with the field
        // and request.
        ObjectKey objectKey = coreService.getObjectKey(fieldDO.getFolderId().getGuid(), sessionKey);

        // Check for write access for user with tracker admin permission
        checkPermission(fieldDO.getFolderId().getGuid(), TrackerType.CATEGORY_ADMIN.ADMIN, sessionKey);

        // Validate whether the input version matches the version of the fieldDO
        EntityTagHelper.validateIfMatch(ifMatch, new EntityTag(String.valueOf(fieldDO.getVersion()), true));

        // When hasUpdateChanges reports nothing to change, nothing is saved and the client gets
        // 304 with the current version.
        if (!hasUpdateChanges(fieldDO, entity, objectKey.getObjectType(), sessionKey))
        {
            return Response.notModified().tag(new EntityTag(String.valueOf(fieldDO.getVersion()))).build();
        }

        // Saves the loaded fieldDO. Between loading and this save, hasUpdateChanges is the only
        // step that is handed the request entity.
        trackerService.setFieldData1(fieldDO, sessionKey);

        // The field is reloaded so the response carries the version and values as stored after the
        // save.
        fieldDO = getFieldDO(fieldId, sessionKey);

        Map<String, List<String>> relationship = null;
        // If fieldType is DROPDOWN - build parent child relationship
        if ("DROPDOWN".equals(fieldDO.getFieldDisplayType().getValue()))
        {
            relationship = getParentChildValuesRelationship(fieldDO, sessionKey);
        }

        // The same value and field entities as in getField are built, this time from the reloaded
        // field.
        ListFieldValuesEntity fieldValuesEntity = ListFieldValuesEntity.fromFieldValueList(fieldDO.getId().getGuid(), fieldDO.getFieldValues(), relationship, resourceSpace.getVersionNumber());
        GetFieldEntity getEntity = GetFieldEntity.fromFieldDO(fieldDO, fieldValuesEntity, resourceSpace.getVersionNumber());
        return Response.ok().entity(getEntity).tag(new EntityTag(String.valueOf(getEntity.getVersion()), true)).build();
    }

    @DELETE
    @Path("/{fieldId:(?:fild(?:\\d{4,}))}")
    @ApiOperation(
            value = "Delete field",
            code = 204,
            nickname = "deleteField"
    )
    @ApiResponses({
            @ApiResponse(
                    code = 204,
                    message = "Field is deleted successfully."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid field identifier")
    })
    public Response deleteField(@ApiParam("Field id to delete") @PathParam("fieldId") String fieldId, @Context UserSessionKey sessionKey) throws SfApplicationException
    {
        // get the field information
        FieldDO fieldDO = getFieldDO(fieldId, sessionKey);
        // Validate whether tracker field with tracker id exist
        validateIsValidTrackerField(fieldId, fieldDO.getFolderId().getGuid(), sessionKey);


        // A field named exactly "status" cannot be deleted. NotAllowedException yields 405, and
        // this check runs before the admin permission check.
        if ("status".equals(fieldDO.getName()))
        {
            throw new NotAllowedException("Not allowed to delete the status field", "deleteField", null);
        }

        // Check for write access for user with tracker admin permission
        checkPermission(fieldDO.getFolderId().getGuid(), TrackerType.CATEGORY_ADMIN.ADMIN, sessionKey);

        // If the service reports the field gone with NoResultException, it becomes
        // NoSuchObjectException for this id, which matches the documented 404.
        try
        {
            trackerService.deleteField(new FieldKey(fieldId), sessionKey);
        }
        catch (NoResultException e)
        {
            throw new NoSuchObjectException(fieldId);
        }

        // Success returns 204 with no body.
        return Response.noContent().build();
    }

    /**
     * Get valid parent Fields for tracker
     *
     * @param trackerId  tracker id
     * @param sessionKey user session key
     * @return Map valid parent Fields for the tracker.
     * @throws SfApplicationException
     */
    @GET
    @Path("/{trackerId:(?:tracker(?:\\d{4,}))}/parentfields")
    @ApiOperation(
            nickname = "getValidParentFields",
            response = Map.class,
            value = "Gets valid parent Fields")
    @ApiResponses(value = {
            @ApiResponse(
                    code = 403,
                    message = "Permission denied",
                    response = ErrorEntity.class),
            @ApiResponse(
                    code = 404,
                    message = "No such folder",
                    response = ErrorEntity.class) })
    public Map<String, String> getValidParentFields(@ApiParam(value = "Tracker identifier", required = true) @PathParam("trackerId") String trackerId, @Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace) throws SfApplicationException
    {
        // Viewing parent candidates needs only view permission on the tracker. The id must be
        // "tracker" followed by at least four digits.
        checkPermission(trackerId, TrackerType.CATEGORY_VIEW.VIEW, sessionKey);
        // Calls the inherited two-argument getValidParentFields overload, not this endpoint, to
        // fetch the candidate field rows.
        List<FieldRow> fieldRowList = getValidParentFields(new TrackerKey(trackerId), sessionKey);

        // Maps each field guid to its name. A repeated guid keeps the last name seen, and HashMap
        // gives no key order in the response.
        Map<String, String> validParentFields = new HashMap<String, String>();

        for (FieldRow fr : fieldRowList)
        {
            validParentFields.put(fr.getId().getGuid(), fr.getName());
        }

        // An empty row list gives an empty map, not an error.
        return validParentFields;
    }

}
