/*
 * Holds the full details of one document version as an immutable REST model that Jackson
 * serializes and can rebuild through the annotated constructor. Two factories fill it: one from a
 * document domain object and one from a detail row, which also reads flex fields through the
 * document service for the caller's session. Both factories pass their result through
 * closeAsVersion, which checks the entity version and makes sure a self link exists. getFlexFields
 * flattens a typed value map into FlexFieldEntity items, turning string, date and user values into
 * sets of strings tagged with a value type.
 */
package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.rest.docman.controller.DocManController;
import com.galroto.ctf.rest.docman.controller.DocumentsController;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.docman.DocumentDetailRow;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.UserValueDO;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@ApiModel(value = "DetailedDocument", description = "Model describes the full document details")
@EntityVersion(1)
public class GetDetailedDocumentEntity extends AbstractEntity {

	/**
	 * Used only by fromDocumentRow, to record a permission failure while reading flex fields.
	 */
	private static Logger smLogger = Logger.getLogger(GetDetailedDocumentEntity.class);

	/**
	 * Value type tag put on flex fields built from String[] values; date and user fields take
	 * their tag from FieldDisplayType instead.
	 */
	public static final String FIELD_VALUE_TYPE_STRING = "String";

	private final String id;

	private final String versionId;

	private final int versionNumber;

	private final String projectPath;

	private final String projectTitle;

	private final String projectId;

	private final String folderTitle;

	private final String folderId;

	private final String folderPath;

	private final String name;

	private final String title;

	private final String description;

	/**
	 * Built by getFlexFields; closeAsVersion passes this same array reference on to the new
	 * entity.
	 */
	private final FlexFieldEntity[] flexFields;

	private final String createdBy;

	private final Date dateCreated;

	private final String lastModifiedBy;

	private final String lastModifiedByFullName;

	private final Date dateLastModified;

	private final int currentVersion;

	private final Date dateVersionCreated;

	private final String versionCreatedBy;

	private final String versionStatus;

	private final String versionComment;

	private final String versionCreatedByFullname;

	private final String mimeType;

	private final String fileName;

	/**
	 * Boxed, so it can hold null when the source has no size.
	 */
	private final Long fileSize;

	private final String storedFileUrl;

	private final String monitoringUserId;

	private final String lockedBy;

	private final boolean downloadRestricted;

	private final boolean allowForceUnlock;

	private final String versionDeletedBy;

	private final String versionDeletedByFullname;

	private final boolean isVersionDeleted;

	private final Date dateVersionDeleted;

	private final boolean canDownload;
	
	/**
	 * Holds tag names from detail rows, but from a domain object it may hold tag ids when that
	 * object has no id-to-name map.
	 */
	private final Collection<String> tagNames;

	/**
	 * Jackson builds the entity through this constructor when reading JSON, mapping each property
	 * by name and taking "_links" as the link map for the base class.
	 */
	@JsonCreator
	public GetDetailedDocumentEntity(@JsonProperty("id") String id, @JsonProperty("versionId") String versionId,
			@JsonProperty("versionNumber") int versionNumber, @JsonProperty("projectPath") String projectPath,
			@JsonProperty("projectTitle") String projectTitle, @JsonProperty("projectId") String projectId,
			@JsonProperty("folderTitle") String folderTitle, @JsonProperty("folderId") String folderId,
			@JsonProperty("folderPath") String folderPath, @JsonProperty("name") String name,
			@JsonProperty("title") String title, @JsonProperty("description") String description,
			@JsonProperty("flexFields") FlexFieldEntity[] flexFields, @JsonProperty("createdBy") String createdBy,
			@JsonProperty("dateCreated") Date dateCreated, @JsonProperty("lastModifiedBy") String lastModifiedBy,
			@JsonProperty("lastModifiedByFullName") String lastModifiedByFullName,
			@JsonProperty("dateLastModified") Date dateLastModified,
			@JsonProperty("currentVersion") int currentVersion,
			@JsonProperty("dateVersionCreated") Date dateVersionCreated,
			@JsonProperty("versionCreatedBy") String versionCreatedBy,
			@JsonProperty("versionStatus") String versionStatus,
			@JsonProperty("versionComment") String versionComment,
			@JsonProperty("versionCreatedByFullname") String versionCreatedByFullname,
			@JsonProperty("mimeType") String mimeType, @JsonProperty("fileName") String fileName,
			@JsonProperty("fileSize") Long fileSize, @JsonProperty("storedFileUrl") String storedFileUrl,
			@JsonProperty("monitoringUserId") String monitoringUserId, @JsonProperty("lockedBy") String lockedBy,
			@JsonProperty("downloadRestricted") boolean downloadRestricted,
			@JsonProperty("allowForceUnlock") boolean allowForceUnlock,
			@JsonProperty("versionDeletedBy") String versionDeletedBy,
			@JsonProperty("versionDeletedByFullname") String versionDeletedByFullname,
			@JsonProperty("isVersionDeleted") boolean isVersionDeleted,
			@JsonProperty("dateVersionDeleted") Date dateVersionDeleted,
			@JsonProperty("canDownload") boolean canDownload, 
			@JsonProperty("tagNames") Collection<String> tagNames,
			@JsonProperty("_links") LinkMap links) {
		// The base class keeps the link map; closeAsVersion reads it back through the inherited
		// links field.
		super(links);
		this.id = id;
		this.versionId = versionId;
		this.versionNumber = versionNumber;
		this.projectPath = projectPath;
		this.projectTitle = projectTitle;
		this.projectId = projectId;
		this.folderTitle = folderTitle;
		this.folderId = folderId;
		this.folderPath = folderPath;
		this.name = name;
		this.title = title;
		this.description = description;
		this.flexFields = flexFields;
		this.createdBy = createdBy;
		this.dateCreated = dateCreated;
		this.lastModifiedBy = lastModifiedBy;
		this.lastModifiedByFullName = lastModifiedByFullName;
		this.dateLastModified = dateLastModified;
		this.currentVersion = currentVersion;
		this.dateVersionCreated = dateVersionCreated;
		this.versionCreatedBy = versionCreatedBy;
		this.versionStatus = versionStatus;
		this.versionComment = versionComment;
		this.versionCreatedByFullname = versionCreatedByFullname;
		this.mimeType = mimeType;
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.storedFileUrl = storedFileUrl;
		this.monitoringUserId = monitoringUserId;
		this.lockedBy = lockedBy;
		this.downloadRestricted = downloadRestricted;
		this.allowForceUnlock = allowForceUnlock;
		this.versionDeletedBy = versionDeletedBy;
		this.versionDeletedByFullname = versionDeletedByFullname;
		this.isVersionDeleted = isVersionDeleted;
		this.dateVersionDeleted = dateVersionDeleted;
		this.canDownload = canDownload;
		this.tagNames = tagNames;
	}

	/**
	 * Hidden from JSON and the API model; getJsonSafeId publishes the same value under "id".
	 */
	@ApiModelProperty(hidden = true)
	@JsonIgnore
	public String getId() {
		return this.id;
	}

	@ApiModelProperty(value = "TeamForge id", name = "id", required = true)
	@JsonProperty(value = "id")
	public String getJsonSafeId() {
		// A null id gives null rather than an exception from toString.
		if (this.id == null) {
			return null;
		} else {
			return this.id.toString();
		}
	}

	@ApiModelProperty(required = true)
	@JsonProperty("versionId")
	public String getVersionId() {
		return this.versionId;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("versionNumber")
	public int getVersionNumber() {
		return this.versionNumber;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("projectPath")
	public String getProjectPath() {
		return this.projectPath;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("projectTitle")
	public String getProjectTitle() {
		return this.projectTitle;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("projectId")
	public String getProjectId() {
		return this.projectId;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("folderTitle")
	public String getFolderTitle() {
		return this.folderTitle;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("folderId")
	public String getFolderId() {
		return this.folderId;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("folderPath")
	public String getFolderPath() {
		return this.folderPath;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("name")
	public String getName() {
		return this.name;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("title")
	public String getTitle() {
		return this.title;
	}

	@ApiModelProperty(required = false)
	@JsonProperty("description")
	public String getDescription() {
		return this.description;
	}

	@JsonProperty("flexFields")
	@ApiModelProperty("Flex fields")
	public FlexFieldEntity[] getFlexFields() {
		return this.flexFields;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("createdBy")
	public String getCreatedBy() {
		return this.createdBy;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("dateCreated")
	public Date getDateCreated() {
		return this.dateCreated;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("lastModifiedBy")
	public String getLastModifiedBy() {
		return this.lastModifiedBy;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("lastModifiedByFullName")
	public String getLastModifiedByFullName() {
		return this.lastModifiedByFullName;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("dateLastModified")
	public Date getDateLastModified() {
		return this.dateLastModified;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("currentVersion")
	public int getCurrentVersion() {
		return this.currentVersion;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("dateVersionCreated")
	public Date getDateVersionCreated() {
		return this.dateVersionCreated;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("versionCreatedBy")
	public String getVersionCreatedBy() {
		return this.versionCreatedBy;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("versionStatus")
	public String getVersionStatus() {
		return this.versionStatus;
	}

	@ApiModelProperty(required = false)
	@JsonProperty("versionComment")
	public String getVersionComment() {
		return this.versionComment;
	}

	@ApiModelProperty(required = false)
	@JsonProperty("versionCreatedByFullname")
	public String getVersionCreatedByFullname() {
		return this.versionCreatedByFullname;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("mimeType")
	public String getMimeType() {
		return this.mimeType;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("fileName")
	public String getFileName() {
		return this.fileName;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("fileSize")
	public Long getFileSize() {
		return this.fileSize;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("storedFileUrl")
	public String getStoredFileUrl() {
		return this.storedFileUrl;
	}

	@ApiModelProperty(required = false)
	@JsonProperty("monitoringUserId")
	public String getMonitoringUserId() {
		return this.monitoringUserId;
	}

	@ApiModelProperty(required = false)
	@JsonProperty("lockedBy")
	public String getLockedBy() {
		return this.lockedBy;
	}

	/**
	 * From a domain object, canDownload is always the inverse of this flag; a detail row supplies
	 * both values on its own.
	 */
	@ApiModelProperty(required = false)
	@JsonProperty("downloadRestricted")
	public boolean getDownloadRestricted() {
		return this.downloadRestricted;
	}

	@ApiModelProperty(required = false)
	@JsonProperty("allowForceUnlock")
	public boolean getAllowForceUnlock() {
		return this.allowForceUnlock;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("versionDeletedBy")
	public String getVersionDeletedBy() {
		return this.versionDeletedBy;
	}

	@ApiModelProperty(required = false)
	@JsonProperty("versionDeletedByFullname")
	public String getVersionDeletedByFullname() {
		return this.versionDeletedByFullname;
	}

	/**
	 * The getter name has no "is" prefix, so the JsonProperty annotation is what keeps the JSON
	 * key as "isVersionDeleted".
	 */
	@ApiModelProperty(required = true)
	@JsonProperty("isVersionDeleted")
	public boolean getVersionDeleted() {
		return this.isVersionDeleted;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("dateVersionDeleted")
	public Date getDateVersionDeleted() {
		return this.dateVersionDeleted;
	}

	@ApiModelProperty(required = false)
	@JsonProperty("canDownload")
	public boolean getCanDownload() {
		return this.canDownload;
	}
	
	/**
	 * NON_NULL leaves the "tagNames" key out of the JSON when the collection is null, rather than
	 * writing null.
	 */
	@ApiModelProperty(required = false)
	@JsonProperty("tagNames")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public Collection<String> getTagNames() {
		return this.tagNames;
	}

	/**
	 * Factory method to get a detailed document entity from a domain object
	 * version of the document.
	 * 
	 * @param documentDO
	 *            document domain object
	 * @param entityVersion
	 *            version of the entity
	 * @return detailed document entity
	 */
	public static GetDetailedDocumentEntity fromDocumentDO(DocumentDO documentDO, int entityVersion) {
		// DocumentDO carries no project or folder path and title, no full names, no monitoring
		// user and no deletion data, so those are passed as null, and isVersionDeleted as false.
		// canDownload is simply the negation of downloadRestricted. The tagNames slot receives the
		// names of the DO's tags, or its tag ids where the names were not looked up.
		GetDetailedDocumentEntity entity = new GetDetailedDocumentEntity(documentDO.getId().getGuid(),
				documentDO.getVersionId().getGuid(), documentDO.getVersion(), null, null,
				documentDO.getProjectId().getGuid(), null, documentDO.getFolderId().getGuid(), null,
				documentDO.getName(), documentDO.getTitle(), documentDO.getDescription(),
				GetDetailedDocumentEntity.getFlexFields(documentDO.getFlexFields()), documentDO.getCreatedBy(),
				documentDO.getCreatedDate(), documentDO.getLastModifiedBy(), null, documentDO.getLastModifiedDate(),
				documentDO.getCurrentVersion(), documentDO.getDateVersionCreated(), documentDO.getVersionCreatedBy(),
				documentDO.getStatus(), documentDO.getVersionComment(), null, documentDO.getMimeType(),
				documentDO.getFileName(), documentDO.getFileSize(), documentDO.getFileUrl(), null,
				documentDO.getLockedBy(), documentDO.getDownloadRestricted(), documentDO.getAllowForceUnlock(), null,
				null, false, null, !documentDO.getDownloadRestricted(),
				documentDO.getTagIdNameMap() != null ? documentDO.getTagIdNameMap().values() : documentDO.getTagIds(),GetDetailedDocumentEntity.getLinks(documentDO.getId()
						.getGuid(), entityVersion));
		// The link map passed in already holds a self link, so closeAsVersion keeps it and does
		// not build a new one.
		return entity.closeAsVersion(entityVersion);

	}

	/**
	 * Builds the link map with the self link of a document.
	 * 
	 * @param id
	 *            document id
	 * @param resourceVersion
	 *            version of the resource
	 * @return document LinkMap
	 */
	public static LinkMap getLinks(String id, int resourceVersion) {
		// Holds only a self link; the resourceVersion argument does not affect the result.
		LinkMap result = new LinkMap();
		// The href is resolved from the "getDocument" method of DocumentsController with the id as
		// its argument, so the self link follows that endpoint's path.
		Link selfLink = Link.toMethod(DocumentsController.class, "getDocument", id);
		result.addSelf(selfLink.getHref());
		return result;
	}

	/**
	 * Each map entry becomes one FlexFieldEntity, in the map's iteration order. Entries whose
	 * value is not a String[], Date[] or UserValueDO[] are skipped and produce no item. A map with
	 * no matching entries gives an empty array, not null.
	 */
	public static FlexFieldEntity[] getFlexFields(ValueMap valueMap) {

		List<FlexFieldEntity> entityList = new ArrayList<FlexFieldEntity>();

		// The entry set is used as raw types, so each key is cast to String and each value is
		// checked with instanceof before it is cast.
		Set entrySet = valueMap.entrySet();
		Iterator iterator = entrySet.iterator();

		while (iterator.hasNext()) {

			Map.Entry entry = (Map.Entry) iterator.next();

			if (entry.getValue() instanceof String[]) {

				String[] values = (String[]) entry.getValue();

				// An empty array still yields an entity for the field, with a null value set, so
				// the field name stays in the output.
				if ((values == null) || (values.length == 0)) {

					FlexFieldEntity newEntity = new FlexFieldEntity((String) entry.getKey(), null,
							FIELD_VALUE_TYPE_STRING);
					entityList.add(newEntity);
				} else {

					// Values go into a HashSet, so duplicates merge and order is lost; for example
					// {"a","b","a"} becomes a set of two values.
					FlexFieldEntity newEntity = new FlexFieldEntity((String) entry.getKey(),
							new HashSet<String>(Arrays.asList(values)), FIELD_VALUE_TYPE_STRING);
					entityList.add(newEntity);
				}
			} else if (entry.getValue() instanceof Date[]) {

				Date[] values = (Date[]) entry.getValue();

				// An empty date array still produces an entity with a null value set, tagged as a
				// date field.
				if ((values == null) || (values.length == 0)) {

					FlexFieldEntity newEntity = new FlexFieldEntity((String) entry.getKey(), null,
							FieldDisplayType.DATE.getValue());
					entityList.add(newEntity);
				} else {

					// Only the first date is used; any further dates in the array are dropped, so
					// the set always holds exactly one formatted string.
					String formatedDate;
					// The formatter is a shared static object, so its use is locked to keep two
					// threads from formatting with it at once.
					synchronized (DocManController.DATE_FORMAT) {
						formatedDate = DocManController.DATE_FORMAT.format(values[0]);
					}
					FlexFieldEntity newEntity = new FlexFieldEntity((String) entry.getKey(), new HashSet<String>(
							Arrays.asList(new String[] { formatedDate })), FieldDisplayType.DATE.getValue());
					entityList.add(newEntity);
				}
			} else if (entry.getValue() instanceof UserValueDO[]) {

				UserValueDO[] userValueDOs = (UserValueDO[]) entry.getValue();

				// An empty user array still produces an entity with a null value set, tagged as a
				// user field.
				if ((userValueDOs == null) || (userValueDOs.length == 0)) {

					FlexFieldEntity newEntity = new FlexFieldEntity((String) entry.getKey(), null,
							FieldDisplayType.USER.getValue());
					entityList.add(newEntity);
				} else {

					// Each user value is reduced to the guid of its user key, so the field carries
					// user ids rather than user objects.
					String[] values = new String[userValueDOs.length];

					// Every element's user key must be non-null here, or getGuid fails for that
					// field and the whole call fails.
					for (int j = 0; j < userValueDOs.length; j++) {
						values[j] = (userValueDOs[j].getUserKey().getGuid());
					}

					FlexFieldEntity newEntity = new FlexFieldEntity((String) entry.getKey(), new HashSet<String>(
							Arrays.asList(values)), FieldDisplayType.USER.getValue());
					entityList.add(newEntity);
				}
			}

		}
		// Sizing the target array to the list means toArray fills and returns it directly.
		return entityList.toArray(new FlexFieldEntity[entityList.size()]);
	}

	/**
	 * Returns a version-dependent closed view of this object.
	 * 
	 * @param entityVersion
	 *            specific version of the entity
	 * @return document entity
	 */
	public GetDetailedDocumentEntity closeAsVersion(int entityVersion) {
		// Only entity version 1 is handled; any other value throws an IllegalArgumentException
		// with no message, which the factory methods pass on to their callers.
		if (entityVersion == 1) {
			// A new instance is built from this one's getters, so its scalar fields are copies but
			// the flex field array and the tag collection are shared references.
			return new GetDetailedDocumentEntity(getId(), getVersionId(),
					getVersionNumber(), getProjectPath(), getProjectTitle(), getProjectId(), getFolderTitle(),
					getFolderId(), getFolderPath(), getName(), getTitle(), getDescription(), getFlexFields(),
					getCreatedBy(), getDateCreated(), getLastModifiedBy(), getLastModifiedByFullName(),
					getDateLastModified(), getCurrentVersion(), getDateVersionCreated(), getVersionCreatedBy(),
					getVersionStatus(), getVersionComment(), getVersionCreatedByFullname(), getMimeType(),
					getFileName(), getFileSize(), getStoredFileUrl(), getMonitoringUserId(), getLockedBy(),
					getDownloadRestricted(), getAllowForceUnlock(), getVersionDeletedBy(),
					getVersionDeletedByFullname(), getVersionDeleted(), getDateVersionDeleted(), getCanDownload(),getTagNames(),
					links != null && !links.isEmpty() ? links : getLinks(getId(), entityVersion));
		} else {
			// Reached for every entityVersion other than 1, including 0 and negative values.
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Factory method to get a detailed document entity from a document row.
	 * 
	 * @param docRow
	 *            detailed document row
	 * @param entityVersion
	 *            version of the entity
	 * @param documentService
	 *            service used to read the document's flex fields
	 * @param sessionKey
	 *            session key of the requesting user
	 * @return detailed document entity
	 */
	public static GetDetailedDocumentEntity fromDocumentRow(DocumentDetailRow docRow, int entityVersion,
			DocumentService documentService, UserSessionKey sessionKey) {
		// Starts as an empty map so that, if the lookup is denied, getFlexFields sees no entries
		// and the entity gets an empty flex field array rather than null.
		ValueMap flexFields = new ValueMap();
		try {
			// The full document data is loaded by the row's item path using the caller's session
			// key, so access rules for that user apply to the flex field read.
			flexFields = documentService.getDocumentData(docRow.getItemPath(), sessionKey).getFlexFields();
		} catch (PermissionDeniedException e) {
			// Only a denied permission is caught and logged at info level; the document is still
			// returned, just without flex fields, while any other exception from the service still
			// propagates.
			smLogger.info(e.toString());
		}

		// The monitoring user and locker are null-checked before taking their guid, so rows
		// without them map to null. The link map is null, which makes closeAsVersion create the
		// self link from the document id.
		GetDetailedDocumentEntity entity = new GetDetailedDocumentEntity(docRow.getId().getGuid(), docRow
				.getVersionId().getGuid(), docRow.getVersionNumber(), docRow.getProjectPathString(),
				docRow.getProjectTitle(), docRow.getProjectId().getGuid(), docRow.getFolderTitle(), docRow
						.getFolderId().getGuid(), docRow.getFolderPath().getPathString(), docRow.getName(),
				docRow.getTitle(), docRow.getDescription(), GetDetailedDocumentEntity.getFlexFields(flexFields),
				docRow.getCreatedBy(), docRow.getDateCreated(), docRow.getLastModifiedBy(), docRow
						.getLastModifiedByFullName(), docRow.getDateLastModified(), docRow.getCurrentVersion(), docRow
						.getDateVersionCreated(), docRow.getVersionCreatedBy(), docRow.getVersionStatus(), docRow
						.getVersionComment(), docRow.getVersionCreatedByFullname(), docRow.getMimeType(), docRow
						.getFileName(), docRow.getFileSize(), docRow.getStoredFileUrl(), docRow
						.getMonitoringUserId() != null ? docRow.getMonitoringUserId().getGuid() : null, docRow
						.getLockedBy() != null ? docRow.getLockedBy().getGuid() : null, docRow.getDownloadRestricted(),
				docRow.getAllowForceUnlock(), docRow.getVersionDeletedBy(), docRow.getVersionDeletedByFullname(), docRow
						.getIsVersionDeleted(), docRow.getDateVersionDeleted(), docRow.getCanDownload(), docRow.getTagNames(),null);
		// Throws IllegalArgumentException for any entityVersion other than 1, after the flex field
		// lookup has already run.
		return entity.closeAsVersion(entityVersion);
	}
}
