/*
 * Holds new values for an SCM server's title, description and adapter parameter map, read from
 * JSON. Although it is a patch model, validate demands all three values, so a request cannot
 * change only one of them. No method here applies the values; callers read them through the
 * getters.
 */
package com.galroto.ctf.rest.scm.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

@ApiModel(value = "PatchServer", description = "Model to update SCM Server data")
@EntityVersion(value = 1)
public class PatchServerEntity extends Entity {

    private final String title;

    private final String description;

    /**
     * Bound to the JSON property "parameters", not "adapterParams". PostScmServerEntity uses
     * "adapterParameters" for the same kind of map.
     */
    private final Map<String, String> adapterParams;

    @JsonCreator
    public PatchServerEntity(@JsonProperty("title") String title,
            @JsonProperty("description") String description,
            @JsonProperty("parameters") Map<String, String> adapterParams) {
        this.title = title;
        this.description = description;
        this.adapterParams = adapterParams;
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
    @JsonProperty("parameters")
    public Map<String, String> getAdapterParams() {
        return adapterParams;
    }

    @Override
    public void validate() {
        // The explicit null test runs before StringUtil.isEmpty is called, so a missing title is
        // refused without relying on how that helper treats null.
        if (title == null || StringUtil.isEmpty(title)) {
            throw new ParameterException("title");
        }
        if (description == null || StringUtil.isEmpty(description)) {
            throw new ParameterException("description");
        }
        // An empty map is refused as well as a missing one. For example, {"parameters": {}} fails
        // here with "parameters".
        if (adapterParams == null || adapterParams.isEmpty()) {
            throw new ParameterException("parameters");
        }
    }

}
