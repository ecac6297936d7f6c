/*
 * Represents one environment as an immutable JSON resource with hypermedia links for the
 * release-management REST API. fromEnvironmentDomain copies an Environment domain object's fields
 * and builds self, delete and update links from EnvironmentController's item link. Jackson
 * rebuilds instances through the annotated constructor. The id has two getters: getId, which is
 * hidden from JSON and the API model, and getJsonSafeId, which writes the serialized id.
 * closeAsVersion returns a copy for entity version 1 only.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.common.server.application.domain.Environment;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.releasemanagement.controller.EnvironmentController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.net.URLEncoder;
import java.util.Date;

import javax.ws.rs.core.EntityTag;

@ApiModel(value = "GetEnvironment", description = "Model for showing environment details")
@JsonTypeName("environment")
@EntityVersion(1)
public class GetEnvironmentEntity extends AbstractEntity {

    private final String id;
    private final String name;
    private final String description;
    private final String projectId;
    /**
     * Filled from the domain object's envrTypeId.
     */
    private final String environmentTypeId;
    private final int displayOrder;
    /**
     * Record version. The update link sends it as a weak entity tag in its If-Match query
     * parameter.
     */
    private final int version;
    private final Date dateCreated;
    private final String createdBy;
    private final Date dateUpdated;
    private final String updatedBy;
    /**
     * Copied from Environment.getIsDeleted and written to JSON as isDeleted through getIsDeleted.
     */
    private final boolean isDeleted;

    /**
     * Jackson binds each argument by its JsonProperty name. The id that getJsonSafeId writes comes
     * back in here as id, and _links goes to the base class.
     */
    @JsonCreator
    public GetEnvironmentEntity(@JsonProperty("id") String id, @JsonProperty("name") String name,
            @JsonProperty("description") String description,
            @JsonProperty("projectId") String projectId,
            @JsonProperty("environmentTypeId") String environmentTypeId,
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
        this.name = name;
        this.description = description;
        this.projectId = projectId;
        this.environmentTypeId = environmentTypeId;
        this.displayOrder = displayOrder;
        this.version = version;
        this.dateCreated = dateCreated;
        this.createdBy = createdBy;
        this.dateUpdated = dateUpdated;
        this.updatedBy = updatedBy;
        this.isDeleted = isDeleted;
    }

    /**
     * Hidden from JSON and from the Swagger model, so getJsonSafeId is the only source of the id
     * in output.
     */
    @JsonIgnore
    @ApiModelProperty(hidden = true)
    public String getId() {
        return id;
    }

    /**
     * Returns null for a null id and otherwise the same string as getId.
     */
    @JsonProperty("id")
    @ApiModelProperty(name = "id", value = "Environment Id", required = true)
    public String getJsonSafeId() {
        return id == null ? null : id.toString();
    }

    @ApiModelProperty(required = true, value = "Environment Name")
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @ApiModelProperty(value = "Environment Description")
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @ApiModelProperty(required = true, value = "Project id")
    @JsonProperty("projectId")
    public String getProjectId() {
        return projectId;
    }

    @ApiModelProperty(required = true, value = "Environment Type Id")
    @JsonProperty("environmentTypeId")
    public String getEnvironmentTypeId() {
        return environmentTypeId;
    }

    @ApiModelProperty(required = true, value = "Environment display order")
    @JsonProperty("displayOrder")
    public int getDisplayOrder() {
        return displayOrder;
    }

    @ApiModelProperty(required = true, value = "Environment version")
    @JsonProperty("version")
    public int getVersion() {
        return version;
    }

    @ApiModelProperty(required = true, value = "Created date")
    @JsonProperty("dateCreated")
    public Date getDateCreated() {
        return dateCreated;
    }

    @ApiModelProperty(required = true, value = "Created user")
    @JsonProperty("createdBy")
    public String getCreatedBy() {
        return createdBy;
    }

    @ApiModelProperty(required = true, value = "Last modified date")
    @JsonProperty("dateUpdated")
    public Date getDateUpdated() {
        return dateUpdated;
    }

    @ApiModelProperty(required = true, value = "Last modified user")
    @JsonProperty("updatedBy")
    public String getUpdatedBy() {
        return updatedBy;
    }

    @ApiModelProperty(required = true, value = "Environment deleted or not", allowableValues = "true, false")
    @JsonProperty("isDeleted")
    public boolean getIsDeleted() {
        return isDeleted;
    }

    /**
     * For version 1, copies every field through its getter and reuses the same LinkMap reference.
     * Other versions throw IllegalArgumentException with no message.
     */
    public GetEnvironmentEntity closeAsVersion(int version) {
        switch (version) {
        case 1:
            return new GetEnvironmentEntity(
                    this.getId(),
                    this.getName(),
                    this.getDescription(),
                    this.getProjectId(),
                    this.getEnvironmentTypeId(),
                    this.getDisplayOrder(),
                    this.getVersion(),
                    this.getDateCreated(),
                    this.getCreatedBy(),                                     
                    this.getDateUpdated(),
                    this.getUpdatedBy(),
                    this.getIsDeleted(),
                    links);
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Maps title to name, envrTypeId to environmentTypeId, createdById to createdBy, and the
     * last-modified date and user to dateUpdated and updatedBy. Only the self link carries the
     * project, as a URL-encoded projectId query parameter, so a null project id makes
     * URLEncoder.encode throw NullPointerException. Delete reuses the bare item href with DELETE.
     * Update adds $If-Match with the version as a weak entity tag: version 5 becomes W/"5",
     * encoded as W%2F%225%22, sent with PATCH.
     */
    public static GetEnvironmentEntity fromEnvironmentDomain(Environment environment) {
        return new GetEnvironmentEntity(environment.getEnvironmentId(), environment.getTitle(),
                environment.getDescription(), environment.getProjectId(),
                environment.getEnvrTypeId(), environment.getDisplayOrder(),
                environment.getVersion(),
                environment.getDateCreated(), 
                environment.getCreatedById(),
                environment.getDateLastModified(), 
                environment.getLastModifiedById(),
                environment.getIsDeleted(),
                new LinkMap()
                        .add("self",
                                EnvironmentController.itemLink(environment.getEnvironmentId()).getHref()
                                        + "?projectId="
                                        + URLEncoder.encode(environment.getProjectId()))
                        .add("delete",
                                EnvironmentController.itemLink(environment.getEnvironmentId()).getHref(),
                                "DELETE")
                        .add("update",
                                EnvironmentController.itemLink(environment.getEnvironmentId()).getHref()
                                        + "?$If-Match="
                                        + URLEncoder.encode(new EntityTag(String.valueOf(environment.getVersion()), true)
                                                .toString()),
                                "PATCH"));
    }

}
