/*
 * Wraps a list of identity provider key/value settings sent in one update request. validate
 * rejects a missing or empty list. getMapFromConfig flattens the entries into a map keyed by
 * setting name for callers that apply them.
 */
package com.galroto.ctf.rest.oauth.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ApiModel(value = "Put Idp Config Collection", description = "Model to update Idp configs as a collection")
@EntityVersion(1)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PutIdpConfigsEntity extends Entity {

    private final List<PutIdpConfigEntity> configs;

    @JsonCreator
    public PutIdpConfigsEntity(
            @JsonProperty("configs") final List<PutIdpConfigEntity> configs) {
        this.configs = configs;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("configs")
    public List<PutIdpConfigEntity> getConfigs() {
        return configs;
    }

    /**
     * Only the list itself is checked, so entries with null keys or values pass.
     */
    public void validate() {
        if (this.configs == null || this.configs.isEmpty()) {
            throw new ParameterException("configs");
        }
    }

    /**
     * For-each on a null list throws NullPointerException, so call validate first. Later entries
     * overwrite earlier ones with the same key: [{a,1},{a,2}] gives {a=2}. HashMap accepts one
     * null key, so entries without a key collapse into a single entry.
     */
    public static Map<String, String> getMapFromConfig(List<PutIdpConfigEntity> entities) {
        Map<String, String> configMap = new HashMap<>();
        for (PutIdpConfigEntity entity : entities) {
            configMap.put(entity.getKey(), entity.getValue());
        }
        return configMap;
    }
}
