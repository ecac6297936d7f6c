/*
 * Exposes an application, together with its attribute and component lists, as a REST entity that
 * Jackson writes through the annotated getters and reads through the annotated constructor.
 * fromApplicationDomain converts an ApplicationDO, turning its id into a GUID string and its
 * project id and path into strings. It also builds self, delete and update links whose update URL
 * embeds the version as a weak If-Match tag. The links go to the AbstractEntity superclass.
 * closeAsVersion copies the entity for version 1 and throws for any other version.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.common.server.application.domain.ApplicationAttribute;
import com.galroto.ctf.common.server.application.domain.ApplicationComponent;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.releasemanagement.controller.ApplicationController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.jalvinex.sf.server.services.application.ApplicationDO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import javax.ws.rs.core.EntityTag;

import com.fasterxml.jackson.annotation.JsonIgnore;

@ApiModel(value = "GetApplication", description = "Model for showing application details")
@JsonTypeName("application")
@EntityVersion(1)
public class GetApplicationEntity extends AbstractEntity {
	
	/**
	 * These seven fields are final. The fields declared after them are package-private and not
	 * final, so code in this package can reassign them, although in this class only the
	 * constructor sets them.
	 */
	private final String id;
	private final String status;
	private final String folderType;
	private final String folderId;
	private final String sourceKey;
	private final String orchSourceId;
	private final String iconFile;
	
	String projectId;
	String name;
	String description;
	String path;

	String createdBy;;
	String updatedBy;
	Date modifiedDate;
	Date createdDate;
	boolean isDeleted;
	int version;
	
	/**
	 * Both lists hold domain objects rather than entity wrappers. They are stored exactly as
	 * passed in, and the getters return those same list references.
	 */
	List<ApplicationAttribute> applAttributes;
	List<ApplicationComponent> applComponents;

	/**
	 * Parameter order differs from the other entities: path, status, folder and source fields
	 * follow description, and createdDate comes before modifiedDate. closeAsVersion and
	 * fromApplicationDomain both rely on this order. Jackson binds by the JsonProperty names, and
	 * an absent isDeleted or version becomes false or 0.
	 */
	@JsonCreator
	public GetApplicationEntity(@JsonProperty("id") final String id, @JsonProperty("projectId") final String projectId,
			@JsonProperty("name") final String name, @JsonProperty("description") final String description,
			@JsonProperty("path") final String path,@JsonProperty("status")final String status,	
			@JsonProperty("folderType")final String folderType,	
			@JsonProperty("folderId")final String folderId,
			@JsonProperty("sourceKey") final String sourceKey,	
			@JsonProperty("orchSourceId")final String orchSourceId,
			@JsonProperty("iconFile")final String iconFile,
			@JsonProperty("createdBy")final String createdBy, @JsonProperty("updatedBy")final String updatedBy,
			@JsonProperty("createdDate")final Date createdDate,
			@JsonProperty("modifiedDate") final Date modifiedDate, @JsonProperty("isDeleted") final boolean isDeleted, 
			@JsonProperty("version") final int version,
			@JsonProperty("applAttributes")final List<ApplicationAttribute> applAttributes,
			@JsonProperty("applComponents")final List<ApplicationComponent> applComponents,
			@JsonProperty("_links")LinkMap links) {
		super(links);
		this.id=id;
		this.projectId = projectId;
		this.name = name;
		this.description = description;
		this.status = status;
		this.folderType= folderType;
		this.folderId= folderId;
		this.sourceKey= sourceKey;
		this.orchSourceId=orchSourceId;
		this.path = path;
		this.iconFile=iconFile;
		this.createdBy = createdBy;
		this.updatedBy = updatedBy;
		this.createdDate=createdDate;
		this.modifiedDate = modifiedDate;
		this.isDeleted = isDeleted;
		this.version = version;
		this.applAttributes= applAttributes;
		this.applComponents= applComponents;
	}
	
	/**
	 * Hidden from both Swagger and JSON so that the raw id is not written twice. getJsonSafeId
	 * publishes it under the name id.
	 */
	@ApiModelProperty(hidden = true)
	@JsonIgnore
	public String getId() {
		return id;
	}	
	
	/**
	 * Returns null when id is null and otherwise the id's string form. Because id is already a
	 * String, this is the same value that getId returns.
	 */
	@ApiModelProperty(value="Application id",required=true)
	@JsonProperty("id")
	public String getJsonSafeId() {
		if (id == null) {    
			return null;
		}

		return id.toString();
	}	
	
	@ApiModelProperty(value="Application status",required=true)
	@JsonProperty("status")
	public String getStatus() {
		return status;
	}
	
	
	@ApiModelProperty(value="Project id",required=true)
	@JsonProperty("projectId")
	public String getProjectId() {
		return projectId;
	}
	
	@ApiModelProperty(value="Folder type",required=true)
	@JsonProperty("folderType")
	public String getFolderType() {
		return folderType;
	}
	
	@ApiModelProperty(value="Folder id",required=true)
	@JsonProperty("folderId")
	public String getFolderId() {
		return folderId;
	}
	
	@ApiModelProperty(value="Source key",required=true)
	@JsonProperty("sourceKey")
	public String getSourceKey() {
		return sourceKey;
	}
	
	@ApiModelProperty(value="Orchestrate source id",required=true)
	@JsonProperty("orchSourceId")
	public String getOrchSourceId() {
		return orchSourceId;
	}

	@ApiModelProperty(value="Icon file id",required=true)
	@JsonProperty("iconFile")
	public String getIconFile() {
		return iconFile;
	
	}

	@ApiModelProperty(value="Application attributes",required=true)
	@JsonProperty("applAttributes")
	public List<ApplicationAttribute> getApplAttributes() {
		return applAttributes;
	}	
	
	@ApiModelProperty(value="Application components",required=true)
	@JsonProperty("applComponents")
	public List<ApplicationComponent> getApplComponents() {
		return applComponents;
	}	
	

	@ApiModelProperty(value="Application name", required = true)
	@JsonProperty("name")
	public String getName() {
		return name;
	}

	@ApiModelProperty(value="Application description", required = true)
	@JsonProperty("description")
	public String getDescription() {
		return description;
	}

	@ApiModelProperty(value="Application path", required = true)
	@JsonProperty("path")
	public String getPath() {
		return path;
	}

	@ApiModelProperty(value="Created user", required = true)
	@JsonProperty("createdBy")
	public String getCreatedBy() {
		return createdBy;
	}

	@ApiModelProperty(value="Last updated user",required = true)
	@JsonProperty("updatedBy")
	public String getUpdatedBy() {
		return updatedBy;
	}
	
	@ApiModelProperty(value="Last modified date", required = true)
	@JsonProperty("modifiedDate")
	public Date getModifiedDate() {
		return modifiedDate;
	}
	@ApiModelProperty(value="Created date", required = true)
	@JsonProperty("createdDate")
	public Date getCreatedDate() {
		return createdDate;
	}
	
	@ApiModelProperty(value = "Application version", required = true)
	@JsonProperty("version")
	public int getVersion() {
		return version;
	}
	/**
	 * The JsonProperty keeps the JSON name isDeleted, which Jackson would otherwise derive as
	 * deleted from the is-prefixed accessor.
	 */
	@ApiModelProperty(value="Application deleted or not", required = true, allowableValues = "true / false")
	@JsonProperty("isDeleted")
	public boolean isDeleted() {
		return isDeleted;
	}

	/**
	 * Only version 1 yields a copy, and any other value throws IllegalArgumentException. The copy
	 * keeps the stored version, passes the same attribute and component lists, and passes the same
	 * link map.
	 */
	public GetApplicationEntity closeAsVersion(int version) {
		if (version == 1) {
			return new GetApplicationEntity(getId(), getProjectId(), getName(), getDescription(),
					getPath(),getStatus(),getFolderType(),getFolderId(),getSourceKey(),getOrchSourceId(),getIconFile(),getCreatedBy(),
					getUpdatedBy(),getCreatedDate(), getModifiedDate(), isDeleted(), getVersion(),getApplAttributes(),getApplComponents(), links);
		}
		throw new IllegalArgumentException();
	}	

	/**
	 * The suppression is for the single-argument URLEncoder.encode used when building the update
	 * link.
	 */
	@SuppressWarnings("deprecation")
	public static GetApplicationEntity fromApplicationDomain(ApplicationDO application) {
		// The application id, project id and path are dereferenced here, so the ApplicationDO must
		// supply all three as non-null. isDeleted is always false. The title becomes name and the
		// icon becomes iconFile. Each link calls itemLink with the GUID. For version 2, the update
		// href ends in ?$If-Match=W%2F%222%22, the encoded form of the weak tag W/"2".
		return new GetApplicationEntity(application.getId().getGuid(), application.getProjectId().toString(), application.getTitle(),application.getDescription(),
				application.getPath().toString(),application.getStatus(),application.getFolderType(),application.getFolderId(),application.getSourceKey(),
				application.getOrchSourceId(),application.getIcon(),application.getCreatedBy(),application.getLastModifiedBy(),application.getCreatedDate(),
				application.getLastModifiedDate(), false, application.getVersion(),application.getApplicationAttributes(),application.getApplicationComponents(),
				new LinkMap().add("self", ApplicationController.itemLink(application.getId().getGuid()).getHref())
						.add("delete", ApplicationController.itemLink(application.getId().getGuid()).getHref(), "DELETE")
						.add("update", ApplicationController.itemLink(application.getId().getGuid()).getHref()
								+ "?$If-Match=" + URLEncoder.encode(new EntityTag(
										String.valueOf(application.getVersion()), true).toString()),
								"PATCH"));
	}

}
