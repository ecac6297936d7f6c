/*
 * Holds one application status as an immutable JSON resource with hypermedia links for the
 * release-management REST layer. fromApplicationStatusDomain copies fields from a
 * SimpleApplStatusDO and builds self, delete and update links from ApplicationStatusController's
 * item link. Jackson rebuilds instances through the annotated constructor, so the JSON names on
 * constructor parameters and getters must stay the same. closeAsVersion returns a copy for a
 * requested entity version, and it handles only version 1, matching the EntityVersion annotation.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.common.server.application.domain.SimpleApplStatusDO;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.releasemanagement.controller.ApplicationStatusController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.net.URLEncoder;
import java.util.Date;

import javax.ws.rs.core.EntityTag;

@ApiModel (value = "GetApplicationStatus", description = "Model for ApplicationStatus details")
@JsonTypeName("applicationStatus")
@EntityVersion(1)
public class GetApplicationStatusEntity extends AbstractEntity {

    private final String id;
    private final String title;

    private final String description;
    private final String projectId;
    private final String createdBy;
    private final String updatedBy;
    private final Date modifiedDate;
    private final Date createdDate;

    // Written to JSON as isDeleted through isDeleted(). Entities built by
    // fromApplicationStatusDomain always hold false here.
    private final boolean isDeleted;
    // Record version. It also becomes the weak entity tag in the update link's If-Match query
    // parameter.
    private final int version;

    // Jackson calls this constructor when reading JSON and binds each argument by its JsonProperty
    // name. The _links object goes to the base class and not to a field here.
    @JsonCreator
    public GetApplicationStatusEntity(@JsonProperty("id") String id,
            @JsonProperty("title") String title,
            @JsonProperty("description") String description,
            @JsonProperty("projectId") String projectId,
            @JsonProperty("createdBy") String createdBy,
            @JsonProperty("updatedBy") String updatedBy,
            @JsonProperty("modifiedDate") Date modifiedDate,
            @JsonProperty("createdDate") Date createdDate,
            @JsonProperty("isDeleted") boolean isDeleted,
            @JsonProperty("version") int version,
            @JsonProperty("_links")  LinkMap links) {
        // The base class keeps the links. closeAsVersion reads them back through its inherited
        // links field.
        super(links);
        this.id = id;
        this.title = title;
        this.description = description;
        this.projectId =projectId;
        this.createdBy=createdBy;
        this.updatedBy=updatedBy;
        this.modifiedDate = modifiedDate;
        this.createdDate = createdDate;
        this.isDeleted = isDeleted;
        this.version = version;
    }

    @ApiModelProperty(value = "ApplicationStatus id", required = true, dataType = "String")
    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @ApiModelProperty(value = "ApplicationStatus title", required = true, dataType = "String")
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @ApiModelProperty(value = "ApplicationStatus description", required = false, dataType = "String")
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @ApiModelProperty(value = "Project id", required = true, dataType = "String")
    @JsonProperty("projectId")
    public String getProjectId() {
        return projectId;
    }

    @ApiModelProperty(value = "Created user", required = true, dataType = "String")
    @JsonProperty("createdBy")
    public String getCreatedBy() {
        return createdBy;
    }

    @ApiModelProperty(value = "Last modified user", required = true, dataType = "String")
    @JsonProperty("updatedBy")
    public String getUpdatedBy() {
        return updatedBy;
    }

    @ApiModelProperty(value = "Last modified date", required = true, dataType = "Date")
    @JsonProperty("modifiedDate")
    public Date getModifiedDate() {
        return modifiedDate;
    }

    @ApiModelProperty(value = "Created date", required = true, dataType = "Date")
    @JsonProperty("createdDate")
    public Date getCreatedDate() {
        return createdDate;
    }

    @ApiModelProperty(value = "ApplicationStatus deleted or not", required = true, dataType = "Boolean")
    @JsonProperty("isDeleted")
    public boolean isDeleted() {
        return isDeleted;
    }

    @ApiModelProperty(value = "ApplicationStatus description", required = true, dataType = "Integer")
    @JsonProperty("version")
    public int getVersion() {
        return version;
    }



    // For version 1, builds a new entity from every getter and hands over the same LinkMap
    // reference. Any other value, such as 0 or 2, throws IllegalArgumentException with no message.
    public GetApplicationStatusEntity closeAsVersion(int version) {
        switch (version) {
        case 1:
            return new GetApplicationStatusEntity(getId(), getTitle(), getDescription(), getProjectId(), getCreatedBy(),
                    getUpdatedBy(), getModifiedDate(),
                    getCreatedDate(), isDeleted(), getVersion(), links);
        default:
            throw new IllegalArgumentException();
        }
    }

    // Maps lastModifiedBy and lastModifiedDate onto updatedBy and modifiedDate, and passes a
    // literal false for isDeleted without reading the domain object. Self and delete share the
    // item href, and delete is tagged DELETE. Update appends $If-Match with the version as a
    // URL-encoded weak entity tag: version 3 gives W/"3", then ?$If-Match=W%2F%223%22, sent with
    // PATCH.
    public static GetApplicationStatusEntity fromApplicationStatusDomain(SimpleApplStatusDO applStat) {
        return new GetApplicationStatusEntity(
                applStat.getId(), applStat.getTitle(), applStat.getDescription(), applStat.getProjectId(),
                applStat.getCreatedBy(), applStat.getLastModifiedBy(), applStat.getLastModifiedDate(), applStat
                        .getCreatedDate(), false, applStat.getVersion(),
                new LinkMap()
                        .add("self",ApplicationStatusController.itemLink(applStat.getId()).getHref())
                        .add("delete", ApplicationStatusController.itemLink(applStat.getId()).getHref(),
                                "DELETE")
                        .add(
                                "update", ApplicationStatusController.itemLink(applStat.getId())
                                        .getHref()
                                        + "?$If-Match="
                                        + URLEncoder.encode(new EntityTag(String.valueOf(applStat.getVersion()), true)
                                                .toString()), "PATCH"));
    }

}
