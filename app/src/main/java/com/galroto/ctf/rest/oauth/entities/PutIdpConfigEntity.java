/*
 * Holds a single key/value setting for an identity provider, used as an element of the configs
 * list in PutIdpConfigsEntity. It is typed as "config" for Jackson and does no validation, so
 * either part may be null.
 */
package com.galroto.ctf.rest.oauth.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "Put Idp Config", description = "Model to update the configuration for corresponding Idp")
@JsonTypeName(value = "config")
@EntityVersion(1)
public class PutIdpConfigEntity extends Entity {

    private final String key;

    private final String value;

    public PutIdpConfigEntity(
            @JsonProperty("key") final String key,
            @JsonProperty("value") final String value) {
        this.key = key;
        this.value = value;
    }

    @JsonProperty("key")
    @ApiModelProperty
    public String getKey() {
        return key;
    }

    @JsonProperty("value")
    @ApiModelProperty
    public String getValue() {
        return value;
    }


}
