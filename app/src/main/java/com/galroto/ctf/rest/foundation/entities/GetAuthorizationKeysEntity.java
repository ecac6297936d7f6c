/*
 * Carries a user's key list as the single JSON property "keys". Jackson builds the object through
 * the constructor, and the getter writes the list back under the same name.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * The SSH authorization keys of a user, one public key per entry.
 */
@ApiModel(value = "GetAuthorizationKeys", description = "Model to describe authorization keys of a user")
@EntityVersion(1)
public class GetAuthorizationKeysEntity extends Entity {
    /**
     * The list reference is kept exactly as passed, so a null or empty list stays that way.
     */
    private final List<String> keys;

    @JsonCreator
    public GetAuthorizationKeysEntity(@JsonProperty("keys") List<String> keys) {
        this.keys = keys;
    }

    @ApiModelProperty(value = "Keys", required = true)
    @JsonProperty("keys")
    public List<String> getKeys() {
        return keys;
    }
}
