/*
 * Describes one flex field by name, type and a set of string values. Name and type are fixed at
 * construction, while the values can be replaced later through the setter.
 */
package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

@ApiModel(value = "FlexField", description = "Model for flexfields")
@EntityVersion(1)
public class FlexFieldEntity extends Entity {
    private final String name;
    private Set<String> values;
    private final String type;

    @JsonCreator
    public FlexFieldEntity(@JsonProperty("name") String name, @JsonProperty("values") Set<String> values,
            @JsonProperty("type") String type) {
        this.name = name;
        this.values = values;
        this.type = type;
    }

    @ApiModelProperty(value = "Name", required = true)
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @ApiModelProperty(value = "Values")
    @JsonProperty("values")
    public Set<String> getValues() {
        return values;
    }

    /**
     * Replaces the reference rather than copying it, so the caller's set is shared with this
     * entity. A null argument is stored as is.
     */
    public void setValues(Set<String> values) {
        this.values = values;
    }

    /**
     * allowableValues only lists the expected types in the API description. The constructor stores
     * any string, including null.
     */
    @ApiModelProperty(value = "Type", allowableValues = "String, DATE, USER", required = true)
    @JsonProperty("type")
    public String getType() {
        return type;
    }
}
