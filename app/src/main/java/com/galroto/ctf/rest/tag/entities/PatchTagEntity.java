/*
 * Request body for a partial update of a tag's name and description. validate rejects a missing
 * name. updateChanges compares the request with the stored tag and fills each field the request
 * leaves unset from that tag, so afterwards both fields hold the tag's intended final values. Its
 * return value tells whether anything actually differs.
 */
package com.galroto.ctf.rest.tag.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.server.tag.domain.Tag;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PatchTag", description = "Model to update the tag data")
@EntityVersion(1)
@SuppressWarnings({"checkstyle:MissingJavadocMethod",
                   "common-java:DuplicatedBlocks",
                   "checkstyle:MagicNumber"})
public class PatchTagEntity {

    private String name;
    private String description;

    @JsonCreator
    public PatchTagEntity(
            @JsonProperty("name") String name,
            @JsonProperty("description") String description) {
        this.name = name;
        this.description = description;
    }

    // StringUtil.isEmpty decides emptiness, and the rejected value (null or empty) is passed on in
    // the exception.
    public void validate() {
        if (StringUtil.isEmpty(name)) {
            throw new InvalidInputException(name, "Tag name cannot be empty");
        }
    }

    @ApiModelProperty(value="Name",
            dataType = "String",
            required = true)
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @ApiModelProperty(value="Description",
            dataType = "String")
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    // An empty name counts as absent, but only a null description does, so an empty description is
    // a real change. With a stored name "a" and description "x", a patch of name null and
    // description "" sets the name to "a" and returns true, because "" differs from "x".
    public boolean updateChanges(Tag tag) {
        boolean updated = false;
        if (!StringUtil.isEmpty(this.name) && !this.name.equals(tag.getName())) {
            updated = true;
        } else {
            this.setName(tag.getName());
        }

        if (description != null && !description.equals(tag.getDescription())) {
            updated = true;
        } else {
            this.setDescription(tag.getDescription());
        }
        return updated;
    }
}
