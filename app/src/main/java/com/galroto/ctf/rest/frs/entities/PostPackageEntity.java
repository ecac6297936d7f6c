/*
 * Request body for creating a package. Jackson builds it through the annotated constructor from
 * the JSON fields title, description and published, and the Swagger annotations document the same
 * fields. validate() checks only the title, so description and published may stay null, and null
 * fields are left out when the object is serialized.
 */
package com.galroto.ctf.rest.frs.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PostPackage", description = "Model to create a package")
@EntityVersion(1)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PostPackageEntity extends Entity {

    private final String title;
    private final String description;
    /**
     * A boxed Boolean, so an absent "published" stays null rather than false and is then omitted
     * from serialized output.
     */
    private final Boolean published;

    public PostPackageEntity(@JsonProperty("title") String title,
                             @JsonProperty("description") String description,
                             @JsonProperty("published") Boolean published) {
        this.title = title;
        this.description = description;
        this.published = published;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("published")
    public Boolean isPublished() {
        return published;
    }

    @Override
    public void validate() {
        // A null or empty title throws ParameterException("title"); a title of only spaces passes,
        // because isEmpty checks only the length.
        if (this.title == null || this.title.isEmpty()) {
            throw new ParameterException("title");
        }
    }

}
