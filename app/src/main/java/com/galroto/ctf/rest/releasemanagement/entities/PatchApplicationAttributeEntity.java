/*
 * Request body for a PATCH of an application attribute, given as a name and value pair that
 * Jackson binds from the name and value properties. validate requires the name, while the value
 * may stay null.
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
 * A model for ApplicationAttribute as PATCH.
 */
@ApiModel(value = "PatchApplicationAttribute", description = "Model for updating ApplicationAttribute")
@EntityVersion(1)
public class PatchApplicationAttributeEntity extends Entity {
    private final String name;
    private final String value;

    @JsonCreator
    public PatchApplicationAttributeEntity(@JsonProperty("name") String name, @JsonProperty("value") String value) {
        this.name = name;
        this.value = value;
    }

    @ApiModelProperty(value = "ApplicationAttribute name", required = true)
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @ApiModelProperty(value = "ApplicationAttribute value", required = false)
    @JsonProperty("value")
    public String getValue() {
        return value;
    }

    /**
     * Throws ParameterException with "name" when the name is null. An empty name passes, and so
     * does a body that has a name but no value.
     */
    public void validate() {
        if (this.name == null) {
            throw new ParameterException("name");
        }
    }
}
