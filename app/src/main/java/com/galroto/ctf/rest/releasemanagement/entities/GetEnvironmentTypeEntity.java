/*
 * Represents one environment type as an immutable JSON resource with hypermedia links.
 * fromEnvironmentTypeDomain reads an EnvironmentType domain object and adds self, delete and
 * update links built from EnvironmentTypeController's item link. Jackson constructs instances from
 * JSON through the annotated constructor, so the JsonProperty names on the parameters and getters
 * must match. The id reaches JSON only through getJsonSafeId because Jackson ignores getId.
 * closeAsVersion yields a field-for-field copy for entity version 1 and rejects any other version.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.common.server.application.domain.EnvironmentType;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.releasemanagement.controller.EnvironmentTypeController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.net.URLEncoder;
import java.util.Date;

import javax.ws.rs.core.EntityTag;

@ApiModel(value = "GetEnvironmentType", description = "Environment type model")
@JsonTypeName("environmentType")
@EntityVersion(1)
public class GetEnvironmentTypeEntity extends AbstractEntity {
	
	private final String id;
	private final String typeName;
	private final String typeClass;
	private final String projectId;
	/**
	 * Filled from the domain object's icon file id.
	 */
	private final String iconField;
	private final int displayOrder;
	/**
	 * Record version. The update link sends it as a weak entity tag.
	 */
	private final int version;
	private final Date dateCreated;
	private final String createdBy;
	private final Date dateUpdated;
	private final String updatedBy;
	private final boolean isDeleted;

    /**
     * Jackson binds each argument by its JsonProperty name. The id written by getJsonSafeId
     * returns here as id, and _links passes to the base class through super.
     */
    @JsonCreator
    public GetEnvironmentTypeEntity(@JsonProperty("id") String id,
            @JsonProperty("typeName") String typeName,
            @JsonProperty("typeClass") String typeClass,
            @JsonProperty("projectId") String projectId,
            @JsonProperty("iconField") String iconField,
            @JsonProperty("displayOrder") int displayOrder,
            @JsonProperty("version") int version,
            @JsonProperty("dateCreated") Date dateCreated,
            @JsonProperty("createdBy") String createdBy,
            @JsonProperty("dateUpdated") Date dateUpdated,
            @JsonProperty("updatedBy") String updatedBy,
            @JsonProperty("isDeleted") boolean isDeleted, 
            @JsonProperty("_links") LinkMap links) {
        super(links);
        this.id = id;
        this.typeName = typeName;
        this.typeClass = typeClass;
        this.projectId = projectId;
        this.iconField = iconField;
        this.displayOrder = displayOrder;
        this.version = version;
        this.dateCreated = dateCreated;
        this.createdBy =  createdBy;
        this.dateUpdated = dateUpdated;
        this.updatedBy = updatedBy;
        this.isDeleted = isDeleted;
        
    }

    /**
     * Ignored by Jackson, so the JSON id comes only from getJsonSafeId.
     */
    @JsonIgnore
    public String getId() {
        return id;
    }

    /**
     * Returns null for a null id and otherwise the same string as getId.
     */
    @JsonProperty("id")
    @ApiModelProperty(value = "Environment ID", dataType = "String")
    public String getJsonSafeId() {
        return id == null ? null : id.toString();
    }
	
	@ApiModelProperty(value = "Environment type name", dataType = "String")
    @JsonProperty("typeName")
    public String getTypeName() {
        return typeName;
    }

	@ApiModelProperty(value = "Environment type class", dataType = "String")
    @JsonProperty("typeClass")
    public String getTypeClass() {
        return typeClass;
    }

	@ApiModelProperty(value = "Project ID", dataType = "String")
    @JsonProperty("projectId")
    public String getProjectId() {
        return projectId;
    }

	@ApiModelProperty(value = "Icon Field", dataType = "String")
    @JsonProperty("iconField")
    public String getIconField() {
        return iconField;
    }

	@ApiModelProperty(value = "Display Order", dataType = "Integer")
    @JsonProperty("displayOrder")
    public int getDisplayOrder() {
        return displayOrder;
    }

	@ApiModelProperty(value = "Version", dataType = "Integer")
    @JsonProperty("version")
    public int getVersion() {
        return version;
    }

	 @ApiModelProperty(value = "Date Created", dataType = "Date")
	 @JsonProperty("dateCreated")
    public Date getDateCreated() {
        return dateCreated;
    }

	 @ApiModelProperty(value = "Created By", dataType = "String")
    @JsonProperty("createdBy")
    public String getCreatedBy() {
        return createdBy;
    }

    @ApiModelProperty(value = "Date Updated", dataType = "Date")
    @JsonProperty("dateUpdated")
    public Date getDateUpdated() {
        return dateUpdated;
    }

    @ApiModelProperty(value = "Updated By", dataType = "String")
    @JsonProperty("updatedBy")
    public String getUpdatedBy() {
        return updatedBy;
    }
    
    @ApiModelProperty(value = "Is Deleted", dataType = "Boolean")
    @JsonProperty("isDeleted")
    public boolean getIsDeleted() {
        return isDeleted;
    }
    
    /**
     * For version 1, builds a new entity from all twelve getters and passes the same LinkMap
     * reference. Any other version throws IllegalArgumentException with no message.
     */
    public GetEnvironmentTypeEntity closeAsVersion(int version) {
        switch (version) {
        case 1:
            return new GetEnvironmentTypeEntity(
                    getId(), 
                    getTypeName(), 
                    getTypeClass(), 
                    getProjectId(), 
                    getIconField(), 
                    getDisplayOrder(), 
                    getVersion(), 
                    getDateCreated(),
                    getCreatedBy(),
                    getDateUpdated(),
                    getUpdatedBy(),
                    getIsDeleted(),
                    links);
        default:
            throw new IllegalArgumentException();
        }
    }
    
    /**
     * Maps envrTypeName to typeName, envrTypeClass to typeClass, iconFileId to iconField, and the
     * last-modified date and user to dateUpdated and updatedBy. The self link is the bare item
     * href with no projectId parameter, and delete reuses that href with DELETE. Update appends
     * $If-Match with a URL-encoded weak entity tag, sent with PATCH: version 2 becomes W/"2", then
     * W%2F%222%22.
     */
    public static GetEnvironmentTypeEntity fromEnvironmentTypeDomain(EnvironmentType environmentType) {
        return new GetEnvironmentTypeEntity(environmentType.getEnvrTypeId(), environmentType.getEnvrTypeName(), 
        		environmentType.getEnvrTypeClass(), environmentType.getProjectId(), environmentType.getIconFileId(), environmentType.getDisplayOrder(), 
        		environmentType.getVersion(), environmentType.getDateCreated(), environmentType.getCreatedById(),
        		environmentType.getDateLastModified(), environmentType.getLastModifiedById(),
        		environmentType.getIsDeleted(),
                new LinkMap()
                        .add("self",
                                EnvironmentTypeController.itemLink(environmentType.getEnvrTypeId()).getHref())
                        .add("delete",
                                EnvironmentTypeController.itemLink(environmentType.getEnvrTypeId()).getHref(), "DELETE")
                        .add(
                                "update",
                                EnvironmentTypeController.itemLink(environmentType.getEnvrTypeId()).getHref()
                                        + "?$If-Match="
                                        + URLEncoder.encode(new EntityTag(String.valueOf(environmentType.getVersion()), true)
                                                .toString()), "PATCH"));
    }
}
