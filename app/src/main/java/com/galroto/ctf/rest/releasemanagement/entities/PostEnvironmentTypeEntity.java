/*
 * Describes the JSON body for creating an environment type in a project. Jackson fills the fields
 * through the annotated constructor, validate rejects a body lacking any of the four strings, and
 * the getters report the values under the same property names. displayOrder is the only value
 * documented as optional for Swagger.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PostEnvironmentType", description = "Model to create a environment type")
@EntityVersion(1)
public class PostEnvironmentTypeEntity extends Entity {

    private final String typeName;
    private final String typeClass;
    private final String iconField;
    private final int displayOrder;
    private final String projectId;

    /**
     * Strings missing from the JSON come in as null and are caught later by validate. A missing
     * displayOrder becomes 0 under Jackson's default handling of primitives.
     */
    @JsonCreator
    public PostEnvironmentTypeEntity(@JsonProperty("typeName") String typeName, @JsonProperty("typeClass") String typeClass, @JsonProperty("iconField") String iconField, @JsonProperty("displayOrder") int displayOrder, @JsonProperty("projectId") String projectId) {
        this.typeName = typeName;
        this.typeClass = typeClass;
        this.iconField = iconField;
        this.displayOrder = displayOrder;
        this.projectId = projectId;

    }

    /**
     * Fails on the first null in the order typeName, typeClass, iconField, projectId, and names
     * that property. For example, a body holding only typeName and projectId is rejected for
     * typeClass.
     */
    public void validate() {
        if(this.typeName == null) {
            throw new ParameterException("typeName");
        }
        if(this.typeClass == null) {
            throw new ParameterException("typeClass");
        }
        if(this.iconField == null) {
            throw new ParameterException("iconField");
        }
        if(this.projectId == null) {
            throw new ParameterException("projectId");
        }
    }
    @ApiModelProperty(value = "Environment type name", dataType = "String", required = true)
    @JsonProperty("typeName")
    public String getTypeName() {
        return typeName;
    }

    @ApiModelProperty(value = "Environment type class", dataType = "String", required = true)
    @JsonProperty("typeClass")
    public String getTypeClass() {
        return typeClass;
    }

    @ApiModelProperty(value = "Environment icon", dataType = "String", required = true)
    @JsonProperty("iconField")
    public String getIconField() {
        return iconField;
    }

    /**
     * Not checked by validate, so a request without it keeps 0.
     */
    @ApiModelProperty(value = "Display Order", dataType = "Integer", required = false)
    @JsonProperty("displayOrder")
    public int getDisplayOrder() {
        return displayOrder;
    }

    @ApiModelProperty(value = "Project ID", dataType = "String", required = true)
    @JsonProperty("projectId")
    public String getProjectId() {
        return projectId;
    }


}
