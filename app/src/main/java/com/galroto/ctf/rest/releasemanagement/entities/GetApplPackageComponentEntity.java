/*
 * Represents one package component as a JSON hypermedia entity, documented for Swagger. Jackson
 * fills it through the annotated constructor, or fromApplPackageComponentDomain copies it from an
 * ApplPackageComponent and attaches self, delete and update links built from the component's item
 * href. closeAsVersion returns a copy only when asked for entity version 1.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.common.server.application.domain.ApplPackageComponent;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.releasemanagement.controller.ApplPackageComponentController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.net.URLEncoder;
import java.util.Date;

import javax.ws.rs.core.EntityTag;

/**
 * The type name packageComponent labels this entity in JSON, and EntityVersion(1) is the only
 * version closeAsVersion accepts.
 */
@ApiModel(value = "GetApplicationPackageComponent", description = "Model of an Component in a Package")
@JsonTypeName("packageComponent")
@EntityVersion(1)
public class GetApplPackageComponentEntity extends AbstractEntity {

	private final String id;

	String applCompId;

	private final String packageData;

	private final String packageId;

	private final String createdBy;

	private final String updatedBy;

	private final Date modifiedDate;

	private final Date createdDate;

	private final boolean isDeleted;

	private final int version;

	private final String componentName;

	/**
	 * Each argument is bound by its JSON key, and _links goes to the superclass. Nothing is
	 * checked, so nulls are stored as given. Under Jackson's default settings, a missing isDeleted
	 * or version becomes false or 0.
	 */
	@JsonCreator
	public GetApplPackageComponentEntity(
			@JsonProperty("id") String id,
			@JsonProperty("applCompId") String applCompId,
			@JsonProperty("packageData") String packageData,
			@JsonProperty("packageId") String packageId,
			@JsonProperty("createdBy") String createdBy,
			@JsonProperty("updatedBy") String updatedBy,
			@JsonProperty("modifiedDate") Date modifiedDate,
			@JsonProperty("createdDate") Date createdDate,
			@JsonProperty("isDeleted") boolean isDeleted,
			@JsonProperty("version") int version,
			@JsonProperty("componentName") String componentName,
			@JsonProperty("_links") LinkMap links) {
		super(links);
		this.id = id;
		this.applCompId = applCompId;
		this.packageData = packageData;
		this.packageId = packageId;
		this.createdBy = createdBy;
		this.updatedBy = updatedBy;
		this.modifiedDate = modifiedDate;
		this.createdDate = createdDate;
		this.isDeleted = isDeleted;
		this.version = version;
		this.componentName = componentName;
	}

	@ApiModelProperty(value = "ID", dataType = "String")
	@JsonProperty("id")
	public String getId() {
		return id;
	}

	@ApiModelProperty(value = "Application Component ID", dataType = "String")
	@JsonProperty("applCompId")
	public String getApplCompId() {
		return applCompId;
	}

	/**
	 * The JSON key stays packageData, which matches the constructor parameter even though the Java
	 * name is longer.
	 */
	@ApiModelProperty(value = "Package Data", dataType = "String")
	@JsonProperty("packageData")
	public String getApplPackageData() {
		return packageData;
	}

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
	 * The explicit key keeps isDeleted in JSON. Jackson would otherwise derive deleted, which the
	 * constructor does not read.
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

	@ApiModelProperty(value = "Component name", dataType = "String")
	@JsonProperty("componentName")
	public String getComponentName() {
		return componentName;
	}

	/**
	 * The argument only selects the entity format. The copy keeps this entity's own version field
	 * and shares the same links object. Any value other than 1 throws an IllegalArgumentException.
	 */
	public GetApplPackageComponentEntity closeAsVersion(int version) {
		if (version == 1) {
			return new GetApplPackageComponentEntity(this.getId(), this.getApplCompId(),
					this.getApplPackageData(), this.getApplPackageId(), this.getCreatedBy(),
					this.getUpdatedBy(), this.getModifiedDate(), this.getCreatedDate(),
					this.isDeleted(), this.getVersion(), this.getComponentName(), this.links);
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * The domain's createdById, lastModifiedById and dateLastModified fill createdBy, updatedBy
	 * and modifiedDate.
	 */
	public static GetApplPackageComponentEntity fromApplPackageComponentDomain(
			ApplPackageComponent pkgComp) {
		// The update link adds the version as a URL-encoded weak entity tag. For example, version
		// 7 gives W/"7", sent as ?$If-Match=W%2F%227%22 with PATCH, while delete uses the bare
		// item href with DELETE.
		return new GetApplPackageComponentEntity(pkgComp.getId(), pkgComp.getApplCompId(), 
				pkgComp.getApplPackageData(), pkgComp.getApplPackageId(), pkgComp.getCreatedById(),
				pkgComp.getLastModifiedById(), pkgComp.getDateLastModified(), pkgComp.getDateCreated(), 
				pkgComp.getIsDeleted(), pkgComp.getVersion(), pkgComp.getComponentName(),
				new LinkMap().add("self", ApplPackageComponentController.itemLink(pkgComp.getId()).getHref())
		.add("delete", ApplPackageComponentController.itemLink(pkgComp.getId()).getHref(), "DELETE")
		.add("update", ApplPackageComponentController.itemLink(pkgComp.getId()).getHref()
				+ "?$If-Match="
				+ URLEncoder.encode(new EntityTag(String.valueOf(
						pkgComp.getVersion()), true).toString()), "PATCH"));
	}

}
