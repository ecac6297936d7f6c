/*
 * Maps an application component domain object to an immutable REST representation that Jackson can
 * also rebuild from JSON. fromApplicationComponentDomain renames the domain's component name and
 * source into name and source. It adds self, delete and update links built from the component's
 * item URL, with the update link carrying the current version as a weak If-Match tag. The
 * constructor is the single path for both the factory and Jackson, and it forwards the links to
 * AbstractEntity. closeAsVersion copies the entity for version 1 and rejects every other version.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.common.server.application.domain.ApplicationComponent;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.releasemanagement.controller.ApplicationComponentController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.net.URLEncoder;
import java.util.Date;

import javax.ws.rs.core.EntityTag;

@ApiModel(value = "GetApplicationComponent", description = "Model for showing ApplicationComponent details")
@JsonTypeName("applicationComponent")
@EntityVersion(1)
public class GetApplicationComponentEntity extends AbstractEntity {

	
	/**
	 * Every field is final and assigned only in the constructor, so the getters always return what
	 * was passed at construction.
	 */
	private final String id;
	private final String name;
	private final String source;
	private final String description;
	private final String applicationId;
	private final String createdBy;;
	private final String updatedBy;
	private final Date modifiedDate;
	private final Date createdDate;
	private final boolean isDeleted;
	private final int version;

	/**
	 * Jackson binds JSON properties to these parameters by name, while Java callers must follow
	 * this positional order: source and description come right after name, and modifiedDate
	 * precedes createdDate. Missing isDeleted or version values become false or 0 since they are
	 * primitives.
	 */
	@JsonCreator
	public GetApplicationComponentEntity(@JsonProperty("id") final String id, @JsonProperty("name") final String name,
			@JsonProperty("source") final String source, @JsonProperty("description") final String description,	
			@JsonProperty("applicationId")final String applicationId,	
			@JsonProperty("createdBy")final String createdBy, @JsonProperty("updatedBy")final String updatedBy,
			@JsonProperty("modifiedDate") final Date modifiedDate, 
			@JsonProperty("createdDate") final Date createdDate,
			@JsonProperty("isDeleted") final boolean isDeleted, 
			@JsonProperty("version") final int version,
			@JsonProperty("_links") LinkMap links) {
		super(links);
		this.id = id;
		this.name = name;
		this.source = source;
		this.description = description;
		this.applicationId = applicationId;
		this.createdBy = createdBy;
		this.updatedBy = updatedBy;
		this.modifiedDate = modifiedDate;
		this.createdDate = createdDate;
		this.isDeleted = isDeleted;
		this.version = version;
	}

	@ApiModelProperty(value = "ApplicationComponent id", required = true)
	@JsonProperty("id")
	public String getId() {
		return id;
	}

	@ApiModelProperty(value = "ApplicationComponent name", required = true)
	@JsonProperty("name")
	public String getName() {
		return name;
	}

	/**
	 * source and description are the only properties not marked required, so the generated API
	 * documentation lists them as optional.
	 */
	@ApiModelProperty(value = "ApplicationComponent source")
	@JsonProperty("source")
	public String getSource() {
		return source;
	}
	@ApiModelProperty(value="Application Component description")
	@JsonProperty("description")
	public String getDescription() {
		return description;
	}
	
	@ApiModelProperty(value = "Application id in which the applicationComponent is created", required = true)
	@JsonProperty("applicationId")
	public String getApplicationId() {
		return applicationId;
	}

	@ApiModelProperty(value = "Created user", required = true)
	@JsonProperty("createdBy")
	public String getCreatedBy() {
		return createdBy;
	}

	@ApiModelProperty(value = "Last modified user", required = true)
	@JsonProperty("updatedBy")
	public String getUpdatedBy() {
		return updatedBy;
	}

	@ApiModelProperty(value = "Last modified date", required = true)
	@JsonProperty("modifiedDate")
	public Date getModifiedDate() {
		return modifiedDate;
	}

	@ApiModelProperty(value = "Created date", required = true)
	@JsonProperty("createdDate")
	public Date getCreatedDate() {
		return createdDate;
	}

	/**
	 * The JsonProperty on this is-prefixed accessor keeps the serialized name isDeleted instead of
	 * the name deleted that Jackson would derive.
	 */
	@ApiModelProperty(value = "ApplicationComponent deletd or not", required = true, allowableValues = "true / false")
	@JsonProperty("isDeleted")
	public boolean isDeleted() {
		return isDeleted;
	}

	@ApiModelProperty(value = "ApplicationComponent version", dataType = "Integer", required = true)
	@JsonProperty("version")
	public int getVersion() {
		return version;
	}

	/**
	 * The version argument only selects the output format. Anything other than 1 throws
	 * IllegalArgumentException. For 1, a new instance repeats every field, including this entity's
	 * own version, and receives the same link map.
	 */
	public GetApplicationComponentEntity closeAsVersion(int version) {
		if (version == 1) {
			return new GetApplicationComponentEntity(getId(), getName(), getSource(),getDescription(), getApplicationId(),
					getCreatedBy(), getUpdatedBy(), getModifiedDate(), getCreatedDate(),
					isDeleted(), getVersion(), links);
		}
		throw new IllegalArgumentException();
	}	

	/**
	 * The deprecation warning suppressed here comes from the single-argument URLEncoder.encode
	 * call below.
	 */
	@SuppressWarnings("deprecation")
	public static GetApplicationComponentEntity fromApplicationComponentDomain(ApplicationComponent applComp) {
		// itemLink is called once per link with the same id, so all three hrefs share one base
		// URL. The update href appends ?$If-Match= plus the URL-encoded weak tag: a component at
		// version 7 gets W%2F%227%22, the encoded form of W/"7".
		return new GetApplicationComponentEntity(applComp.getId(),applComp.getComponentName(),applComp.getComponentSource(),applComp.getDescription(),
				applComp.getApplicationId(), applComp.getCreatedById(),applComp.getLastModifiedById(),
				applComp.getDateLastModified(),applComp.getDateCreated(),applComp.getIsDeleted(), applComp.getVersion(),
				new LinkMap().add("self", ApplicationComponentController.itemLink(applComp.getId()).getHref())
						.add("delete", ApplicationComponentController.itemLink(applComp.getId()).getHref(), "DELETE")
						.add("update", ApplicationComponentController.itemLink(applComp.getId()).getHref()
								+ "?$If-Match=" + URLEncoder.encode(new EntityTag(
										String.valueOf(applComp.getVersion()), true).toString()),
								"PATCH"));
	}	

}
