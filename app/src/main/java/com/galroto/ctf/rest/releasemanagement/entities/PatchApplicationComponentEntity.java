/*
 * Request body for a PATCH of an application component, with a name, a source and a description
 * that Jackson binds through the @JsonCreator constructor. The getters write the same three JSON
 * names back out. validate enforces only the presence of the name.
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
 * A Model for updating ApplicationComponent details as PATCH.
 */
@ApiModel(value = "PatchApplicationComponent", description = "Model for updating ApplicationComponent details")
@EntityVersion(1)
public class PatchApplicationComponentEntity extends Entity {
    private final String name;
    private final String source;
    private final String description;

    /**
     * Absent properties arrive as null and the strings are stored unchanged, so any check beyond
     * the null test on name is left to whoever reads this entity.
     */
    @JsonCreator
    public PatchApplicationComponentEntity(@JsonProperty("name") String name,
                                           @JsonProperty("source") String source,
                                           @JsonProperty("description") String description) {
        this.name = name;
        this.source = source;
        this.description = description;
    }

    /**
     * Throws ParameterException naming name when it is null. Source and description may both be
     * null, so a body of just {"name":"x"} passes.
     */
    public void validate() {
        if (name == null) {
            throw new ParameterException("name");
        }
    }

    @ApiModelProperty(value = "ApplicationComponent name", required = true)
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @ApiModelProperty(value = "ApplicationComponent source", required = false)
    @JsonProperty("source")
    public String getSource() {
        return source;
    }

    @ApiModelProperty(value = "ApplicationComponent description", required = false)
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }
}
