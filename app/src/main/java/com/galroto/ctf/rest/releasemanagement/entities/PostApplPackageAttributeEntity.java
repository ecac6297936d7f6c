/*
 * Carries the JSON body of a request that adds an attribute to a package. It holds an attribute
 * type id, an optional value and the id of the target package. Jackson fills it through the
 * constructor without checks. validate then rejects a body lacking attrTypeId or packageId, while
 * attrValue may stay null.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PostApplicationPackageAttribute", description = "Model to add an attribute to the package")
@EntityVersion(1)
public class PostApplPackageAttributeEntity extends Entity {
    private final String attrTypeId;
    private final String attrValue;
    private final String packageId;

    @JsonCreator
    public PostApplPackageAttributeEntity(@JsonProperty("attrTypeId")
    String attrTypeId, @JsonProperty("attrValue")
    String attrValue, @JsonProperty("packageId")
    String packageId) {
        this.attrTypeId = attrTypeId;
        this.attrValue = attrValue;
        this.packageId = packageId;
    }

    @ApiModelProperty(value = "Attribute type ID", dataType = "String", required = true)
    @JsonProperty("attrTypeId")
    public String getAttrTypeId() {
        return this.attrTypeId;
    }

    @ApiModelProperty(value = "Attribute Value", dataType = "String", required = false)
    @JsonProperty("attrValue")
    public String getAttrValue() {
        return this.attrValue;
    }

    @ApiModelProperty(value = "Package ID", dataType = "String", required = true)
    @JsonProperty("packageId")
    public String getPackageId() {
        return this.packageId;
    }

    /**
     * Checks attrTypeId before packageId and throws ParameterException naming the first null one.
     * An empty string passes, because only null is rejected.
     */
    public void validate() {
        if (this.attrTypeId == null)
            throw new ParameterException("attrTypeId");

        if (this.packageId == null)
            throw new ParameterException("packageId");
    }
}
