/*
 * Represents one package attribute as a JSON hypermedia entity, documented for Swagger. An
 * instance is built in one of two ways: Jackson builds it from incoming JSON through the annotated
 * constructor, or the static factory copies it from an ApplPackageAttribute domain object and adds
 * self, delete and update links. All fields are final, so an instance never changes after
 * construction. closeAsVersion gives a copy only for entity version 1.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.common.server.application.domain.ApplPackageAttribute;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.releasemanagement.controller.ApplPackageAttributeController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.net.URLEncoder;
import java.util.Date;

import javax.ws.rs.core.EntityTag;

/**
 * The type name packageAttribute labels this entity in JSON, and EntityVersion(1) matches the only
 * version that closeAsVersion accepts.
 */
@ApiModel(value = "GetApplicationPackageAttribute", description = "Model of an attribute in the package")
@JsonTypeName("packageAttribute")
@EntityVersion(1)
public class GetApplPackageAttributeEntity extends AbstractEntity {

	private final String id;

	private final String attrTypeId;

	private final String attrValue;

	private final String packageId;

	private final String createdBy;

	private final String updatedBy;

	private final Date modifiedDate;

	private final Date createdDate;

	private final boolean isDeleted;

	private final int version;

	private final String fieldName;

	private final String fieldValue;

	/**
	 * Jackson binds each argument by its JSON key and hands _links to the superclass. No argument
	 * is checked, so null strings and dates are stored as given. Under Jackson's default settings,
	 * a missing isDeleted or version becomes false or 0.
	 */
	@JsonCreator
	public GetApplPackageAttributeEntity(
			@JsonProperty("id") String id,
			@JsonProperty("attrTypeId") String attrTypeId,
			@JsonProperty("attrValue") String attrValue,
			@JsonProperty("packageId") String packageId,
			@JsonProperty("createdBy") String createdBy,
			@JsonProperty("updatedBy") String updatedBy,
			@JsonProperty("modifiedDate") Date modifiedDate,
			@JsonProperty("createdDate") Date createdDate,
			@JsonProperty("isDeleted") boolean isDeleted,
			@JsonProperty("version") int version,
			@JsonProperty("fieldName") String fieldName,
			@JsonProperty("fieldValue") String fieldValue,
			@JsonProperty("_links") LinkMap links) {
		super(links);
		this.id = id;
		this.attrTypeId = attrTypeId;
		this.attrValue = attrValue;
		this.packageId = packageId;
		this.createdBy = createdBy;
		this.updatedBy = updatedBy;
		this.modifiedDate = modifiedDate;
		this.createdDate = createdDate;
		this.isDeleted = isDeleted;
		this.version = version;
		this.fieldName = fieldName;
		this.fieldValue = fieldValue;
	}

	@ApiModelProperty(value = "ID", dataType = "String")
	@JsonProperty("id")
	public String getId() {
		return id;
	}

	@ApiModelProperty(value = "Attribute Type ID", dataType = "String")
	@JsonProperty("attrTypeId")
	public String getAttrTypeId() {
		return attrTypeId;
	}

	@ApiModelProperty(value = "Attribute Value", dataType = "String")
	@JsonProperty("attrValue")
	public String getAttrValue() {
		return attrValue;
	}

	/**
	 * The Java name differs from the JSON key, and the annotation writes the key packageId, which
	 * is the name the constructor reads back.
	 */
	@ApiModelProperty(value = "Package ID", dataType = "String")
	@JsonProperty("packageId")
	public String getApplPackageId() {
		return packageId;
	}

	@ApiModelProperty(value = "Created By", dataType = "String")
	@JsonProperty("createdBy")
	public String getCreatedBy() {
		return createdBy;
	}

	@ApiModelProperty(value = "Updated By", dataType = "String")
	@JsonProperty("updatedBy")
	public String getUpdatedBy() {
		return updatedBy;
	}

	@ApiModelProperty(value = "Modified Date", dataType = "Date")
	@JsonProperty("modifiedDate")
	public Date getModifiedDate() {
		return modifiedDate;
	}

	@ApiModelProperty(value = "Created Date", dataType = "Date")
	@JsonProperty("createdDate")
	public Date getCreatedDate() {
		return createdDate;
	}

	/**
	 * Without this annotation, Jackson would derive the key deleted from the is-prefix, and the
	 * constructor, which reads isDeleted, would not find it.
	 */
	@ApiModelProperty(value = "Is Deleted", dataType = "Boolean")
	@JsonProperty("isDeleted")
	public boolean isDeleted() {
		return isDeleted;
	}

	@ApiModelProperty(value = "Version", dataType = "Integer")
	@JsonProperty("version")
	public int getVersion() {
		return version;
	}

	@ApiModelProperty(value = "fieldName", dataType = "String")
	@JsonProperty("fieldName")
	public String getFieldName() {
		return fieldName;
	}

	@ApiModelProperty(value = "fieldValue", dataType = "String")
	@JsonProperty("fieldValue")
	public String getFieldValue() {
		return fieldValue;
	}

	/**
	 * The parameter hides the field, so the copy keeps this entity's own version value, not the
	 * argument. The copy shares the same links object. Any argument other than 1 throws an
	 * IllegalArgumentException with no message.
	 */
	public GetApplPackageAttributeEntity closeAsVersion(int version) {
		if (version == 1) {
			return new GetApplPackageAttributeEntity(this.getId(), this.getAttrTypeId(),
					this.getAttrValue(), this.getApplPackageId(), this.getCreatedBy(),
					this.getUpdatedBy(), this.getModifiedDate(), this.getCreatedDate(),
					this.isDeleted(), this.getVersion(), this.getFieldName(),
					this.getFieldValue(), this.links);
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * The domain names differ from the entity names: createdById becomes createdBy,
	 * lastModifiedById becomes updatedBy, and dateLastModified becomes modifiedDate.
	 */
	public static GetApplPackageAttributeEntity fromApplPackageAttributeDomain(
			ApplPackageAttribute pkgAttr) {
		// All three links use the same item href. The update link also carries the version as a
		// weak entity tag in the query string. For example, version 3 gives the tag W/"3", which
		// URL-encodes to W%2F%223%22 and is appended as ?$If-Match=W%2F%223%22, with PATCH as its
		// method.
		return new GetApplPackageAttributeEntity(pkgAttr.getId(), pkgAttr.getAttrTypeId(), 
				pkgAttr.getAttrValue(), pkgAttr.getApplPackageId(), pkgAttr.getCreatedById(),
				pkgAttr.getLastModifiedById(), pkgAttr.getDateLastModified(), pkgAttr.getDateCreated(), 
				pkgAttr.getIsDeleted(), pkgAttr.getVersion(), pkgAttr.getFieldName(), pkgAttr.getFieldValue(),
				new LinkMap().add("self",
						ApplPackageAttributeController.itemLink(pkgAttr.getId()).getHref())
		.add("delete",
				ApplPackageAttributeController.itemLink(pkgAttr.getId()).getHref(), "DELETE")
		.add("update",
				ApplPackageAttributeController.itemLink(pkgAttr.getId()).getHref()
				+ "?$If-Match="
				+ URLEncoder.encode(new EntityTag(String.valueOf(
						pkgAttr.getVersion()), true).toString()), "PATCH"));
	}
}
