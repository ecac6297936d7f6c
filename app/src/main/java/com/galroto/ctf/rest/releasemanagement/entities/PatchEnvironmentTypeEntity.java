/*
 * Holds the JSON body of a request that updates an environment type. Jackson builds it through the
 * constructor, which stores the values without checks. A later call to validate then demands
 * typeName, typeClass and iconField. displayOrder is the only property the API model marks
 * optional; when it is absent it reads as 0 under Jackson's default settings.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PatchEnvironmentType", description = "Model to update a environment type")
@EntityVersion(1)
public class PatchEnvironmentTypeEntity extends Entity {
    private final String typeName;
    private final String typeClass;
    private final String iconField;
    private final int    displayOrder;

	/**
	 * Stores all four values as received, null strings included, so validate must run before the
	 * strings are used.
	 */
	@JsonCreator
    public PatchEnvironmentTypeEntity(@JsonProperty("typeName")
    String typeName, 
    @JsonProperty("typeClass")
    String typeClass, 
    @JsonProperty("iconField")
    String iconField, 
    @JsonProperty("displayOrder")
    int  displayOrder) {
        this.typeName = typeName;
        this.typeClass = typeClass;
        this.iconField = iconField;
        this.displayOrder = displayOrder;
    }

    /**
     * Tests the three strings in the order typeName, typeClass, iconField and throws
     * ParameterException naming the first null one. An empty string passes, since only null is
     * rejected.
     */
    public void validate() {
        if (this.typeName == null) {
            throw new ParameterException("typeName");
        }
        if (this.typeClass == null) {
            throw new ParameterException("typeClass");
        }
        if (this.iconField == null) {
            throw new ParameterException("iconField");
        }
    }

    @ApiModelProperty(value = "Environment type name", dataType = "String", required = true)
    @JsonProperty("typeName")
    public String getTypeName() {
        return this.typeName;
    }

    @ApiModelProperty(value = "Type Class", dataType = "String", required = true)
    @JsonProperty("typeClass")
    public String getTypeClass() {
        return this.typeClass;
    }

    @ApiModelProperty(value = "Icon Field", dataType = "String", required = true)
    @JsonProperty("iconField")
    public String getIconField() {
        return this.iconField;
    }

    @ApiModelProperty(value = "Display Order", dataType = "Integer", required = false)
    @JsonProperty("displayOrder")
    public int getDisplayOrder() {
        return this.displayOrder;
    }
}
