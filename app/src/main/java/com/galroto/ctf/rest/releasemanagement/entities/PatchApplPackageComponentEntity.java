/*
 * Request body for a PATCH of a package component, holding one packageData string that Jackson
 * fills through the constructor. Construction accepts null; validate is the step that rejects it
 * with a ParameterException.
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
 * A Model for updating Application Package Component as PATCH.
 */
@ApiModel(value = "PatchApplicationPackageComponent", description = "Model to update a component in a package")
@EntityVersion(1)
public class PatchApplPackageComponentEntity extends Entity {
    private final String packageData;

    @JsonCreator
    public PatchApplPackageComponentEntity(@JsonProperty("packageData") String packageData) {
        this.packageData = packageData;
    }

    /**
     * Throws ParameterException naming packageData only when it is null; an empty string passes.
     */
    public void validate() {
        if (packageData == null) {
            throw new ParameterException("packageData");
        }
    }

    @ApiModelProperty(value = "Package Data", dataType = "String")
    @JsonProperty("packageData")
    public String getPackageData() {
        return packageData;
    }
}
