/*
 * Holds one document and one of its versions as a read-only object that Jackson turns into JSON or
 * builds back from it. It is filled from a DocumentRow, from a DocumentDO, or from JSON through
 * the annotated constructor. Both factory methods build a draft entity and pass it through
 * closeAsVersion. closeAsVersion accepts entity version 1 and otherwise throws. It returns a copy
 * whose links are either the draft's own non-empty map or a fresh map from getLinks, which holds a
 * self link to the getDocument method of DocumentsController. The getters' Jackson and Swagger
 * annotations fix the JSON property names and the required flags shown in the API model.
 */
package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.rest.docman.controller.DocumentsController;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.docman.DocumentRow;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * Document and version data whose fields are all final, so a changed value needs a new instance,
 * as closeAsVersion does; links are inherited from AbstractEntity.
 */
public class GetDocumentEntity extends AbstractEntity 
{
	private final String id;
	private final String versionId;
	/**
	 * Primitive, so a document row or JSON with no version number ends up as 0 rather than null.
	 */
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
	 * Boxed Long, unlike the int and boolean fields, so an unknown file size can stay null through
	 * the JSON round trip.
	 */
	private final Long fileSize;
	private final String storedFileUrl;
	private final String monitoringUserId;
	private final String lockedBy;
	private final boolean downloadRestricted;
	private final boolean allowForceUnlock;
	private final String versionDeletedBy;
	private final String versionDeletedByFullname;
	/**
	 * Serialized under the name isVersionDeleted, which its getter sets explicitly because the
	 * getter itself is named getVersionDeleted.
	 */
	private final boolean isVersionDeleted;
	private final Date dateVersionDeleted;
	/**
	 * For entities built from a DocumentDO this is always the negation of downloadRestricted; from
	 * a DocumentRow it is copied as given.
	 */
	private final boolean canDownload;
	
	
	@JsonCreator
	public GetDocumentEntity(@JsonProperty("id") String id, @JsonProperty("versionId") String versionId,
			@JsonProperty("versionNumber") int versionNumber, @JsonProperty("projectPath") String projectPath, 
			@JsonProperty("projectTitle") String projectTitle, @JsonProperty("projectId") String projectId, 
			@JsonProperty("folderTitle") String folderTitle, @JsonProperty("folderId") String folderId,
			@JsonProperty("folderPath") String folderPath, @JsonProperty("name") String name, 
			@JsonProperty("title") String title, @JsonProperty("description") String description, 
			@JsonProperty("createdBy") String createdBy, @JsonProperty("dateCreated") Date dateCreated, 
			@JsonProperty("lastModifiedBy") String lastModifiedBy, @JsonProperty("lastModifiedByFullName") String lastModifiedByFullName, 
			@JsonProperty("dateLastModified") Date dateLastModified, @JsonProperty("currentVersion") int currentVersion, 
			@JsonProperty("dateVersionCreated") Date dateVersionCreated, @JsonProperty("versionCreatedBy") String versionCreatedBy, 
			@JsonProperty("versionStatus") String versionStatus, @JsonProperty("versionComment") String versionComment, 
			@JsonProperty("versionCreatedByFullname") String versionCreatedByFullname, @JsonProperty("mimeType") String mimeType,
			@JsonProperty("fileName") String fileName, @JsonProperty("fileSize") Long fileSize,
			@JsonProperty("storedFileUrl") String storedFileUrl, @JsonProperty("monitoringUserId") String monitoringUserId,
			@JsonProperty("lockedBy") String lockedBy, @JsonProperty("downloadRestricted") boolean downloadRestricted,
			@JsonProperty("allowForceUnlock") boolean allowForceUnlock, @JsonProperty("versionDeletedBy") String versionDeletedBy,
			@JsonProperty("versionDeletedByFullname") String versionDeletedByFullname, @JsonProperty("isVersionDeleted") boolean isVersionDeleted,
			@JsonProperty("dateVersionDeleted") Date dateVersionDeleted, @JsonProperty("canDownload") boolean canDownload,
			@JsonProperty("_links") LinkMap links) 
	{
		// Hands the link map to AbstractEntity, whose links field closeAsVersion reads back to
		// decide whether to keep it or build a new one.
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
	}
	
	/**
	 * Hidden from both JSON and the Swagger model, so the id reaches JSON once, through
	 * getJsonSafeId, while Java callers such as closeAsVersion still read it here.
	 */
	@ApiModelProperty(hidden = true)
    @JsonIgnore
	public String getId() 
	{
		return this.id;
	}
	
	/**
	 * Supplies the JSON id property in place of getId.
	 */
	@ApiModelProperty(value = "TeamForge id", name = "id", required = true)
    @JsonProperty("id")
	public String getJsonSafeId() 
	{
        // A null id stays null in JSON instead of failing on the toString call below.
        if (id == null) 
        {
            return null;
        }

        // String.toString returns the same string, so a non-null id is emitted unchanged.
        return id.toString();
    }
	
	@ApiModelProperty(required = true)
    @JsonProperty("versionId")
	public String getVersionId()
	{
		return this.versionId;
	}
	
	@ApiModelProperty(required = true)
    @JsonProperty("versionNumber")
	public int getVersionNumber()
	{
		return this.versionNumber;
	}
	
	@ApiModelProperty(required = true)
    @JsonProperty("projectPath")
	public String getProjectPath()
	{
		return this.projectPath;
	}
	
	@ApiModelProperty(required = true)
    @JsonProperty("projectTitle")
	public String getProjectTitle()
	{
		return this.projectTitle;
	}
	
	@ApiModelProperty(required = true)
    @JsonProperty("projectId")
	public String getProjectId()
	{
		return this.projectId;
	}
	
	@ApiModelProperty(required = true)
    @JsonProperty("folderTitle")
	public String getFolderTitle()
	{
		return this.folderTitle;
	}
	
	@ApiModelProperty(required = true)
    @JsonProperty("folderId")
	public String getFolderId()
	{
		return this.folderId;
	}
	
	@ApiModelProperty(required = true)
    @JsonProperty("folderPath")
	public String getFolderPath()
	{
		return this.folderPath;
	}
	
	@ApiModelProperty(required = true)
    @JsonProperty("name")
	public String getName()
	{
		return this.name;
	}
	
	@ApiModelProperty(required = true)
    @JsonProperty("title")
	public String getTitle()
	{
		return this.title;
	}
	
	@ApiModelProperty(required=false)
    @JsonProperty("description")
	public String getDescription()
	{
		return this.description;
	}
	
	@ApiModelProperty(required = true)
    @JsonProperty("createdBy")
	public String getCreatedBy()
	{
		return this.createdBy;
	}
	
	@ApiModelProperty(required = true)
    @JsonProperty("dateCreated")
	public Date getDateCreated()
	{
		return this.dateCreated;
	}
	
	@ApiModelProperty(required = true)
    @JsonProperty("lastModifiedBy")
	public String getLastModifiedBy()
	{
		return this.lastModifiedBy;
	}
	
	@ApiModelProperty(required = true)
    @JsonProperty("lastModifiedByFullName")
	public String getLastModifiedByFullName()
	{
		return this.lastModifiedByFullName;
	}
	
	@ApiModelProperty(required = true)
    @JsonProperty("dateLastModified")
	public Date getDateLastModified()
	{
		return this.dateLastModified;
	}
	
	@ApiModelProperty(required = true)
    @JsonProperty("currentVersion")
	public int getCurrentVersion()
	{
		return this.currentVersion;
	}
	
	@ApiModelProperty(required = true)
    @JsonProperty("dateVersionCreated")
	public Date getDateVersionCreated()
	{
		return this.dateVersionCreated;
	}
	
	@ApiModelProperty(required = true)
    @JsonProperty("versionCreatedBy")
	public String getVersionCreatedBy()
	{
		return this.versionCreatedBy;
	}
	
	@ApiModelProperty(required = true)
    @JsonProperty("versionStatus")
	public String getVersionStatus()
	{
		return this.versionStatus;
	}
	
	@ApiModelProperty(required = false)
    @JsonProperty("versionComment")
	public String getVersionComment()
	{
		return this.versionComment;
	}
	
	@ApiModelProperty(required = false)
    @JsonProperty("versionCreatedByFullname")
	public String getVersionCreatedByFullname()
	{
		return this.versionCreatedByFullname;
	}
	
	@ApiModelProperty(required = true)
    @JsonProperty("mimeType")
	public String getMimeType()
	{
		return this.mimeType;
	}
	
	@ApiModelProperty(required = true)
    @JsonProperty("fileName")
	public String getFileName()
	{
		return this.fileName;
	}
	
	@ApiModelProperty(required = true)
    @JsonProperty("fileSize")
	public Long getFileSize()
	{
		return this.fileSize;
	}
	
	@ApiModelProperty(required = true)
	@JsonProperty("storedFileUrl")
	public String getStoredFileUrl()
	{
		return this.storedFileUrl;
	}
	
	@ApiModelProperty(required = false)
	@JsonProperty("monitoringUserId")
	public String getMonitoringUserId()
	{
		return this.monitoringUserId;
	}
	
	@ApiModelProperty(required = false)
	@JsonProperty("lockedBy")
	public String getLockedBy()
	{
		return this.lockedBy;
	}
	
	/**
	 * A primitive boolean, so JSON always carries true or false here, even though the model marks
	 * it as not required.
	 */
	@ApiModelProperty(required = false)
	@JsonProperty("downloadRestricted")
	public boolean getDownloadRestricted()
	{
		return this.downloadRestricted;
	}
	
	@ApiModelProperty(required = false)
	@JsonProperty("allowForceUnlock")
	public boolean getAllowForceUnlock()
	{
		return this.allowForceUnlock;
	}
	
	@ApiModelProperty(required = true)
	@JsonProperty("versionDeletedBy")
	public String getVersionDeletedBy()
	{
		return this.versionDeletedBy;
	}
	
	@ApiModelProperty(required = false)
	@JsonProperty("versionDeletedByFullname")
	public String getVersionDeletedByFullname()
	{
		return this.versionDeletedByFullname;
	}
	
	/**
	 * The explicit property name keeps the JSON key as isVersionDeleted; without it, Jackson would
	 * derive versionDeleted from the getter name.
	 */
	@ApiModelProperty(required = true)
	@JsonProperty("isVersionDeleted")
	public boolean getVersionDeleted()
	{
		return this.isVersionDeleted;
	}
	
	@ApiModelProperty(required = true)
	@JsonProperty("dateVersionDeleted")
	public Date getDateVersionDeleted()
	{
		return this.dateVersionDeleted;
	}
	
	@ApiModelProperty(required = false)
	@JsonProperty("canDownload")
	public boolean getCanDownload()
	{
		return this.canDownload;
	}
	
    /**
     * Returns a new entity shaped for the requested API entity version, and is the last step of
     * both factory methods.
     */
    public GetDocumentEntity closeAsVersion(int entityVersion) 
    {
        // Version 1 is the one layout this method knows; any other number, including 0 or a
        // negative value, drops to the exception below.
        if (entityVersion == 1) 
        {
        	// Copies every field through its getter, in the constructor's parameter order. It
        	// keeps this entity's links when they are present and non-empty; otherwise it builds
        	// them from the id. For example, fromDocumentRow passes null links, so with version 1
        	// the copy gets getLinks(id, 1), while fromDocumentDO already passes a built map,
        	// which is kept as is.
        	GetDocumentEntity result = new GetDocumentEntity(this.getId(),
        			this.getVersionId(), this.getVersionNumber(), this.getProjectPath(),
        			this.getProjectTitle(), this.getProjectId(), this.getFolderTitle(),
        			this.getFolderId(), this.getFolderPath(), this.getName(), this.getTitle(), 
        			this.getDescription(), this.getCreatedBy(), 
        			this.getDateCreated(), this.getLastModifiedBy(), this.getLastModifiedByFullName(),
        			this.getDateLastModified(), this.getCurrentVersion(), this.getDateVersionCreated(),
        			this.getVersionCreatedBy(), this.getVersionStatus(), this.getVersionComment(),
        			this.getVersionCreatedByFullname(), this.getMimeType(), this.getFileName(),
        			this.getFileSize(), this.getStoredFileUrl(), this.getMonitoringUserId(),
        			this.getLockedBy(), this.getDownloadRestricted(), this.getAllowForceUnlock(),
        			this.getVersionDeletedBy(), this.getVersionDeletedByFullname(), this.getVersionDeleted(), this.getDateVersionDeleted(), 
        			this.getCanDownload(),
                    (this.links != null && !this.links.isEmpty()) ? this.links : 
                        getLinks(this.getId(), entityVersion));
            // The receiver is left untouched; callers must use the returned copy.
            return result;
        }

        // Thrown with no message, so callers only learn that the entity version was not accepted.
        throw new IllegalArgumentException();
    }
    
    /**
     * Builds the entity from a DocumentRow, unwrapping id-type values to their GUID strings and
     * the folder path to its path string. Document, version, project and folder ids and the folder
     * path are dereferenced without a check, so the row must carry them. The monitoring user and
     * the lock owner are checked and become null when absent. Links start as null, so
     * closeAsVersion creates them.
     */
    public static GetDocumentEntity fromDocumentRow(DocumentRow docRow, int entityVersion)
    {
    	GetDocumentEntity entity = new GetDocumentEntity(docRow.getId().getGuid(), docRow.getVersionId().getGuid(),
    			docRow.getVersionNumber(), docRow.getProjectPathString(), docRow.getProjectTitle(), 
    			docRow.getProjectId().getGuid(), docRow.getFolderTitle(),
    			docRow.getFolderId().getGuid(), docRow.getFolderPath().getPathString(), docRow.getName(),
    			docRow.getTitle(), docRow.getDescription(), docRow.getCreatedBy(), docRow.getDateCreated(),
    			docRow.getLastModifiedBy(), docRow.getLastModifiedByFullName(), docRow.getDateLastModified(), docRow.getCurrentVersion(),
    			docRow.getDateVersionCreated(), docRow.getVersionCreatedBy(), docRow.getVersionStatus(), docRow.getVersionComment(),
    			docRow.getVersionCreatedByFullname(), docRow.getMimeType(), docRow.getFileName(), docRow.getFileSize(), docRow.getStoredFileUrl(),
    			(docRow.getMonitoringUserId() != null) ? docRow.getMonitoringUserId().getGuid() : null, (docRow.getLockedBy() != null) ? docRow.getLockedBy().getGuid() : null,
    			docRow.getDownloadRestricted(), docRow.getAllowForceUnlock(), docRow.getVersionDeletedBy(), docRow.getVersionDeletedByFullname(), docRow.getIsVersionDeleted(),
    			docRow.getDateVersionDeleted(), docRow.getCanDownload(), null);
    	
    	// Passing the draft through closeAsVersion checks entityVersion and fills in the self
    	// link; an unsupported version throws here.
    	return entity.closeAsVersion(entityVersion);
    }
	
	/**
	 * Builds the entity from a DocumentDO, which supplies fewer values than a DocumentRow. Project
	 * path and title, folder title and path, both full names, the monitoring user and every
	 * deletion field are set to null, and isVersionDeleted to false. canDownload is derived as the
	 * negation of downloadRestricted; for example, downloadRestricted true gives canDownload
	 * false. Links are built here from the document GUID, so closeAsVersion keeps them when the
	 * map is non-empty.
	 */
	public static GetDocumentEntity fromDocumentDO(DocumentDO documentDO, int entityVersion)
	{
		GetDocumentEntity entity = new GetDocumentEntity(documentDO.getId().getGuid(), documentDO.getVersionId().getGuid(), 
				documentDO.getVersion(), null, null, documentDO.getProjectId().getGuid(),
				null, documentDO.getFolderId().getGuid(), null, documentDO.getName(),
				documentDO.getTitle(), documentDO.getDescription(), documentDO.getCreatedBy(),
				documentDO.getCreatedDate(), documentDO.getLastModifiedBy(), null, documentDO.getLastModifiedDate(),
				documentDO.getCurrentVersion(), documentDO.getDateVersionCreated(), documentDO.getVersionCreatedBy(),
				documentDO.getStatus(), documentDO.getVersionComment(), null, documentDO.getMimeType(), documentDO.getFileName(),
				documentDO.getFileSize(), documentDO.getFileUrl(), null, documentDO.getLockedBy(), documentDO.getDownloadRestricted(), documentDO.getAllowForceUnlock(),
				null, null, false, null, !documentDO.getDownloadRestricted(), getLinks(documentDO.getId().getGuid(), entityVersion));
		
		// Same version check as in fromDocumentRow; an entityVersion other than 1 throws
		// IllegalArgumentException.
		return entity.closeAsVersion(entityVersion);
	}
	
	/**
	 * Builds a fresh link map for a document id; closeAsVersion and fromDocumentDO call it, and
	 * JSON clients read the result under _links.
	 */
	public static LinkMap getLinks(String id, int resourceVersion) 
	{
		LinkMap result = new LinkMap();
        // Resolves the href of the getDocument method on DocumentsController, with the document id
        // as its argument, and stores it as the self link, which is the only link added.
        result.addSelf(Link.toMethod(DocumentsController.class,
                "getDocument", id).getHref());
		return result;
	}
}
