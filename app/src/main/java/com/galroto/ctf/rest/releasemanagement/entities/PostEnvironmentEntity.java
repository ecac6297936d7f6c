/*
 * Holds the JSON body for creating an environment within a project. Jackson builds it through the
 * annotated constructor, and validate checks it before a caller reads the getters. name,
 * environmentTypeId and projectId are mandatory, description is optional, and displayOrder is a
 * plain number.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PostEnvironment", description = "Model for create environment")
@EntityVersion(1)
public class PostEnvironmentEntity extends Entity {

    private final String name;
    private final String description;
    private final String environmentTypeId;
    private final int displayOrder;
    private final String projectId;

    /**
     * Absent string properties arrive as null. displayOrder is a primitive int, so under Jackson's
     * default settings an absent value becomes 0.
     */
    @JsonCreator()	
    public PostEnvironmentEntity(@JsonProperty("name") String name, @JsonProperty("description") String description,
        @JsonProperty("environmentTypeId") String environmentTypeId, @JsonProperty("displayOrder") int displayOrder,
        @JsonProperty("projectId") String projectId) {
        this.name = name;
        this.description = description;
        this.environmentTypeId = environmentTypeId;
        this.displayOrder = displayOrder;
        this.projectId = projectId;
    }

    /**
     * Checks run in the order name, environmentTypeId, projectId and stop at the first null, which
     * is the one named in the ParameterException. displayOrder is not checked, so 0 or a negative
     * value is kept as given.
     */
    public void validate() {
        if(this.name == null) {
            throw new ParameterException("name");
        }
        if(this.environmentTypeId == null) {
            throw new ParameterException("environmentTypeId");
        }
        if(this.projectId == null) {
            throw new ParameterException("projectId");
        }
    }

    @ApiModelProperty(value = "Environment name", dataType = "String", required = true)
    @JsonProperty("name")
    public String getName() {
        return name;
    }
    @ApiModelProperty(value = "Environment description", dataType = "String")
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }
    @ApiModelProperty(value = "EnvironmentType id", dataType = "String", required = true)
    @JsonProperty("environmentTypeId")
    public String getEnvironmentTypeId() {
        return environmentTypeId;
    }
    /**
     * Documented as required, yet an omitted value reads back as 0, the same as an explicit 0.
     */
    @ApiModelProperty(value = "Display order", dataType = "Integer", required = true)
    @JsonProperty("displayOrder")
    public int getDisplayOrder() {
        return displayOrder;
    }
    @ApiModelProperty(value = "Project Id", dataType = "String", required = true)
    @JsonProperty("projectId")
    public String getProjectId() {
        return projectId;
    }
}
