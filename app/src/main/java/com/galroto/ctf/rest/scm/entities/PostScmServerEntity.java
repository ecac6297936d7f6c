/*
 * Holds the JSON body for creating an SCM server: the adapter to use, a title and description, and
 * a map of adapter-specific settings. Jackson builds it through the annotated constructor.
 * validate requires all four values, checking them in declaration order and naming the first one
 * that is missing or empty.
 */
package com.galroto.ctf.rest.scm.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

@ApiModel(value = "PostServer", description = "Model to create SCM Server")
@EntityVersion(value = 1)
public class PostScmServerEntity extends Entity {

    /**
     * Selects the adapter that the parameter map is meant for. validate only checks that some
     * value is present.
     */
    private final String adapterName;

    private final String title;

    private final String description;

    /**
     * Read from the JSON property "adapterParameters", whereas PatchServerEntity reads its map
     * from "parameters".
     */
    private final Map<String, String> adapterParameters;

    @JsonCreator
    public PostScmServerEntity(@JsonProperty("adapterName") String adapterName,
            @JsonProperty("title") String title,
            @JsonProperty("description") String description,
            @JsonProperty("adapterParameters") Map<String, String> adapterParameters) {
        this.adapterName = adapterName;
        this.title = title;
        this.description = description;
        this.adapterParameters = adapterParameters;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("adapterName")
    public String getAdapterName() {
        return adapterName;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @ApiModelProperty(required = true, dataType = "Map[String,String]")
    @JsonProperty("adapterParameters")
    public Map<String, String> getAdapterParameters() {
        return adapterParameters;
    }

    @Override
    public void validate() {
        // A missing field and an empty string are treated alike for each required value. Only the
        // first failing name is reported.
        if (adapterName == null || adapterName.isEmpty()) {
            throw new ParameterException("adapterName");
        }
        if (title == null || title.isEmpty()) {
            throw new ParameterException("title");
        }
        if (description == null || description.isEmpty()) {
            throw new ParameterException("description");
        }
        // size() == 0 is the same test as isEmpty(), so {"adapterParameters": {}} is refused just
        // like an absent map.
        if (adapterParameters == null || adapterParameters.size() == 0) {
            throw new ParameterException("adapterParameters");
        }
    }
}
