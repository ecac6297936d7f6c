/*
 * Outgoing form of one field value: an id, a title, an optional image URL and description, and
 * hypermedia links handed to the parent class. fromFieldValue maps a FieldValue's id and value
 * into id and title. It then reduces the result through closeAsVersion, which keeps only what
 * version 1 exposes. Null properties are left out of the JSON because of the NON_NULL inclusion
 * rule.
 */
package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.field.model.FieldValue;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "FieldValueEntity", description = "Model to represent Field Values")
@EntityVersion(1)
@JsonSerialize
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FieldValueEntity extends AbstractEntity {
    private final String id;
    private final String title;
    private final String imageUrl;
    private final String description;

    @JsonCreator
    public FieldValueEntity(@JsonProperty("id") String id, @JsonProperty("surrogateId") int surrogateId,
            @JsonProperty("title") String title,
            @JsonProperty("imageUrl") String imageUrl,
            @JsonProperty("description") String description,
            LinkMap links) {
        super(links);
        this.id = id;
        this.title = title;
        this.imageUrl = imageUrl;
        this.description = description;
    }

    /**
     * The raw id is hidden from both JSON and the API model. getJsonSafeId publishes the same
     * value under the name id instead.
     */
    @ApiModelProperty(hidden = true)
    @JsonIgnore
    public String getId() {
        return id;
    }

    @ApiModelProperty(value = "TeamForge id", name = "id", required = true)
    @JsonProperty("id")
    public String getJsonSafeId() {
        // A null id returns null, which NON_NULL then leaves out of the output.
        if (id == null) {
            return null;
        }
        return id.toString();
    }

    @ApiModelProperty(required = true)
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @ApiModelProperty
    @JsonProperty("imageUrl")
    public String getImageUrl() {
        return imageUrl;
    }

    @ApiModelProperty
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    /**
     * Builds a new entity for the requested version. Version 1 keeps id, title and description but
     * passes null for imageUrl and links. Any other version, including 0, throws
     * IllegalArgumentException with no message. Example: closeAsVersion(1) on an entity with an
     * image URL returns one whose getImageUrl() is null.
     */
    public FieldValueEntity closeAsVersion(int version) {
        switch (version) {
        case 1:
            return new FieldValueEntity(id, 0, getTitle(), null, getDescription(), null);
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * The FieldValue's value becomes the title, and image URL and description start as null. After
     * closeAsVersion(1), only id and title can appear in the JSON. fieldValue must not be null,
     * because its getters are called directly.
     */
    public static FieldValueEntity fromFieldValue(FieldValue fieldValue, int entityVersion) {
        FieldValueEntity entity = new FieldValueEntity(fieldValue.getId(), 0, fieldValue.getValue(), null, null, null);
        return entity.closeAsVersion(entityVersion);
    }
}
