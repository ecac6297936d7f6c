/*
 * Carries the body of a server PATCH request: the title, the description and the adapter parameter
 * map, which is read from the JSON key "parameters". The controller calls validate before it uses
 * any of these values.
 */
package com.galroto.ctf.rest.integration.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

@EntityVersion(1)
public class PatchServerEntity extends Entity {

    private final String title;
    private final String description;
    /**
     * Maps parameter names to new values, and the controller checks each one against the server's
     * declared types.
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

    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @JsonProperty("parameters")
    public Map<String, String> getAdapterParams() {
        return adapterParams;
    }

    /**
     * Checks the title, then the description, then the parameters, and throws a ParameterException
     * naming the first field that is null or empty. An empty parameter map counts as missing.
     */
    public void validate() {
        if (title == null || StringUtil.isEmpty(title)) {
            throw new ParameterException("title");
        }
        if (description == null || StringUtil.isEmpty(description)) {
            throw new ParameterException("description");
        }
        if (adapterParams == null || adapterParams.isEmpty()) {
            throw new ParameterException("parameters");
        }
    }
}
