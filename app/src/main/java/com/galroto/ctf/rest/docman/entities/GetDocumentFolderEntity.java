/*
 * Represents one document folder as a JSON resource with hypermedia links, built from a
 * DocumentFolderDO, a DocumentFolderRow or a core Folder. Each static factory derives the parent
 * id with the same root checks, calls the constructor, and then finishes through closeAsVersion.
 * closeAsVersion rejects any version but 1 and attaches the links from getLinks unless links are
 * already present or skipping is requested. Children and permissions are not constructor
 * arguments; callers attach them afterwards through the setters.
 */
package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.rest.docman.controller.DocumentFolderController;
import com.galroto.ctf.rest.docman.controller.DocumentFoldersController;
import com.galroto.ctf.rest.docman.controller.DocumentsController;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.docman.DocumentFolderDO;
import com.jalvinex.sf.server.services.docman.DocumentFolderRow;
import com.jalvinex.sf.server.types.FolderPath;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;

public class GetDocumentFolderEntity extends AbstractEntity {

	// identifying fields
	private final String id;

	// audit fields
	private final String createdBy;
	private final Date createdDate;
	private final String lastModifiedBy;
	private final Date lastModifiedDate;
	/**
	 * Only fromDocumentFolderDO passes a real version; the Row and Folder factories pass -1, and
	 * because the getter has no NON_NULL rule that -1 is written to JSON.
	 */
	private final int version;

	// application fields
	private final String path;
	private final String title;
	private final String description;
	private final String projectId;
	/**
	 * Left null for a folder whose parent is the project root folder, as decided in each factory.
	 */
	private final String parentId;
	
	/**
	 * Filled only from a row or a Folder; the DO factory passes null, so the field is omitted from
	 * that JSON.
	 */
	private final Integer displayPosition;
	
	/**
	 * Null means the field is left out of JSON, while an empty list would still be written as an
	 * empty array.
	 */
	private List<GetDocumentFolderEntity> children = null;

	/**
	 * Among the factories, only fromFolder with inaccessible set assigns this; otherwise it stays
	 * null and is omitted unless a caller sets it.
	 */
	private GetDocumentFolderPermissionsEntity permissions = null;

	@JsonCreator
	public GetDocumentFolderEntity(@JsonProperty("id") String id,
			@JsonProperty("createdBy") String createdBy,
			@JsonProperty("createdDate") Date createdDate,
			@JsonProperty("lastModifiedBy") String lastModifiedBy,
			@JsonProperty("lastModifiedDate") Date lastModifiedDate,
			@JsonProperty("version") int version,

			@JsonProperty("path") String path,
			@JsonProperty("title") String title,
			@JsonProperty("description") String description,

			@JsonProperty("projectId") String projectId,
			@JsonProperty("parentId") String parentId,
			@JsonProperty("displayPosition") Integer displayPosition,

			@JsonProperty("_links") LinkMap links) {

		super(links);

		this.id = id;
		this.createdBy = createdBy;
		this.createdDate = createdDate;
		this.lastModifiedBy = lastModifiedBy;
		this.lastModifiedDate = lastModifiedDate;
		this.version = version;
		this.path = path;
		this.title = title;
		this.description = description;
		this.projectId = projectId;
		this.parentId = parentId;
		this.displayPosition = displayPosition;
	}

	/**
	 * Kept out of both JSON and the API model so the id is published once, through getJsonSafeId.
	 */
	@ApiModelProperty(hidden = true)
	@JsonIgnore
	public String getId() {
		return id;
	}

	@ApiModelProperty(value = "TeamForge id", name = "id", required = true)
	@JsonProperty("id")
	public String getJsonSafeId() {
		// Returns null instead of failing when the entity was built without an id.
		if (id == null) {
			return null;
		}
		return id.toString();
	}

	@ApiModelProperty(required = true)
	@JsonProperty("createdBy")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String getCreatedBy() {
		return createdBy;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("createdDate")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public Date getCreatedDate() {
		return createdDate;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("lastModifiedBy")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("lastModifiedDate")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	@JsonProperty("version")
	public int getVersion() {
		return version;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("path")
	public String getPath() {
		return path;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("title")
	public String getTitle() {
		return title;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("description")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String getDescription() {
		return description;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("projectId")
	public String getProjectId() {
		return projectId;
	}

	@ApiModelProperty(required = false)
	@JsonProperty("parentId")
	public String getParentId() {
		return parentId;
	}
	
	@ApiModelProperty(required = false)
	@JsonProperty("displayPosition")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public Integer getDisplayPosition() {
		return displayPosition;
	}

	@ApiModelProperty(required = false)
	@JsonProperty("children")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public List<GetDocumentFolderEntity> getChildren() {
		return children;
	}

	@ApiModelProperty(required = false)
	@JsonProperty("permissions")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public GetDocumentFolderPermissionsEntity getPermissions() {
		return permissions;
	}

	public void setPermissions(GetDocumentFolderPermissionsEntity permissions) {
		this.permissions = permissions;
	}

	public void setChildren(List<GetDocumentFolderEntity> children) {
		this.children = children;
	}

	/**
	 * Any version other than 1 throws IllegalArgumentException before anything changes. With
	 * skipLinks false, a non-empty link map given at construction is kept and a null or empty one
	 * is replaced by getLinks for this id; with skipLinks true no links are built. Returns this so
	 * the factories can chain it.
	 */
	public GetDocumentFolderEntity closeAsVersion(int entityVersion, boolean skipLinks) {
		if (entityVersion != 1) {
			throw new IllegalArgumentException();
		}

		if (!skipLinks) {
			this.links = links != null && !links.isEmpty() ? links : getLinks(
					getId(), entityVersion);
		}

		return this;
	}

	public static GetDocumentFolderEntity fromDocumentFolderDO(
			DocumentFolderDO folderDo, int entityVersion) {
		FolderPath path = folderDo.getPath();

		String parentId = null;
		// The parent id is kept only when a parent exists, this folder is not the root, and its
		// parent is not the root either; for example, a folder whose parent path is the root
		// folder gets a null parentId. getParentFolderPath is reached only after the root check
		// has passed.
		if (folderDo.getParentFolderId() != null && !path.isRootFolder()
				&& !path.getParentFolderPath().isRootFolder() ) {
			parentId = folderDo.getParentFolderId().getGuid();
		}

		GetDocumentFolderEntity result = new GetDocumentFolderEntity(folderDo
				.getId().getGuid(), folderDo.getCreatedBy(),
				folderDo.getCreatedDate(), folderDo.getLastModifiedBy(),
				folderDo.getLastModifiedDate(), folderDo.getVersion(),

				path.getPathString(), folderDo.getTitle(),
				folderDo.getDescription(),

				folderDo.getProjectId().getGuid(), parentId, null, null);

		// Links are passed as null above, so with skipLinks false the full link map from getLinks
		// is attached.
		return result.closeAsVersion(entityVersion, false);
	}

	public static GetDocumentFolderEntity fromDocumentFolderRow(
			DocumentFolderRow folderRow, int entityVersion) {
		FolderPath path = folderRow.getPath();

		String parentId = null;
		if (folderRow.getParentFolderId() != null && !path.isRootFolder()
				&& !path.getParentFolderPath().isRootFolder() ) {
			parentId = folderRow.getParentFolderId().getGuid();
		}

		// Rows carry no version, so -1 is passed, and the audit names come from the username
		// fields.
		GetDocumentFolderEntity result = new GetDocumentFolderEntity(folderRow
				.getId().getGuid(), folderRow.getCreatedByUsername(),
				folderRow.getDateCreated(),
				folderRow.getLastModifiedByUsername(),
				folderRow.getDateLastModified(), -1,

				path.getPathString(), folderRow.getTitle(),
				folderRow.getDescription(),

				folderRow.getProjectId().getGuid(), parentId, 
				folderRow.getDisplayPosition(), null);

		return result.closeAsVersion(entityVersion, false);
	}

	/**
	 * The inaccessible flag selects a stripped form: audit fields and description are dropped,
	 * fixed inaccessible permissions are attached, and no links are built.
	 */
	public static GetDocumentFolderEntity fromFolder(Folder folder,
			int entityVersion, boolean inaccessible) {
		// The path combines the project path with the folder's own path so the same root checks as
		// in the other factories can apply.
		FolderPath path = new FolderPath(folder.getProject().getPath(),
				folder.getPath());

		String parentId = null;
		if (folder.getParentFolder() != null && !path.isRootFolder()
				&& !path.getParentFolderPath().isRootFolder() ) {
			parentId = folder.getParentFolder().getId();
		}

		GetDocumentFolderEntity result = null;

		if (inaccessible) {
			// Null audit fields and description are omitted from JSON by their NON_NULL rules,
			// while path, title, project id and parent id are still sent.
			result = new GetDocumentFolderEntity(folder.getId(), null, null,
					null, null, -1,

					path.getPathString(), folder.getTitle(), null,

					folder.getProject().getId(), parentId, 
					folder.getDisplayPosition(), null);

			result.setPermissions(GetDocumentFolderPermissionsEntity.INACCESSIBLE_FOLDER_PERMISSIONS);
			return result.closeAsVersion(entityVersion, true);
		}

		result = new GetDocumentFolderEntity(folder.getId(),
				folder.getCreatedBy(), folder.getDateCreated(),
				folder.getLastModifiedBy(), folder.getDateLastModified(), -1,

				path.getPathString(), folder.getTitle(),
				folder.getDescription(),

				folder.getProject().getId(), parentId, 
				folder.getDisplayPosition(), null);

		return result.closeAsVersion(entityVersion, false);
	}

	/**
	 * Builds the links for one folder id. delete and update reuse the self href with the DELETE
	 * and PATCH methods, so a change to the getDocumentFolder route moves all three together.
	 */
	public static LinkMap getLinks(String id, int resourceVersion) {
		LinkMap result = new LinkMap();

		result.addSelf(Link.toMethod(DocumentFoldersController.class,
				"getDocumentFolder", id));

		result.add("delete", result.getSelf().getHref(), "DELETE");

		result.add("update", result.getSelf().getHref(), "PATCH");

		// sub-folder listing and creation share the same href
		Link temp = Link.to(DocumentFolderController.class, id);
		result.add("getDocumentFolders", temp.getHref(), "GET");

		result.add("createDocumentFolder", temp.getHref(), "POST");

		// The documents link is built against DocumentsController with the same folder id.
		temp = Link.to(DocumentsController.class, id);
		result.add("getDocuments", temp.getHref(), "GET");

		return result;
	}
}
