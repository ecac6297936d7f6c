/*
 * Request model for a field value. Jackson builds it from the JSON properties id, value,
 * valueClass, isDefault and isDeleted, and Swagger documents it. Only the constructor sets the
 * fields, except isDefault, which setDefault can overwrite after parsing.
 */
package com.galroto.ctf.rest.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "FieldValue", description = "Model to create a new field value")
@EntityVersion(1)
public class FieldValueEntity extends Entity {
    @ApiModelProperty(value = "Id of the fieldValue")
    private String id;

    @ApiModelProperty(value = "Value of the fieldValue")
    private String value;

    @ApiModelProperty(value = "Value Type")
    private String valueClass;

    /**
     * The Boolean wrapper type lets a missing JSON property stay null, distinct from false.
     */
    @ApiModelProperty(value = "Marking to fieldvalue as default")
    private Boolean isDefault;

    @ApiModelProperty(value = "Marking the field value is deleted")
    private Boolean isDeleted;

    /**
     * Any property absent from the JSON arrives here as null.
     */
    @JsonCreator
    public FieldValueEntity(@JsonProperty("id") String id,
                            @JsonProperty("value") String value,
                            @JsonProperty("valueClass") String valueClass,
                            @JsonProperty("isDefault") Boolean isDefault,
                            @JsonProperty("isDeleted") Boolean isDeleted) {
        this.id = id;
        this.value = value;
        this.valueClass = valueClass;
        this.isDefault = isDefault;
        this.isDeleted = isDeleted;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public String getValueClass() {
        return valueClass;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    public Boolean getIsDeleted() {
        return isDeleted;
    }

    /**
     * Takes a primitive, so after this call isDefault is non-null.
     */
    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

}
