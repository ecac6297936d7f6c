/*
 * Immutable JSON and Swagger model of a project request, covering its id, creator username and
 * full name, creation date, title, description, home page, a preserveHtmlHead flag and _links.
 * fromProjectRequestRow copies a service row, taking the guid of its id, and passes the result
 * through closeAsVersion. closeAsVersion accepts only version 1 and uses getLinks when no links
 * are present. The raw id is hidden from JSON and Swagger, and the "id" property is written
 * through getJsonSafeId instead.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.jalvinex.sf.server.services.core.ProjectRequestRow;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel(value = "Project Request", description = "Project Request model")
@JsonTypeName("project-request")
@EntityVersion(1)
public class GetProjectRequestEntity extends AbstractEntity {
    private final String id;
    private final String createdByUsername;
    private final String createdByFullname;
    /**
     * The same Date object passed to the constructor is stored and later returned by
     * getCreatedDate without copying. The FindBugs suppressions on the constructor and getter
     * cover exactly this shared reference.
     */
    private final Date createdDate;
    private final String title;
    private final String description;
    private final String homePage;
    private final boolean preserveHtmlHead;

    @JsonCreator
    @SuppressFBWarnings(value = "EI_EXPOSE_REP2")
    public GetProjectRequestEntity(
            @JsonProperty("id") String id,
            @JsonProperty("createdByUsername") String createdByUsername,
            @JsonProperty("createdByFullname") String createdByFullname,
            @JsonProperty("createdDate") Date createdDate,
            @JsonProperty("title") String title,
            @JsonProperty("description") String description,
            @JsonProperty("homePage") String homePage,
            @JsonProperty("preserveHtmlHead") boolean preserveHtmlHead,
            @JsonProperty("_links") LinkMap links
    ) {
        super(links);

        this.id = id;
        this.createdByUsername = createdByUsername;
        this.createdByFullname = createdByFullname;
        this.createdDate = createdDate;
        this.title = title;
        this.description = description;
        this.homePage = homePage;
        this.preserveHtmlHead = preserveHtmlHead;
    }

    /**
     * Excluded from both JSON and the Swagger model; closeAsVersion reads the id through this
     * getter.
     */
    @ApiModelProperty(hidden = true)
    @JsonIgnore
    public String getId() {
        return id;
    }

    /**
     * Serialized as "id". A null id stays null, and otherwise the value is the id string itself.
     */
    @JsonProperty("id")
    @ApiModelProperty(value = "TeamForge Id", name = "id", required = true)
    public String getJsonSafeId() {
        if (id == null)
            return null;
        return id.toString();
    }

    @ApiModelProperty(required = true)
    @JsonProperty("createdByUsername")
    public String getCreatedByUsername() {
        return createdByUsername;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("createdByFullname")
    public String getCreatedByFullname() {
        return createdByFullname;
    }

    @SuppressFBWarnings(value = "EI_EXPOSE_REP")
    @ApiModelProperty(required = true)
    @JsonProperty("createdDate")
    public Date getCreatedDate() {
        return createdDate;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("description")
    @ApiModelProperty(required = true)
    public String getDescription() {
        return description;
    }

    @JsonProperty("homePage")
    @ApiModelProperty(required = true)
    public String getHomePage() {
        return homePage;
    }

    @JsonProperty("preserveHtmlHead")
    @ApiModelProperty(required = true)
    public boolean getPreserveHtmlHead() {
        return preserveHtmlHead;
    }

    /**
     * Builds a fresh copy for version 1 only; any other value throws IllegalArgumentException.
     * Existing non-empty links are carried over; otherwise getLinks(version) is used.
     */
    public GetProjectRequestEntity closeAsVersion(int resourceVersion) {
        if (resourceVersion == 1) {
            return new GetProjectRequestEntity(getId(), getCreatedByUsername(),
                            getCreatedByFullname(), getCreatedDate(), getTitle(), getDescription(), getHomePage(),
                            getPreserveHtmlHead(), (links == null || links.isEmpty()) ? getLinks(
                                    resourceVersion) : links);
        } else {
            throw new IllegalArgumentException();
        }
    }

    public static GetProjectRequestEntity fromProjectRequestRow(ProjectRequestRow prjReqDo,
            int resourceVersion) {
        // The row's id must be non-null, since its guid is read directly. The links are passed as
        // null so that closeAsVersion supplies them.
        GetProjectRequestEntity result =
                new GetProjectRequestEntity(prjReqDo.getId().getGuid(),
                        prjReqDo.getCreatedByUsername(), prjReqDo.getCreatedByFullName(),
                        prjReqDo.getCreatedDate(), prjReqDo.getTitle(),
                        prjReqDo.getDescription(), prjReqDo.getHomePage(), prjReqDo.getPreserveHtmlHead(), null);
        return result.closeAsVersion(resourceVersion);
    }

    /**
     * The version argument is not consulted, and every call returns a new empty LinkMap. As a
     * result, a request built from a row ends up with no links.
     */
    public static LinkMap getLinks(int version) {
        return new LinkMap();
    }

}
