/*
 * Represents one application package as a version 1 JSON entity for the release management REST
 * layer. Reading goes through the @JsonCreator constructor and writing goes through the annotated
 * getters, so the JSON property names come from those annotations rather than from the field
 * names. fromApplPackageDomain maps an ApplPackageDO into the entity and attaches self, delete and
 * update links built from the package controller's item link. closeAsVersion makes a copy for a
 * requested entity version. The links are kept by AbstractEntity and carried through both paths,
 * and no method in the class changes a field after the constructor sets it.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.common.server.application.domain.ApplPackageAttribute;
import com.galroto.ctf.common.server.application.domain.ApplPackageComponent;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.releasemanagement.controller.ApplPackageController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.jalvinex.sf.server.services.application.ApplPackageDO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import javax.ws.rs.core.EntityTag;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Version 1 JSON view of a package, typed as "package". Attributes and components are carried as
 * domain objects, not converted to their own entity forms.
 */
@ApiModel(value = "GetApplPackage", description = "Package Model for an application")
@JsonTypeName("package")
@EntityVersion(1)
public class GetApplPackageEntity extends AbstractEntity {

	private final String id;

	private final String title;

	private final String applicationId;

	private final String environmentId;

	private final String releaseFolderId;

	private final String description;

	/**
	 * Free text taken straight from the domain object; nothing here checks it against a fixed set
	 * of values.
	 */
	private final String status;

	/**
	 * Unlike the fields above, this one is not final, though nothing in the class reassigns it
	 * after construction.
	 */
	private boolean isLocked;

	/**
	 * This field and those after it are package-private and not final, so other classes in this
	 * package can read or set them directly, bypassing the getters that Jackson uses.
	 */
	String projectId;

	String path;

	String createdBy;

	String updatedBy;

	Date modifiedDate;

	Date createdDate;

	boolean isDeleted;

	/**
	 * Copied from the domain object's version and reused by fromApplPackageDomain as the value of
	 * the update link's entity tag.
	 */
	int version;

	List<ApplPackageAttribute> pckgAttributes;

	List<ApplPackageComponent> pckgComponents;

	/**
	 * Here createdDate comes before modifiedDate, the reverse of the attribute and component
	 * entities. Both are Date, so a swap in a positional caller still compiles. Lists are stored
	 * as given, not copied.
	 */
	@JsonCreator
	public GetApplPackageEntity(
			@JsonProperty("id") String id,
			@JsonProperty("projectId") String projectId,
			@JsonProperty("title") String title,
			@JsonProperty("applicationId") String applicationId,
			@JsonProperty("environmentId") String environmentId,
			@JsonProperty("releaseFolderId") String releaseFolderId,
			@JsonProperty("description") String description,
			@JsonProperty("status") String status,
			@JsonProperty("isLocked") boolean isLocked,
			@JsonProperty("path") String path,
			@JsonProperty("createdBy") String createdBy,
			@JsonProperty("updatedBy") String updatedBy,
			@JsonProperty("createdDate") Date createdDate,
			@JsonProperty("modifiedDate") Date modifiedDate,
			@JsonProperty("isDeleted") boolean isDeleted,
			@JsonProperty("version") int version,
			@JsonProperty("pckgAttributes") List<ApplPackageAttribute> pckgAttributes,
			@JsonProperty("pckgComponents") List<ApplPackageComponent> pckgComponents,
			@JsonProperty("_links") LinkMap links) {
		// Hands the links to AbstractEntity, whose links field closeAsVersion later passes
		// unchanged to the copy.
		super(links);
		this.id = id;
		this.projectId = projectId;
		this.title = title;
		this.applicationId = applicationId;
		this.environmentId = environmentId;
		this.releaseFolderId = releaseFolderId;
		this.description = description;
		this.status = status;
		this.isLocked = isLocked;
		this.pckgAttributes = pckgAttributes;
		this.pckgComponents = pckgComponents;
		this.path = path;
		this.createdBy = createdBy;
		this.updatedBy = updatedBy;
		this.createdDate = createdDate;
		this.modifiedDate = modifiedDate;
		this.isDeleted = isDeleted;
		this.version = version;
	}

	/**
	 * Excluded from JSON so it does not clash with getJsonSafeId, which writes the same value
	 * under "id".
	 */
	@JsonIgnore
	public String getId() {
		return id;
	}

	/**
	 * Supplies the "id" JSON property. A null id serializes as null instead of throwing.
	 */
	@ApiModelProperty(value = "ID", dataType = "String")
	@JsonProperty("id")
	public String getJsonSafeId() {
		// id is already a String, so toString() returns the same text; this check is what lets a
		// null id reach the JSON as null.
		if (id == null)
			return null;

		return id.toString();
	}

	@ApiModelProperty(value = "Project ID", dataType = "String")
	@JsonProperty("projectId")
	public String getProjectId() {
		return projectId;
	}

	@ApiModelProperty(value = "Title", dataType = "String")
	@JsonProperty("title")
	public String getTitle() {
		return title;
	}

	@ApiModelProperty(value = "Application ID", dataType = "String")
	@JsonProperty("applicationId")
	public String getApplicationId() {
		return applicationId;
	}

	@ApiModelProperty(value = "Release Folder ID", dataType = "String")
	@JsonProperty("releaseFolderId")
	public String getReleaseFolderId() {
		return releaseFolderId;
	}

	@ApiModelProperty(value = "Environment ID", dataType = "String")
	@JsonProperty("environmentId")
	public String getEnvironmentId() {
		return environmentId;
	}

	@ApiModelProperty(value = "Description", dataType = "String")
	@JsonProperty("description")
	public String getDescription() {
		return description;
	}

	@ApiModelProperty(value = "Status", dataType = "String")
	@JsonProperty("status")
	public String getStatus() {
		return status;
	}

	@ApiModelProperty(value = "Path", dataType = "String")
	@JsonProperty("path")
	public String getPath() {
		return path;
	}

	/**
	 * Without the explicit name, Jackson would derive "locked" from getLocked; pinning "isLocked"
	 * keeps the output matching the constructor parameter, so a written entity can be read back.
	 */
	@ApiModelProperty(value = "Is Locked", dataType = "Boolean")
	@JsonProperty("isLocked")
	public boolean getLocked() {
		return isLocked;
	}

	@ApiModelProperty("Package Attributes")
	@JsonProperty("pckgAttributes")
	public List<ApplPackageAttribute> getPckgAttributes() {
		return pckgAttributes;
	}

	@ApiModelProperty("Package Components")
	@JsonProperty("pckgComponents")
	public List<ApplPackageComponent> getPckgComponents() {
		return pckgComponents;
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
	 * Documented as Integer in the API model, but the value is a primitive int, so it is never
	 * null and defaults to 0 when the JSON omits it.
	 */
	@ApiModelProperty(value = "Version", dataType = "Integer")
	@JsonProperty("version")
	public int getVersion() {
		return version;
	}

	/**
	 * For the same reason as getLocked, this boolean getter would otherwise map to "deleted"; the
	 * annotation keeps "isDeleted" aligned with the constructor.
	 */
	@ApiModelProperty(value = "Is Deleted", dataType = "Boolean")
	@JsonProperty("isDeleted")
	public boolean isDeleted() {
		return isDeleted;
	}

	/**
	 * Only version 1 is accepted; anything else throws IllegalArgumentException. The attribute and
	 * component lists are shared with the copy, not duplicated.
	 */
	public GetApplPackageEntity closeAsVersion(int version) {
		// The parameter shadows the version field, so this tests the requested entity version, not
		// the package's own version. For example, a package whose version field is 7 still copies
		// on closeAsVersion(1), and the copy keeps 7.
		if (version == 1) {
			// Arguments follow the constructor order exactly, including createdDate before
			// modifiedDate; getId is used, so the copy gets the raw id string.
			return new GetApplPackageEntity(this.getId(), this.getProjectId(),
					this.getTitle(), this.getApplicationId(),
					this.getEnvironmentId(), this.getReleaseFolderId(),
					this.getDescription(), this.getStatus(), this.getLocked(),
					this.getPath(), this.getCreatedBy(), this.getUpdatedBy(),
					this.getCreatedDate(), this.getModifiedDate(),
					this.isDeleted(), this.getVersion(),
					this.getPckgAttributes(), this.getPckgComponents(),
					this.links);
		} else {
			// Thrown with no message, so callers see only the exception type.
			throw new IllegalArgumentException();
		}
	}

	/**
	 * The id, project ID and path of pkgDO must be non-null, since each is turned into a string
	 * with toString(). isDeleted is always false in the result. The id field takes id.toString(),
	 * while the links are built from id.getGuid().
	 */
	public static GetApplPackageEntity fromApplPackageDomain(
			ApplPackageDO pkgDO) {
		// The update link carries the version as a URL-encoded weak entity tag in $If-Match.
		// Version 2 gives W/"2", sent as W%2F%222%22, which ties the PATCH to that version.
		return new GetApplPackageEntity(pkgDO.getId().toString(),
				pkgDO.getProjectId().toString(), pkgDO.getTitle(),
				pkgDO.getApplicationId(), pkgDO.getEnvironmentId(),
				pkgDO.getReleaseFolderId(), pkgDO.getDescription(),
				pkgDO.getStatus(), pkgDO.getLocked(), pkgDO.getPath()
						.toString(), pkgDO.getCreatedBy(),
				pkgDO.getLastModifiedBy(), pkgDO.getCreatedDate(),
				pkgDO.getLastModifiedDate(), false, pkgDO.getVersion(),
				pkgDO.getApplPackageAttributes(),
				pkgDO.getApplPackageComponents(),
				new LinkMap().add("self",
						ApplPackageController
								.itemLink(pkgDO.getId().getGuid()).getHref())
						.add("delete",
								ApplPackageController.itemLink(
										pkgDO.getId().getGuid()).getHref(),
								"DELETE").add(
								"update",
								ApplPackageController.itemLink(
										pkgDO.getId().getGuid()).getHref()
										+ "?$If-Match="
										+ URLEncoder.encode(new EntityTag(
												String.valueOf(pkgDO.getVersion()),
												true).toString()), "PATCH"));
	}
}
