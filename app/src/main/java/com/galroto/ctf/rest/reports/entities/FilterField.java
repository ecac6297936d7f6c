/*
 * Immutable pair of strings that Jackson reads and writes as a JSON object with "type" and "value"
 * keys. Both keys are marked required in the API model, but the constructor does not check for
 * nulls.
 */
package com.galroto.ctf.rest.reports.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "FilterField", description = "Filter field")
@EntityVersion(1)
@JsonSerialize
public class FilterField extends Entity {
    private final String type;
    private final String value;

    public FilterField(@JsonProperty("type") String type, @JsonProperty("value") String value) {
        this.type = type;
        this.value = value;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("type")
    public String getType() {
        return this.type;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("value")
    public String getValue() {
        return this.value;
    }
}
