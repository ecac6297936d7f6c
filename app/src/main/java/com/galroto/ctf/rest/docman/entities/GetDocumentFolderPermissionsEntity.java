/*
 * Holds eight immutable boolean access flags for a document folder and for the documents inside
 * it. Jackson builds them from JSON through the annotated constructor, and they are written back
 * through the annotated getters. A static map pairs each JSON flag name with an Operation taken
 * from the folder type or the document type. The static initializer fills that map once at class
 * load, and getFolderPermissionsConfig hands it out.
 */
package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.DocumentType;

import io.swagger.annotations.ApiModelProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Eight access flags for a folder and its documents. NON_DEFAULT means only true flags reach the
 * JSON, so an all-false entity serializes none of them.
 */
public class GetDocumentFolderPermissionsEntity extends Entity {
	/**
	 * These fields are final and set only in the constructor, so an entity's flags never change
	 * after it is built, which lets one instance be shared safely between responses.
	 */
	private final boolean documentFolderCreate;
	private final boolean documentFolderView;
	private final boolean documentFolderEdit;
	private final boolean documentFolderDelete;

	/**
	 * Each field name matches the key used for it in folderPermissionsConfig, so a map key also
	 * names the matching JSON property.
	 */
	private final boolean documentCreate;
	private final boolean documentView;
	private final boolean documentEdit;
	private final boolean documentDelete;

	/**
	 * The keys are JSON property names. Because it is a HashMap, iterating over it does not follow
	 * the insertion order of the static block.
	 */
	private static final Map<String, Operation> folderPermissionsConfig = new HashMap<String, Operation>();

	/**
	 * One shared all-false instance, attached by GetDocumentFolderEntity.fromFolder to
	 * inaccessible folders.
	 */
	public static final GetDocumentFolderPermissionsEntity INACCESSIBLE_FOLDER_PERMISSIONS = new GetDocumentFolderPermissionsEntity(
			false, false, false, false, false, false, false, false);

	static {
		// Eight distinct keys are put, one for each flag, so the map holds exactly eight entries
		// after class initialization.
		folderPermissionsConfig.put("documentFolderCreate",
				DocumentFolderType.CATEGORY_CREATE.CREATE_DOCUMENT_FOLDER);
		folderPermissionsConfig.put("documentFolderEdit",
				DocumentFolderType.CATEGORY_EDIT.EDIT);
		folderPermissionsConfig.put("documentFolderDelete",
				DocumentFolderType.CATEGORY_DELETE.DELETE);
		folderPermissionsConfig.put("documentFolderView",
				DocumentFolderType.CATEGORY_VIEW.VIEW);

		// Document creation is an operation on the folder type, while edit, delete and view of
		// documents come from the document type.
		folderPermissionsConfig.put("documentCreate",
				DocumentFolderType.CATEGORY_CREATE.CREATE_DOCUMENT);
		folderPermissionsConfig.put("documentEdit",
				DocumentType.CATEGORY_EDIT.EDIT);
		folderPermissionsConfig.put("documentDelete",
				DocumentType.CATEGORY_DELETE.DELETE);
		folderPermissionsConfig.put("documentView",
				DocumentType.CATEGORY_VIEW.VIEW);
	}

	/**
	 * Arguments run create, edit, delete, view in each group, which is not the field order.
	 * Positional callers must follow this order.
	 */
	@JsonCreator
	public GetDocumentFolderPermissionsEntity(
			@JsonProperty("documentFolderCreate") boolean documentFolderCreate,
			@JsonProperty("documentFolderEdit") boolean documentFolderEdit,
			@JsonProperty("documentFolderDelete") boolean documentFolderDelete,
			@JsonProperty("documentFolderView") boolean documentFolderView,

			@JsonProperty("documentCreate") boolean documentCreate,
			@JsonProperty("documentEdit") boolean documentEdit,
			@JsonProperty("documentDelete") boolean documentDelete,
			@JsonProperty("documentView") boolean documentView) {
		// Each parameter is stored in the field of the same name. A positional caller that swaps
		// two arguments therefore gets swapped flags, with no error raised.
		this.documentFolderCreate = documentFolderCreate;
		this.documentFolderEdit = documentFolderEdit;
		this.documentFolderDelete = documentFolderDelete;
		this.documentFolderView = documentFolderView;

		this.documentCreate = documentCreate;
		this.documentEdit = documentEdit;
		this.documentDelete = documentDelete;
		this.documentView = documentView;
	}

	/**
	 * Because of NON_DEFAULT, a false flag is left out of the JSON even though the Swagger model
	 * marks it as required. A missing flag therefore stands for false. When Jackson reads such
	 * JSON back, the omitted primitive creator argument defaults to false.
	 */
	@JsonProperty("documentFolderCreate")
	@ApiModelProperty(required = true)
	@JsonInclude(JsonInclude.Include.NON_DEFAULT)
	public boolean getDocumentFolderCreate() {
		return documentFolderCreate;
	}

	@JsonProperty("documentFolderView")
	@ApiModelProperty(required = true)
	@JsonInclude(JsonInclude.Include.NON_DEFAULT)
	public boolean getDocumentFolderView() {
		return documentFolderView;
	}

	@JsonProperty("documentFolderEdit")
	@ApiModelProperty(required = true)
	@JsonInclude(JsonInclude.Include.NON_DEFAULT)
	public boolean getDocumentFolderEdit() {
		return documentFolderEdit;
	}

	@JsonProperty("documentFolderDelete")
	@ApiModelProperty(required = true)
	@JsonInclude(JsonInclude.Include.NON_DEFAULT)
	public boolean getDocumentFolderDelete() {
		return documentFolderDelete;
	}

	@JsonProperty("documentCreate")
	@ApiModelProperty(required = true)
	@JsonInclude(JsonInclude.Include.NON_DEFAULT)
	public boolean getDocumentCreate() {
		return documentCreate;
	}

	@JsonProperty("documentView")
	@ApiModelProperty(required = true)
	@JsonInclude(JsonInclude.Include.NON_DEFAULT)
	public boolean getDocumentView() {
		return documentView;
	}

	@JsonProperty("documentEdit")
	@ApiModelProperty(required = true)
	@JsonInclude(JsonInclude.Include.NON_DEFAULT)
	public boolean getDocumentEdit() {
		return documentEdit;
	}

	@JsonProperty("documentDelete")
	@ApiModelProperty(required = true)
	@JsonInclude(JsonInclude.Include.NON_DEFAULT)
	public boolean getDocumentDelete() {
		return documentDelete;
	}

	/**
	 * Same argument order as the constructor; every call returns a new entity.
	 */
	public static GetDocumentFolderPermissionsEntity getFolderPermissionsEntity(
			boolean documentFolderCreate, boolean documentFolderEdit,
			boolean documentFolderDelete, boolean documentFolderView,

			boolean documentCreate, boolean documentEdit,
			boolean documentDelete, boolean documentView) {
		// Arguments pass straight through in the same positions, so this factory adds no checks or
		// mapping beyond what the constructor does.
		return new GetDocumentFolderPermissionsEntity(
				documentFolderCreate, documentFolderEdit, documentFolderDelete,
				documentFolderView,

				documentCreate, documentEdit, documentDelete, documentView);
	}

	/**
	 * Returns the static map itself, not a copy, so every caller shares the one instance that the
	 * static block filled.
	 */
	public static Map<String, Operation> getFolderPermissionsConfig() {
		return folderPermissionsConfig;
	}
}
