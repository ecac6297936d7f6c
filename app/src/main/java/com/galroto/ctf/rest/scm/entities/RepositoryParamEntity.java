/*
 * Carries one repository parameter as a key/value pair, in JSON as "key" and "value".
 * toRepositoryParamDO and fromRepositoryParamDO copy the pair to and from the service layer's
 * RepositoryParamDO, field for field. A pair therefore comes back unchanged after a round trip
 * through both.
 */
package com.galroto.ctf.rest.scm.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.scm.RepositoryParamDO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "RepositoryParam", description = "Repository parameter")
@EntityVersion(value = 1)
public class RepositoryParamEntity extends Entity {

    /**
     * Stored under paramKey and paramValue but exposed to JSON as "key" and "value" by the
     * constructor and getters.
     */
    private final String paramKey;

    private final String paramValue;

    @JsonCreator
    public RepositoryParamEntity(@JsonProperty("key") String key,
            @JsonProperty("value") String value) {
        paramKey = key;
        paramValue = value;
    }

    /**
     * Marked required in the API model, but this class defines no check of its own. A null key or
     * value is copied through unchanged.
     */
    @ApiModelProperty(required = true)
    @JsonProperty("key")
    public String getKey() {
        return paramKey;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("value")
    public String getValue() {
        return paramValue;
    }

    @JsonIgnore
    public RepositoryParamDO toRepositoryParamDO() {
        // Builds a new RepositoryParamDO on each call, so changing the result never changes this
        // entity.
        RepositoryParamDO result = new RepositoryParamDO();
        result.setParamKey(getKey());
        result.setParamValue(getValue());
        return result;
    }

    public static RepositoryParamEntity fromRepositoryParamDO(RepositoryParamDO repoParamDo) {
        // repoParamDo is dereferenced straight away, so it must not be null.
        return new RepositoryParamEntity(repoParamDo.getParamKey(), repoParamDo.getParamValue());
    }
}
