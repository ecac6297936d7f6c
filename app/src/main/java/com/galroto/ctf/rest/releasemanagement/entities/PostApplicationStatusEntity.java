/*
 * Carries the JSON body for creating an application status. Jackson builds it through the
 * annotated constructor, callers run validate before using the values, and the getters expose the
 * same property names for serialization and the Swagger model. Only title and projectId are
 * checked; description may stay null.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PostApplicationStatus", description = "Model for creating Application status")
@EntityVersion(1)
public class PostApplicationStatusEntity extends Entity {

    private final String title;
    private final String description;
    private final String projectId;

    /**
     * Jackson passes each named JSON property here, and a property absent from the body arrives as
     * null.
     */
    @JsonCreator()	
    public PostApplicationStatusEntity(@JsonProperty("title") String title, @JsonProperty("description") String description,
        @JsonProperty("projectId") String projectId) {
        this.title = title;
        this.description = description;
        this.projectId = projectId;
    }

    /**
     * Checks title before projectId, so a body missing both reports only title. Empty strings
     * pass, since only null is rejected.
     */
    public void validate() {
        if(this.title == null) {
            throw new ParameterException("title");
        }
        if(this.projectId == null) {
            throw new ParameterException("projectId");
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

    @ApiModelProperty(value = "Project id", required = true, dataType = "String")
    @JsonProperty("projectId")
    public String getProjectId() {
        return projectId;
    }
}
