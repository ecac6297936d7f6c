/*
 * Request body for a PATCH of an application status, holding a title and a description that
 * Jackson binds through the constructor. validate requires the title and allows the description to
 * be null.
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
 * A Model for updating ApplicationStatus details as PATCH.
 */
@ApiModel(value = "PatchApplicationStatus", description = "Model for Updating Application status")
@EntityVersion(1)
public class PatchApplicationStatusEntity extends Entity {
    private final String title;
    private final String description;

    @JsonCreator
    public PatchApplicationStatusEntity(@JsonProperty("title") String title,
                                        @JsonProperty("description") String description) {
        this.title = title;
        this.description = description;
    }

    /**
     * Throws ParameterException naming title when it is null. An empty title passes, and so does a
     * body without any description.
     */
    public void validate() {
        if (title == null) {
            throw new ParameterException("title");
        }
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
}
