/*
 * Request body for a PATCH that carries a single attribute value. Jackson reads it from the
 * attrValue property through the @JsonCreator constructor, and the getter exposes it under the
 * same name. There is no validate method, so a body without attrValue simply leaves the value
 * null, which matches its documentation as not required.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * A Model for updating Application Package Attribute as PATCH.
 */
@ApiModel(value = "PatchApplicationPackageAttribute", description = "Model to update an attribute to the package")
@EntityVersion(1)
public class PatchApplPackageAttributeEntity extends Entity {
    private final String attrValue;

    @JsonCreator
    public PatchApplPackageAttributeEntity(@JsonProperty("attrValue") String attrValue) {
        this.attrValue = attrValue;
    }

    @ApiModelProperty(value = "Attribute type Value", dataType = "String", required = false)
    @JsonProperty("attrValue")
    public String getAttrValue() {
        return attrValue;
    }
}
