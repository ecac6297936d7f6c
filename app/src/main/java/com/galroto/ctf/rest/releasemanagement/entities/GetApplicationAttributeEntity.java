/*
 * Builds a read-only REST view of an application attribute and reads the same shape back from
 * JSON. The static factory copies fields from the ApplicationAttribute domain object and builds
 * three hypermedia links to the attribute's item URL. It hands everything to the annotated
 * constructor, which passes the links to the AbstractEntity superclass. Jackson reads through that
 * constructor and writes through the annotated getters, so the JSON names on both sides must stay
 * identical. closeAsVersion produces a copy for wire version 1, the only version this class is
 * tagged with.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.common.server.application.domain.ApplicationAttribute;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.releasemanagement.controller.ApplicationAttributeController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.net.URLEncoder;
import java.util.Date;

import javax.ws.rs.core.EntityTag;

@ApiModel(value = "GetApplicationAttribute", description = "Model for showing ApplicationAttribute details")
@JsonTypeName("applicationAttribute")
@EntityVersion(1)
public class GetApplicationAttributeEntity extends AbstractEntity {

	/**
	 * All fields are final and set once in the constructor, so an instance never changes after it
	 * is built.
	 */
	private final String id;
	private final String name;
	private final String value;
	private final String applicationId;
	private final String createdBy;;
	private final String updatedBy;
	private final Date modifiedDate;
	private final Date createdDate;
	private final boolean isDeleted;
	private final int version;

	/**
	 * Jackson calls this constructor when reading JSON and matches each parameter by its
	 * JsonProperty name. An absent isDeleted or version arrives as false or 0 because those
	 * parameters are primitives. Positional callers must pass modifiedDate before createdDate.
	 */
	@JsonCreator
	public GetApplicationAttributeEntity(@JsonProperty("id") final String id, @JsonProperty("name") final String name,
			@JsonProperty("value") final String value, @JsonProperty("applicationId") final String applicationId,
			@JsonProperty("createdBy") final String createdBy, @JsonProperty("updatedBy") final String updatedBy,
			@JsonProperty("modifiedDate") final Date modifiedDate, @JsonProperty("createdDate") final Date createdDate,
			@JsonProperty("isDeleted") final boolean isDeleted, @JsonProperty("version") final int version,
			@JsonProperty("_links") LinkMap links) {
		super(links);
		this.id = id;
		this.name = name;
		this.value = value;
		this.applicationId = applicationId;
		this.createdBy = createdBy;
		this.updatedBy = updatedBy;
		this.modifiedDate = modifiedDate;
		this.createdDate = createdDate;
		this.isDeleted = isDeleted;
		this.version = version;
	}

	@ApiModelProperty(value = "ApplicationAttribute id", required = true)
	@JsonProperty("id")
	public String getId() {
		return id;
	}

	@ApiModelProperty(value = "ApplicationAttribute name", required = true)
	@JsonProperty("name")
	public String getName() {
		return name;
	}

	@ApiModelProperty(value = "ApplicationAttribute value", required = true)
	@JsonProperty("value")
	public String getValue() {
		return value;
	}

	@ApiModelProperty(value = "Application id in which application attribute is created.", required = true)
	@JsonProperty("applicationId")
	public String getApplicationId() {
		return applicationId;
	}

	@ApiModelProperty(value = "Create user", required = true)
	@JsonProperty("createdBy")
	public String getCreatedBy() {
		return createdBy;
	}

	@ApiModelProperty(value = "Last updated user", required = true)
	@JsonProperty("updatedBy")
	public String getUpdatedBy() {
		return updatedBy;
	}

	@ApiModelProperty(value = "Last updated date", required = true)
	@JsonProperty("modifiedDate")
	public Date getModifiedDate() {
		return modifiedDate;
	}

	@ApiModelProperty(value = "Create date", required = true)
	@JsonProperty("createdDate")
	public Date getCreatedDate() {
		return createdDate;
	}

	/**
	 * The explicit JsonProperty keeps the JSON name isDeleted, which Jackson would otherwise
	 * shorten to deleted because the accessor starts with is.
	 */
	@ApiModelProperty(value = "ApplicationAttribute deleted or not", required = true, dataType = "Boolean")
	@JsonProperty("isDeleted")
	public boolean isDeleted() {
		return isDeleted;
	}

	@ApiModelProperty(value = "ApplicationAttribute version", required = true, dataType = "Integer")
	@JsonProperty("version")
	public int getVersion() {
		return version;
	}

	/**
	 * Only wire version 1 is accepted, and any other value throws IllegalArgumentException. The
	 * copy keeps this entity's own stored version and receives the same link map, so the argument
	 * chooses a format and never changes the version field.
	 */
	public GetApplicationAttributeEntity closeAsVersion(int version) {
		if (version == 1) {
			return new GetApplicationAttributeEntity(getId(), getName(), getValue(), getApplicationId(), getCreatedBy(),
					getUpdatedBy(), getModifiedDate(), getCreatedDate(), isDeleted(), getVersion(), links);
		}
		throw new IllegalArgumentException();
	}

	/**
	 * The suppression covers the single-argument URLEncoder.encode, which encodes using the
	 * platform default charset.
	 */
	@SuppressWarnings("deprecation")
	public static GetApplicationAttributeEntity fromApplicationAttributeDomain(ApplicationAttribute applAttr) {
		// The links are self, delete and update. self points at the item URL. delete uses the same
		// URL with DELETE. update uses PATCH and appends an If-Match query value holding a weak
		// entity tag of the version: version 3 renders as W/"3" and is URL-encoded to W%2F%223%22.
		// createdBy and updatedBy receive the domain's creator and last modifier ids.
		return new GetApplicationAttributeEntity(applAttr.getId(), applAttr.getName(), applAttr.getValue(),
				applAttr.getApplicationId(), applAttr.getCreatedById(), applAttr.getLastModifiedById(),
				applAttr.getDateLastModified(), applAttr.getDateCreated(), applAttr.getIsDeleted(),
				applAttr.getVersion(),
				new LinkMap().add("self", ApplicationAttributeController.itemLink(applAttr.getId()).getHref())
						.add("delete", ApplicationAttributeController.itemLink(applAttr.getId()).getHref(), "DELETE")
						.add("update", ApplicationAttributeController.itemLink(applAttr.getId()).getHref()
								+ "?$If-Match=" + URLEncoder.encode(new EntityTag(
										String.valueOf(applAttr.getVersion()), true).toString()),
								"PATCH"));
	}

}
