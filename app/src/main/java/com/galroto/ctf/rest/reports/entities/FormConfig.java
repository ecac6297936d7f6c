/*
 * Immutable JSON wrapper that holds a list of ReportField entries under the "fields" key, declared
 * as entity version 1.
 */
package com.galroto.ctf.rest.reports.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "FormConfig", description = "Form configuration")
@EntityVersion(1)
@JsonSerialize
public class FormConfig extends Entity {
    private final List<ReportField> fields;

    @JsonCreator
    public FormConfig(@JsonProperty("fields") List<ReportField> fields) {
        // Stores the given list reference as is, so a null stays null and the getter returns the
        // same list to every caller.
        this.fields = fields;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("fields")
    public List<ReportField> getFields() {
        return this.fields;
    }
}
