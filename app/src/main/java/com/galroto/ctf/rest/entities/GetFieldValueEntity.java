/*
 * Response model describing a field value with its display order and dependent values, serialized
 * under fixed JSON names and documented for Swagger. fromFieldValueDO copies the values out of a
 * FieldValueDO, using the guid of its id, into an entity and then passes it through
 * closeAsVersion. closeAsVersion rebuilds the entity for the requested version. Only version 1 is
 * accepted, and anything else raises IllegalArgumentException. The rebuilt copy always has null
 * links.
 */
package com.galroto.ctf.rest.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.field.FieldValueDO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "GetFieldValue", description = "Model to describe field value details")
@EntityVersion(1)
public class GetFieldValueEntity extends AbstractEntity {

    private final String id;
    private final String value;
    private final String valueClass;
    /**
     * These are primitive types, so a JSON body missing isDefault or displayOrder deserializes to
     * false or 0.
     */
    private final boolean isDefault;
    private final int displayOrder;
    /**
     * The caller's list reference is stored as given, so later changes to that list show through
     * the getter.
     */
    private final List<String> dependentValues;

    @JsonCreator
    public GetFieldValueEntity(@JsonProperty("id") String id,
                               @JsonProperty("value") String value,
                               @JsonProperty("valueClass") String valueClass,
                               @JsonProperty("isDefault") boolean isDefault,
                               @JsonProperty("displayOrder") int displayOrder,
                               @JsonProperty("dependentValues") List<String> dependentValues,
                               @JsonProperty("_links") LinkMap links) {
        // Links are handed to AbstractEntity; both internal construction paths pass null here.
        super(links);
        this.id = id;
        this.value = value;
        this.valueClass = valueClass;
        this.isDefault = isDefault;
        this.displayOrder = displayOrder;
        this.dependentValues = dependentValues;
    }

    @ApiModelProperty(value = "Id")
    @JsonProperty("id")
    public String getId() {
        return this.id;
    }

    @ApiModelProperty(value = "Value")
    @JsonProperty("value")
    public String getValue() {
        return this.value;
    }

    @ApiModelProperty(value = "Value Class")
    @JsonProperty("valueClass")
    public String getValueClass() {
        return this.valueClass;
    }

    @ApiModelProperty(value = "Is Default")
    @JsonProperty("isDefault")
    public boolean getIsDefault() {
        return this.isDefault;
    }

    @ApiModelProperty(value = "Display Order")
    @JsonProperty("displayOrder")
    public int getDisplayOrder() {
        return this.displayOrder;
    }

    @ApiModelProperty(value = "Dependent Values")
    @JsonProperty("dependentValues")
    public List<String> getDependentValues() {
        return this.dependentValues;
    }

    /**
     * Builds a new instance rather than returning this, always with null links, so any links on
     * the original are dropped. For example, version 1 yields a copy with the same six values, and
     * version 2 throws.
     */
    public GetFieldValueEntity closeAsVersion(int version) {
        if (version == 1) {
            return new GetFieldValueEntity(this.getId(), this.getValue(), this.getValueClass(),
                    this.getIsDefault(), this.getDisplayOrder(), this.getDependentValues(), null);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * dependentValues comes from the caller, not from FieldValueDO. The intermediate entity exists
     * only to feed closeAsVersion.
     */
    public static GetFieldValueEntity fromFieldValueDO(FieldValueDO fieldValue, List<String> dependentValues, int version) {
        // getId().getGuid() requires fieldValue and its id to be non-null.
        GetFieldValueEntity entity = new GetFieldValueEntity(fieldValue.getId().getGuid(),
                fieldValue.getValue(), fieldValue.getValueClass(), fieldValue.getIsDefault(), fieldValue.getDisplayOrder(), dependentValues, null);
        return entity.closeAsVersion(version);
    }

}
