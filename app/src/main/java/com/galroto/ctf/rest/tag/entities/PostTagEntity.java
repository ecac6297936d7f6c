/*
 * Request body for creating a tag, filled by Jackson through the constructor; validate must be
 * called before use to reject a missing name, while description is optional and may stay null.
 */
package com.galroto.ctf.rest.tag.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Model for creating tags", value = "PostTag")
@EntityVersion(1)
@SuppressWarnings({"checkstyle:MissingJavadocMethod",
                   "common-java:DuplicatedBlocks",
                   "checkstyle:MagicNumber"})
public class PostTagEntity {

    private String name;
    // Not checked by validate, so it may be null or empty when the tag is created.
    private String description;

    @JsonCreator
    public PostTagEntity(
            @JsonProperty("name") String name,
            @JsonProperty("description") String description) {
        this.name = name;
        this.description = description;
    }

    public void validate() {

        // Both null and empty names fail here, per StringUtil.isEmpty, and the offending value
        // goes into the InvalidInputException.
        if (StringUtil.isEmpty(name)) {
            throw new InvalidInputException(name, "Tag name cannot be empty");
        }
    }

    @ApiModelProperty(
            value="Name",
            dataType = "String",
            required = true)
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @ApiModelProperty(
            value="Description",
            dataType = "String")
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

}
