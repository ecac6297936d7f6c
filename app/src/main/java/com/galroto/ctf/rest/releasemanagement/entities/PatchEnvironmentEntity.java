/*
 * Carries the JSON body of a request that updates an environment. Jackson builds an immutable
 * instance through the annotated constructor. The constructor stores the four properties without
 * checking them, so the caller must run validate before relying on the getters. The Swagger
 * annotations describe the same properties in the published API model. Under Jackson's default
 * settings, a body without displayOrder arrives as 0, because an int has no null state.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PatchEnvironment", description = "Model for update environment")
@EntityVersion(1)
public class PatchEnvironmentEntity extends Entity {
    private final String name;
    private final String description;
    private final String environmentTypeId;
    private final int displayOrder;

    /**
     * Accepts null for every string; missing required values are caught only by validate.
     */
    @JsonCreator
    public PatchEnvironmentEntity(
            @JsonProperty("name")
            String name,
            @JsonProperty("description")
            String description,
            @JsonProperty("environmentTypeId")
            String environmentTypeId,
            @JsonProperty("displayOrder")
            int displayOrder
    ) {
        this.name = name;
        this.description = description;
        this.environmentTypeId = environmentTypeId;
        this.displayOrder = displayOrder;
    }

    /**
     * Throws ParameterException with the name of the first missing required property. It checks
     * name before environmentTypeId, so a body lacking both reports only name. Description may
     * stay null, and displayOrder is not checked because a primitive can never be null.
     */
    public void validate() {
        if (name == null) {
            throw new ParameterException("name");
        }
        if (environmentTypeId == null) {
            throw new ParameterException("environmentTypeId");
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

    @ApiModelProperty(value = "Display order", dataType = "Integer", required = true)
    @JsonProperty("displayOrder")
    public int getDisplayOrder() {
        return displayOrder;
    }
}
