/*
 * Serves the REST endpoints under /fields that read, create, update and delete fields of document
 * folders, and that list the fields a folder offers as parents. Each handler first loads the field
 * with getFieldDO, because the folder whose permission is checked comes from the field itself. It
 * then checks view or admin permission on that folder and changes data through documentService.
 * Write handlers reload the field and answer with a GetFieldEntity whose version becomes the ETag.
 * Dropdown fields also get a map relating parent values to child values, which is passed into
 * ListFieldValuesEntity.
 */
package com.galroto.ctf.rest.docman.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.rest.controller.AbstractFolderController;
import com.galroto.ctf.rest.tracker.entities.GetFieldEntity;
import com.galroto.ctf.rest.tracker.entities.ListFieldValuesEntity;
import com.galroto.ctf.rest.entities.PatchChildFieldEntity;
import com.galroto.ctf.rest.entities.PatchFieldEntity;
import com.galroto.ctf.rest.entities.PostChildFieldEntity;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.rest.EntityTagHelper;
import com.galroto.rest.ErrorEntity;
import com.galroto.rest.PATCH;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldRow;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.DocumentAppFolderType;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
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
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * REST Web service Controller for fields
 */

@Api(value = "Fields", consumes = MediaType.APPLICATION_JSON, produces = MediaType.APPLICATION_JSON)
@Path("/fields")
public class FieldController extends AbstractFolderController {

    /**
     * Gets information about a given field.
     *
     * @param fieldId field id
     * @param sessionKey sf session
     * @param resourceSpace resource space
     * @return response
     * @throws SfApplicationException
     */
    @GET
    @ApiOperation(value = "Gets field information", response = GetFieldEntity.class, nickname = "getField",
            responseHeaders = @ResponseHeader(
                    name = HttpHeaders.ETAG,
                    description = "Field version",
                    response = String.class
            )
    )
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Returned Field details successfully."),
            @ApiResponse(code = 404, message = "Invalid field Identifier"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error")
    })
    @Path("/{fieldId:(?:fild(?:\\d{4,}))}")
    public Response getField(@ApiParam("Field id") @PathParam("fieldId") String fieldId,
                            @Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // Loads the field before any permission check, since the folder to check is only known
        // from the field.
        FieldDO fieldDO = getFieldDO(fieldId, sessionKey);
        // Reading a field needs only view permission on the folder that owns it.
        checkPermission(fieldDO.getFolderId().getGuid(), DocumentFolderType.CATEGORY_VIEW.VIEW, sessionKey);
        Map<String, List<String>> relationship = null;
        // Only dropdown fields get the parent-to-child value map; for any other display type the
        // map stays null and is passed on as null.
        if ("DROPDOWN".equals(fieldDO.getFieldDisplayType().getValue())){
            relationship = getParentChildValuesRelationship(fieldDO, sessionKey);
        }
        ListFieldValuesEntity fieldValuesEntity = ListFieldValuesEntity.fromFieldValueList(fieldDO.getId().getGuid(),
                fieldDO.getFieldValues(), relationship, resourceSpace.getVersionNumber());
        GetFieldEntity entity = GetFieldEntity.fromFieldDO(fieldDO, fieldValuesEntity, resourceSpace.getVersionNumber());
        // The ETag is weak (second argument true) and carries the entity version; clients send it
        // back as If-Match when calling updateField.
        return Response.ok().entity(entity).tag(new EntityTag(String.valueOf(entity.getVersion()), true)).build();
    }

    /**
     * Gets information about given field values.
     *
     * @param fieldId field id
     * @param sessionKey sf session
     * @param resourceSpace resource space
     * @param userDO current user
     * @param folderId optional folder id to check the view permission against
     * @return response
     * @throws SfApplicationException
     */
    @GET
    @ApiOperation(value = "Gets field values information", response = ListFieldValuesEntity.class, nickname = "getFieldValues")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Returned Field value details successfully."),
            @ApiResponse(code = 404, message = "Invalid field id Identifier"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error")
    })
    @Path("/{fieldId:(?:fild(?:\\d{4,}))}/fieldValues")
    public ListFieldValuesEntity getFieldValue(@ApiParam("Field Id") @PathParam("fieldId") String fieldId,
                                                @Context UserSessionKey sessionKey, @Context ResourceSpace resourceSpace,
                                                @Context UserDO userDO,
                                                @QueryParam("folderId") String folderId)  throws SfApplicationException {
        FieldDO fieldDO = getFieldDO(fieldId, sessionKey);
        // When the caller names a folder, view permission is checked on that folder rather than on
        // the field's own folder, as long as both lie in the same project.
        if (!StringUtil.isEmpty(folderId)) {
            ObjectKey objectKey = coreService.getObjectKey(folderId, sessionKey);
            FolderPath folderPath = (FolderPath) coreService.getObjectPath(objectKey, sessionKey);
            ObjectKey fieldFolderKey = coreService.getObjectKey(fieldDO.getFolderId().getGuid(), sessionKey);
            FolderPath fieldFolderPath = (FolderPath) coreService.getObjectPath(fieldFolderKey, sessionKey);
            // Rejects a folder with no project path or one from another project; e.g. a folder in
            // project A with a field owned by a folder in project B gives "Invalid folder id."
            // before any permission check.
            if (folderPath.getProjectPath() == null
                    || !folderPath.getProjectPath().equals(fieldFolderPath.getProjectPath())) {
                throw new InvalidInputException("Invalid folder id.");
            }
            // This check takes the user name, project path and folder path, unlike the folder-id
            // check used in the other branch.
            checkPermission(userDO.getUsername(), folderPath.getProjectPath(),
                    DocumentAppFolderType.CATEGORY_VIEW.VIEW, folderPath, sessionKey);
        } else {
            // Without a folder id, the field's own folder decides view access, as in getField.
            checkPermission(fieldDO.getFolderId().getGuid(), DocumentFolderType.CATEGORY_VIEW.VIEW, sessionKey);
        }
        Map<String, List<String>> relationship = null;
        if ("DROPDOWN".equals(fieldDO.getFieldDisplayType().getValue())){
            relationship = getParentChildValuesRelationship(fieldDO, sessionKey);
        }
        return ListFieldValuesEntity.fromFieldValueList(fieldDO.getId().getGuid(),
                fieldDO.getFieldValues(), relationship, resourceSpace.getVersionNumber());
    }

    /**
     * Adds new child field.
     *
     * @param fieldId field id
     * @param entity field entity
     * @param sessionKey sf session
     * @param resourceSpace resource space
     * @return response
     * @throws com.galroto.ctf.base.SfApplicationException
     * @throws java.net.MalformedURLException
     */
    @POST
    @Path("/{fieldId:(?:fild(?:\\d{4,})|none)}/children")
    @ApiOperation(value = "Create child for a field", code = 201, response = GetFieldEntity.class,
            consumes = MediaType.APPLICATION_JSON, nickname = "addChildField",
            responseHeaders = @ResponseHeader(
                    name = HttpHeaders.LOCATION,
                    description = "Field endpoint",
                    response = URI.class
            )
    )
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Child Field created successfully."),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error")
    })
    public Response addChildField(@ApiParam(value = "Parent field id", required = true) @PathParam("fieldId") String fieldId,
                                @ApiParam(value = "Child field details", required = true) PostChildFieldEntity entity,
                                @Context UserSessionKey sessionKey,
                                @Context ResourceSpace resourceSpace) throws SfApplicationException, MalformedURLException {
        FieldDO fieldDO = null;
        // "fild..." ids must name a dropdown field, because only dropdowns can act as parents of a
        // child field.
        if (!"none".equals(fieldId)) {
            fieldDO = getFieldDO(fieldId, sessionKey);
            if (!"DROPDOWN".equals(fieldDO.getFieldDisplayType().getValue())) {
                throw new InvalidInputException("Invalid parent field type.");
            }
        } else {
            // "none" names no parent field, and so no folder to create the child in.
            throw new InvalidInputException("parentFieldId", "Invalid parent field");
        }
        // The child is created in the parent's folder, so admin rights on that folder are required
        // before anything is written.
        checkPermission(fieldDO.getFolderId().getGuid(), DocumentFolderType.CATEGORY_ADMIN.ADMIN, sessionKey);
        // Validation runs after the permission check, so a caller without admin rights gets a
        // permission error rather than validation details.
        checkForValidParentField(fieldId, fieldDO, fieldDO.getFolderId(), sessionKey);
        validator.validateFieldTitle(entity.getFieldName());
        entity.validate();
        // A one-element array whose element stays null unless the request gives a non-empty
        // default value; an empty string counts as no default.
        String[] defaultValues = new String[1];
        if (entity.getDefaultFieldValue() != null && !StringUtil.isEmpty(entity.getDefaultFieldValue())) {
            defaultValues[0] = entity.getDefaultFieldValue();
        }
        // Here fieldDO is always set, so each conditional takes its second branch. The child
        // copies the required, disabled and hidden-on-create flags from the parent, takes its
        // values from getSingleSelectChildFieldValues and its value hierarchy from
        // getFieldValueHierarchy.
        FieldDO childFieldDO = documentService.addField(fieldDO.getFolderId(), entity.getFieldName(), FieldDisplayType.getFieldDisplayType("DROPDOWN"), -1, -1
        		, fieldDO == null ? Boolean.valueOf(entity.getIsRequired()).booleanValue() : fieldDO.getIsRequired(), fieldDO == null ? Boolean.valueOf(entity.getIsDisabled()).booleanValue() : fieldDO.getIsDisabled(), fieldDO == null ? Boolean.valueOf(entity.getIsHiddenOnCreate()).booleanValue() : fieldDO.getIsHiddenOnCreate(), fieldDO == null ? entity.getFieldValues() : getSingleSelectChildFieldValues(entity), defaultValues, entity.getHelpText()
        		, fieldDO == null ? null : getFieldValueHierarchy(entity, fieldDO),  null, sessionKey);

        Map<String, List<String>> relationship = null;
        // The child was created as DROPDOWN, so this normally builds the value map just as
        // getField does.
        if ("DROPDOWN".equals(childFieldDO.getFieldDisplayType().getValue())){
            relationship = getParentChildValuesRelationship(childFieldDO, sessionKey);
        }
        ListFieldValuesEntity fieldValuesEntity = ListFieldValuesEntity.fromFieldValueList(childFieldDO.getId().getGuid(),
                childFieldDO.getFieldValues(), relationship, resourceSpace.getVersionNumber());
        GetFieldEntity getEntity = GetFieldEntity.fromFieldDO(childFieldDO, fieldValuesEntity, resourceSpace.getVersionNumber());
        // Answers 201 with a Location built from the entity's URI and the same weak version ETag
        // as getField.
        return Response.created(resourceSpace.getUri(getEntity)).entity(getEntity).tag(new EntityTag(String.valueOf(getEntity.getVersion()), true)).build();
    }

    /**
     * Updates given child fields.
     *
     * @param fieldId field id
     * @param entity field entity
     * @param sessionKey sf session
     * @param resourceSpace resource space
     * @return response
     * @throws com.galroto.ctf.base.SfApplicationException
     * @throws java.net.MalformedURLException
     */
    @PATCH
    @Path("/{fieldId:(?:fild(?:\\d{4,}))}/child")
    @ApiOperation(value = "Update child field", code = 201, response = GetFieldEntity.class,
            consumes = MediaType.APPLICATION_JSON, nickname = "updateChildField",
            responseHeaders = @ResponseHeader(
                    name = HttpHeaders.LOCATION,
                    description = "Field endpoint",
                    response = URI.class
            )
    )
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Child Field updated successfully."),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error")
    })
    public Response updateChildField(@ApiParam(value = "Child Field id", required = true) @PathParam("fieldId") String fieldId,
                                @ApiParam(value = "Child field details", required = true) PatchChildFieldEntity entity,
                                @Context UserSessionKey sessionKey,
                                @Context ResourceSpace resourceSpace) throws SfApplicationException, MalformedURLException {
        // The path id names the child being updated; its folder is reused below for parent
        // validation and value processing.
        FieldDO fieldDO = getFieldDO(fieldId, sessionKey);
        String folderId = fieldDO.getFolderId().getGuid();
        // Admin rights are checked before the type check, so a non-admin never learns the field's
        // type.
        checkPermission(fieldDO.getFolderId().getGuid(), DocumentFolderType.CATEGORY_ADMIN.ADMIN, sessionKey);
        // Only dropdown fields can be children.
        if (!"DROPDOWN".equals(fieldDO.getFieldDisplayType().getValue())) {
            throw new InvalidInputException("Invalid child field type.");
        }
        // The parent id comes from the request body; the value "none" means the child is being
        // detached from any parent, which the branch below handles.
        checkForValidParentField(entity.getParentFieldId(), fieldDO, new DocumentFolderKey(folderId), sessionKey);
        validator.validateFieldTitle(entity.getFieldName());
        entity.validate();
        // display order follows the order of the submitted field values
        Map<String, Integer> displayOrderMap = new HashMap<>();
        // Values are numbered from 0 in the order the submitted map yields them; e.g. keys a, b, c
        // get orders 0, 1, 2.
        int displayOrder = 0;
        for(Map.Entry<String, String> fieldValue : entity.getFieldValues().entrySet()) {
            displayOrderMap.put(fieldValue.getKey(), displayOrder++);
        }
        // A detached field keeps the required, disabled and hidden-on-create flags the request
        // sends. A field with a parent ignores them and inherits the parent's flags instead.
        if ("none".equals(entity.getParentFieldId())) {
            fieldDO.setParentField(null);
            fieldDO.setIsRequired(entity.getIsRequired());
            fieldDO.setIsDisabled(entity.getIsDisabled());
            fieldDO.setIsHiddenOnCreate(entity.getIsHiddenOnCreate());
        } else {
            // The parent is loaded afresh by key so that its current flags are the ones copied
            // onto the child.
            fieldDO.setParentField(fieldService.getFieldData(new FieldKey(entity.getParentFieldId()), sessionKey));
            fieldDO.setIsDisabled(fieldDO.getParentField().getIsDisabled());
            fieldDO.setIsRequired(fieldDO.getParentField().getIsRequired());
            fieldDO.setIsHiddenOnCreate(fieldDO.getParentField().getIsHiddenOnCreate());
        }
        // Help text is always taken from the request, even when null.
        fieldDO.setHelpText(entity.getHelpText());
        // The folder key is cast through Object because the service returns an ObjectKey; a key
        // that is not a FolderKey would fail here with a ClassCastException. updatedDO holds the
        // processed values that the default flags below are applied to.
        FieldDO updatedDO = procesFieldDO((FolderKey) (Object) coreService.getObjectKey(folderId,  sessionKey),
                entity.getFieldValues(), displayOrderMap, fieldDO, sessionKey);
        // The name changes only when the field has a non-empty member name; otherwise the
        // submitted name is validated but not applied.
        if (!StringUtil.isEmpty(fieldDO.getMemberName())) {
            fieldDO.setName(entity.getFieldName());
        }
        // With a parent and a non-empty default, exactly the values equal to the default are
        // marked default and all others are cleared; with no default given, existing flags are
        // left as they are. Detaching clears every default.
        if (!("none".equals(entity.getParentFieldId()))) {
            if (entity.getDefaultFieldValue() != null && !StringUtil.isEmpty(entity.getDefaultFieldValue())) {
                for (FieldValueDO fieldValueDO : updatedDO.getFieldValues()) {
                    if (entity.getDefaultFieldValue().equals(fieldValueDO.getValue())) {
                        fieldValueDO.setIsDefault(true);
                    } else {
                        fieldValueDO.setIsDefault(false);
                    }
                }
            }
        } else {
            for (FieldValueDO fieldValueDO : updatedDO.getFieldValues()) {
                fieldValueDO.setIsDefault(false);
            }
        }
        // The value hierarchy is built only when a parent is set; a detached field is saved with a
        // null hierarchy.
        documentService.setFieldData(fieldDO,
                fieldDO.getParentField() != null ? getFieldValueHierarchy(entity, fieldDO.getParentField()) : null,
                                     sessionKey);
        // The value map is taken from the processed object before the reload that follows.
        Map<String, List<String>> relationship = getParentChildValuesRelationship(updatedDO, sessionKey);
        // Reloads so that the response shows the stored values and the version after the save.
        updatedDO = getFieldDO(fieldId, sessionKey);
        ListFieldValuesEntity fieldValuesEntity = ListFieldValuesEntity.fromFieldValueList(updatedDO.getId().getGuid(),
                updatedDO.getFieldValues(), relationship, resourceSpace.getVersionNumber());
        GetFieldEntity getEntity = GetFieldEntity.fromFieldDO(updatedDO, fieldValuesEntity, resourceSpace.getVersionNumber());
        // Answers 201 Created with a Location, as addChildField does, even though this updates an
        // existing field.
        return Response.created(resourceSpace.getUri(getEntity)).entity(getEntity).tag(new EntityTag(String.valueOf(getEntity.getVersion()), true)).build();
    }
    /**
     * Updates field.
     *
     * @param fieldId field id
     * @param entity field entity
     * @param ifMatch version of resource
     * @param sessionKey sf session
     * @param resourceSpace resource space
     * @return response
     * @throws com.galroto.ctf.base.SfApplicationException
     * @throws java.net.MalformedURLException
     */
    @PATCH
    @Path("/{fieldId:(?:fild(?:\\d{4,}))}")
    @ApiOperation(value = "Update field's data", code = 200,
            consumes = MediaType.APPLICATION_JSON, nickname = "updateField",
            response = GetFieldEntity.class, responseHeaders = @ResponseHeader(
            name = HttpHeaders.ETAG,
            description = "Updated field version",
            response = String.class
    ))
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Return updated field data successfully."),
            @ApiResponse(code = 400, message = "Invalid parameter"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 500, message = "System Error")
    })
    public Response updateField(@ApiParam(value = "Field id to update", required = true)
                                @PathParam("fieldId") String fieldId,
                                @ApiParam(value = "Field details to update", required = true)
                                    PatchFieldEntity entity,
                                @ApiParam(value = "Field version", required = true)
                                @HeaderParam(HttpHeaders.IF_MATCH) EntityTag ifMatch,
                                @Context UserSessionKey sessionKey,
                                @Context ResourceSpace resourceSpace) throws SfApplicationException, MalformedURLException {
        FieldDO fieldDO = getFieldDO(fieldId, sessionKey);
        // Makes sure the field belongs to a document folder before anything else is read or
        // changed.
        validateIsValidDocumentField(fieldId, fieldDO.getFolderId().getGuid(), sessionKey);
        // The folder's object type is passed to hasUpdateChanges below.
        ObjectKey objectKey = coreService.getObjectKey(fieldDO.getFolderId().getGuid(), sessionKey);
        checkPermission(fieldDO.getFolderId().getGuid(), DocumentFolderType.CATEGORY_ADMIN.ADMIN, sessionKey);
        // Optimistic locking: the If-Match tag must equal the stored version; e.g. a field at
        // version 3 accepts W/"3" and rejects a tag from version 2.
        EntityTagHelper.validateIfMatch(ifMatch, new EntityTag(String.valueOf(fieldDO.getVersion()), true));
        // setFieldData below receives only fieldDO, so the request's changes reach storage only
        // through what hasUpdateChanges applies to fieldDO. With no change the answer is 304, and
        // its tag is built without the weak flag.
        if (!hasUpdateChanges(fieldDO, entity, objectKey.getObjectType(), sessionKey)) {
            return Response.notModified().tag(new EntityTag(String.valueOf(fieldDO.getVersion()))).build();
        }
        documentService.setFieldData(fieldDO, sessionKey);
        // Reloads to pick up the new version for the response body and ETag.
        fieldDO = getFieldDO(fieldId, sessionKey);
        Map<String, List<String>> relationship = null;
        if ("DROPDOWN".equals(fieldDO.getFieldDisplayType().getValue())) {
            relationship = getParentChildValuesRelationship(fieldDO, sessionKey);
        }
        ListFieldValuesEntity fieldValuesEntity = ListFieldValuesEntity.fromFieldValueList(fieldDO.getId().getGuid(),
                fieldDO.getFieldValues(), relationship, resourceSpace.getVersionNumber());
        GetFieldEntity getEntity = GetFieldEntity.fromFieldDO(fieldDO, fieldValuesEntity, resourceSpace.getVersionNumber());
        // Answers 200 with the reloaded field and its new weak version tag.
        return Response.ok().entity(getEntity).tag(new EntityTag(String.valueOf(getEntity.getVersion()), true)).build();
    }

    /**
     * Deletes field with given id.
     *
     * @param fieldId field id to delete
     * @param sessionKey sf session
     * @return response
     * @throws com.galroto.ctf.base.SfApplicationException
     */
    @DELETE
    @Path("/{fieldId:(?:fild(?:\\d{4,}))}")
    @ApiOperation(value = "Delete field", code = 204, nickname = "deleteField")
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Field is deleted successfully."),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid field identifier")
    })
    public Response deleteField(@ApiParam("Field id to delete") @PathParam("fieldId") String fieldId,
                                       @Context UserSessionKey sessionKey) throws SfApplicationException {
        FieldDO fieldDO = getFieldDO(fieldId, sessionKey);
        // Only fields of document folders may be deleted through this endpoint.
        validateIsValidDocumentField(fieldId, fieldDO.getFolderId().getGuid(), sessionKey);
        // The field named "status" is protected; JAX-RS maps NotAllowedException to 405. This is
        // checked before permission, so any caller gets 405 for it.
        if ("status".equals(fieldDO.getName())) {
            throw new NotAllowedException("Not allowed to delete the status field", "deleteField", null);
        }
        checkPermission(fieldDO.getFolderId().getGuid(), DocumentFolderType.CATEGORY_ADMIN.ADMIN, sessionKey);
        // A field that disappears between lookup and delete surfaces as NoSuchObjectException
        // instead of a persistence error.
        try {
            documentService.deleteField(new FieldKey(fieldId), sessionKey);
        } catch (NoResultException e) {
            throw new NoSuchObjectException(fieldId);
        }
        // A successful delete answers 204 with no body.
        return Response.noContent().build();
    }
    
    /**
     * Gets valid parent fields of a document folder.
     *
     * @param folderId folder id
     * @param sessionKey sf session
     * @param resourceSpace resource space
     * @return map of field id to field name
     * @throws com.galroto.ctf.base.SfApplicationException
     */
    @GET
    @Path("/{folderId:(?:docf(?:\\d{4,}))}/parentfields")
    @ApiOperation(value = "Gets valid parent Fields", response = Map.class, nickname = "getValidParentFields")
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Permission denied", response = ErrorEntity.class),
            @ApiResponse(code = 404, message = "No such folder", response = ErrorEntity.class)
    })
    public Map<String, String> getValidParentFields(@ApiParam(value = "Document folder identifier", required = true)
                                      @PathParam("folderId") String folderId,
                                      @Context UserSessionKey sessionKey,
                                      @Context ResourceSpace resourceSpace) throws SfApplicationException {
        
        // This path takes a document folder id (docf...) rather than a field id, and needs only
        // view permission on that folder.
        checkPermission(folderId, DocumentFolderType.CATEGORY_VIEW.VIEW, sessionKey);
        // The inherited overload taking a DocumentFolderKey supplies the candidate parent rows.
        List<FieldRow> fieldRowList = getValidParentFields(new DocumentFolderKey(folderId), sessionKey);
        // Maps field id to field name; the HashMap keeps no order, a repeated id keeps the last
        // name, and an empty list gives an empty map.
        Map<String, String> validParentFields = new HashMap<String, String> ();
        for (FieldRow fr : fieldRowList) {
         validParentFields.put(fr.getId().getGuid(), fr.getName());
        }
        return validParentFields;
    }
}
