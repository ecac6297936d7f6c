/*
 * Holds one required field's parent field id, child ids, name and value as a REST response model,
 * and hands its hypermedia links up to AbstractEntity. Jackson builds it through the annotated
 * constructor, and the annotated getters write it back under the same property names. The static
 * factory builds an instance without links and passes it through closeAsVersion, which returns a
 * new instance with the same data.
 */
package com.galroto.ctf.rest.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * Immutable response model. childrenIds is stored as given, without copying.
 */
@ApiModel(value = "RequiredFields", description = "Model for Required Fields")
@EntityVersion(1)
public class GetRequiredFieldEntity extends AbstractEntity {

    private final String parentFieldId;
    private final List<String> childrenIds;
    private final String name;
    private final String value;

    /**
     * Null arguments are accepted, since none of the values is checked here.
     */
    @JsonCreator
    public GetRequiredFieldEntity(@JsonProperty("parentFieldId") String parentFieldId,
                                  @JsonProperty("childrenIds") List<String> childrenIds,
                                  @JsonProperty("name") String name,
                                  @JsonProperty("value") String value,
                                  @JsonProperty("_links") LinkMap links) {

        // Links are kept by AbstractEntity; both closeAsVersion and the factory pass null.
        super(links);
        this.parentFieldId = parentFieldId;
        this.childrenIds = childrenIds;
        this.name = name;
        this.value = value;
    }

    @ApiModelProperty(value = "ParentFieldId")
    @JsonProperty("parentFieldId")
    public String getParentFieldId() {
        return this.parentFieldId;
    }

    @ApiModelProperty(value = "ChildrenIds")
    @JsonProperty("childrenIds")
    public List<String> getChildrenIds() {
        return this.childrenIds;
    }

    @ApiModelProperty(value = "Name")
    @JsonProperty("name")
    public String getName() {
        return this.name;
    }

    @ApiModelProperty(value = "Value")
    @JsonProperty("value")
    public String getValue() {
        return this.value;
    }

    /**
     * Package-private. Rebuilds the entity without links for version 1. Any other version throws
     * IllegalArgumentException.
     */
    public GetRequiredFieldEntity closeAsVersion(int version) {
        if (version == 1) {
            // Only the four data fields are carried over, so the result has null links whatever
            // this instance held.
            return new GetRequiredFieldEntity(this.getParentFieldId(), this.getChildrenIds(),
                    this.getName(), this.getValue(),  null);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * The version is checked only after construction, so any version other than 1 throws even for
     * valid data.
     */
    public static GetRequiredFieldEntity fromFieldNamedValueExtenstion(String parentId, List<String> childrenIds,
                                                    String name, String value, int version) {
        // With version 1, two objects are built: this one and the copy that closeAsVersion
        // returns.
        GetRequiredFieldEntity entity =  new GetRequiredFieldEntity(parentId, childrenIds, name, value, null);
        return entity.closeAsVersion(version);
    }
}
