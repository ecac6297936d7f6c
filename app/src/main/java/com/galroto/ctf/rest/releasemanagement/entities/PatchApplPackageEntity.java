/*
 * Request body for a PATCH of an application package. It holds the title, environment id, release
 * folder id, description and status as plain strings, which Jackson binds through the @JsonCreator
 * constructor and the getters expose under the same JSON names. Construction accepts any mix of
 * nulls, and the later validate call checks only the title.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * A Model for updating Application Package for Application as PATCH.
 */
@ApiModel(value = "PatchApplPackage", description = "Model to update a package for an application")
@EntityVersion(1)
public class PatchApplPackageEntity extends Entity {
    private final String title;
    private final String environmentId;
    private final String releaseFolderId;
    private final String description;
    private final String status;

    /**
     * Any property absent from the body is null here. The strings are stored exactly as received,
     * with no trimming and no format check on the ids.
     */
    @JsonCreator
    public PatchApplPackageEntity(@JsonProperty("title") String title,
                                  @JsonProperty("environmentId") String environmentId,
                                  @JsonProperty("releaseFolderId") String releaseFolderId,
                                  @JsonProperty("description") String description,
                                  @JsonProperty("status") String status) {
        this.title = title;
        this.description = description;
        this.environmentId = environmentId;
        this.releaseFolderId = releaseFolderId;
        this.status = status;
    }

    /**
     * Only title is checked, with a ParameterException naming it when it is null. A body that
     * omits status, environmentId, releaseFolderId and description therefore still passes, as does
     * an empty title.
     */
    public void validate() {
        if (title == null) {
            throw new ParameterException("title");
        }
    }

    @ApiModelProperty(value = "Title", dataType = "String", required = true)
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @ApiModelProperty(value = "Release Folder ID", dataType = "String", required = false)
    @JsonProperty("releaseFolderId")
    public String getReleaseFolderId() {
        return releaseFolderId;
    }

    @ApiModelProperty(value = "Environment ID", dataType = "String", required = false)
    @JsonProperty("environmentId")
    public String getEnvironmentId() {
        return environmentId;
    }

    @ApiModelProperty(value = "Description", dataType = "String", required = false)
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @ApiModelProperty(value = "Status", dataType = "String", required = true)
    @JsonProperty("status")
    public String getStatus() {
        return status;
    }
}
