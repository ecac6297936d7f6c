/*
 * Serves the field endpoints of a document folder whose id is "docf" followed by at least four
 * digits: listing a folder's fields with their values, adding a field, and listing the fields that
 * may be made required. Listing checks view permission on the folder path, then reads the field
 * definitions from the project's "docman.root" document folder rather than from the requested
 * folder. Both listing and creation turn each FieldDO into a GetFieldEntity the same way,
 * attaching a parent-child value map only for dropdown fields. The permission checks and services
 * come from AbstractFolderController.
 */
package com.galroto.ctf.rest.docman.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.rest.controller.AbstractFolderController;
import com.galroto.ctf.rest.tracker.entities.GetFieldEntity;
import com.galroto.ctf.rest.tracker.entities.GetFieldsEntity;
import com.galroto.ctf.rest.tracker.entities.ListFieldValuesEntity;
import com.galroto.ctf.rest.entities.ListRequiredFieldsEntity;
import com.galroto.ctf.rest.entities.PostFieldEntity;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldNamedValueExtension;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.DocumentAppFolderType;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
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
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

/**
 *  A controller to handle requests on the /documents/{folderId}/fields resources.
 */

@Api(value = "Documents", consumes = "application/json", produces = "application/json")
@Path("/documents")
public class DocumentFolderFieldController extends AbstractFolderController {
	
	/**
	 * Returns the link to retrieve the list of all the document fields.
	 * 
	 * @return Link
	 */
	public static Link itemLink(String folderId)
	{
		// Points at getAllFields, so the link's single argument fills that method's folderId path
		// segment.
		return  Link.toMethod(DocumentFolderFieldController.class, "getAllFields", new Object[]{folderId});
	}
	
	/**
	 * Gets the field list for the folder
	 * 
	 * @return An instance of GetFieldsEntity
	 */
	@GET
	@Path("/{folderId:(?:docf(?:\\d{4,}))}/fields")
	@ApiOperation(value="Gets field list for folder", notes="The list includes fields for folder", nickname = "getFieldsForFolder", response = GetFieldsEntity.class)
	@ApiResponses(value = {
			@ApiResponse( code = 200, message = "Returns the list of fields"), 
			@ApiResponse( code = 400, message = "Invalid parameter" ),
			@ApiResponse( code = 404, message = "Invalid folderId" ),
			@ApiResponse( code = 403, message = "Permission denied" ) })
	public GetFieldsEntity getAllFields(
			@ApiParam(value = "Folder id", required=true) @PathParam("folderId") String folderId,
			@Context UserSessionKey sessionKey, 
			@Context ResourceSpace resourceSpace,
			@Context UserDO userDO) throws SfApplicationException {
		
		// The returned key is discarded; the call matters only for what it does with the id and
		// session before the path lookup.
		coreService.getObjectKey(folderId, sessionKey);
		FolderPath folderPath = coreService.getFolderPath(new DocumentFolderKey(folderId), sessionKey);
		// Permission is checked against the folder's project path and the folder path using the
		// VIEW category, before any field data is read.
		checkPermission(userDO.getUsername(), folderPath.getProjectPath(), DocumentAppFolderType.CATEGORY_VIEW.VIEW, folderPath, sessionKey);
		
		// Every folder in the same project resolves to this same root key, so all of them return
		// the same field list; the deprecation warning of getDocumentFolderKey is silenced only
		// for this declaration.
		@SuppressWarnings("deprecation")
		FolderKey documentRootKey = documentService.getDocumentFolderKey(folderPath.getProjectPath().toString(),
				"docman.root", sessionKey);
		FieldDO[] fieldDOs = getFieldListForFolder(documentRootKey.getGuid(), sessionKey);
		List<GetFieldEntity> listFieldEntity = new ArrayList<GetFieldEntity>();
		// The fields keep the order in which getFieldListForFolder returns them.
		for (FieldDO fieldDO:fieldDOs)
		{
			Map<String,List<String>> relationship = null;
			// The constant is on the left, so a null display-type value is simply treated as not a
			// dropdown; other types keep a null relationship map.
			if("DROPDOWN".equals(fieldDO.getFieldDisplayType().getValue())) {
				relationship = getParentChildValuesRelationship(fieldDO, sessionKey);
			}
			// The values entity is tied to the field by its GUID and is built for the same API
			// version as the field entity below.
			ListFieldValuesEntity fieldValuesEntity = ListFieldValuesEntity.fromFieldValueList(fieldDO.getId().getGuid(), fieldDO.getFieldValues(), relationship, resourceSpace.getVersionNumber());
			GetFieldEntity fieldEntity = GetFieldEntity.fromFieldDO(fieldDO, fieldValuesEntity,resourceSpace.getVersionNumber());
			listFieldEntity.add(fieldEntity);
		}
		// The collection is labelled with the requested folderId, not with the id of the root
		// folder the fields came from.
		return GetFieldsEntity.fromFieldList(listFieldEntity, folderId, resourceSpace.getVersionNumber());
	}
	
	/**
	 * Creates a field in the folder after an ADMIN-category check, then validates the body on its
	 * own and against the session, then picks a service call by display type and builds the 201
	 * response from the created field.
	 */
	@POST
	@Path("/{folderId:(?:docf(?:\\d{4,}))}/fields")
	@ApiOperation(value = "Create field for folder", code = 201,  nickname = "addField", consumes = "application/json", response = GetFieldEntity.class, responseHeaders = { @ResponseHeader(name = "Location", description = "Field endpoint", response = URI.class)})
	@ApiResponses(value = {
			@ApiResponse(code = 201, message = "Field added to folder successfully."),
			@ApiResponse(code = 400, message = "Invalid parameter"),
			@ApiResponse(code = 403, message = "Permission denied"),
			@ApiResponse(code = 500, message = "System Error") })
	public Response createField(
			@ApiParam(value = "Field details", required=true) PostFieldEntity entity, 
			@ApiParam(value = "Folder id", required=true) @PathParam("folderId") String folderId,
			@Context UserSessionKey sessionKey,
			@Context ResourceSpace resourceSpace) throws SfApplicationException, MalformedURLException {
		
		// The admin check runs first, before any validation of the request body.
		checkPermission(folderId, DocumentFolderType.CATEGORY_ADMIN.ADMIN, sessionKey);
		entity.validate();
		validateFields(entity,sessionKey);
		FieldDO fieldDO = null;
		// Only an exact, case-sensitive "USER" takes this branch; it passes user keys and a user
		// filter but no display size, values, defaults or pattern.
		if(entity.getFieldDisplayType().equals("USER")) {
			fieldDO = documentService.addUserField(new DocumentFolderKey(folderId),entity.getFieldName(), entity.getDisplayLines(), entity.getIsRequired(), 
					entity.getIsDisabled(), entity.getIsHiddenOnCreate(), getUserKeys(entity, sessionKey), entity.getUserFilter(), 
					entity.getHelpText(), sessionKey);
		}
		else
		{
		// Every other display type is parsed by FieldDisplayType.getFieldDisplayType and stored
		// with its size, values, default values and pattern.
		fieldDO= documentService.addField(new DocumentFolderKey(folderId),entity.getFieldName(),
				FieldDisplayType.getFieldDisplayType(entity.getFieldDisplayType()),
				entity.getDisplaySize(), entity.getDisplayLines(), entity.getIsRequired(), 
				entity.getIsDisabled(), entity.getIsHiddenOnCreate(), entity.getValues(), 
                    entity.getDefaultValues(), entity.getHelpText(), null, entity.getPattern(), sessionKey);
		}
		Map<String,List<String>> relationship = null;
		// Same dropdown handling as in getAllFields, so a created field is returned in the same
		// shape a later listing would show.
		if("DROPDOWN".equals(fieldDO.getFieldDisplayType().getValue())) {
			relationship = getParentChildValuesRelationship(fieldDO, sessionKey);
		}
		ListFieldValuesEntity fieldValuesEntity = ListFieldValuesEntity.fromFieldValueList(fieldDO.getId().getGuid(), fieldDO.getFieldValues(), relationship, resourceSpace.getVersionNumber());
		GetFieldEntity getEntity = GetFieldEntity.fromFieldDO(fieldDO, fieldValuesEntity,resourceSpace.getVersionNumber());
		// The Location comes from the resource space's URI for the new entity, and the ETag is a
		// strong tag holding the field's version.
		return Response.created(resourceSpace.getUri(getEntity)).entity(getEntity).tag(new EntityTag(String.valueOf(getEntity.getVersion()))).build();
	}

	/**
	 * Gets the list of required field that can be set.
	 * 
	 * @return An instance of ListRequiredFieldsEntity
	 */
	@GET
	@Path("/{folderId:(?:docf(?:\\d{4,}))}/reqfields")
	@ApiOperation(value="Gets possible required field list for folder", notes="The list includes the possible fields for folder", nickname = "getRequiredFieldsForFolder", response = ListRequiredFieldsEntity.class)
	@ApiResponses(value = {
			@ApiResponse( code = 200, message = "Returns the list of fields"), 
			@ApiResponse( code = 400, message = "Invalid parameter" ),
			@ApiResponse( code = 404, message = "Invalid folderId" ),
			@ApiResponse( code = 403, message = "Permission denied" ) })
	public ListRequiredFieldsEntity getPossibleRequiredFields(
			@ApiParam(value = "Folder id", required=true) @PathParam("folderId") String folderId,
			@Context UserSessionKey sessionKey,
			@Context ResourceSpace resourceSpace) throws SfApplicationException {
		
		// Candidates for required fields are gathered by the inherited helper, which receives the
		// VIEW category, so viewing the folder is the permission category passed here, not ADMIN.
		List<FieldNamedValueExtension> fieldsList = getPossibleRequiredFieldsForFolder(folderId, DocumentFolderType.CATEGORY_VIEW.VIEW, sessionKey);
		// The list is versioned with the resource space's API version number like the other
		// responses here.
		return ListRequiredFieldsEntity.fromFieldValueList(fieldsList, resourceSpace.getVersionNumber());
	}
}
