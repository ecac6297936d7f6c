/*
 * Wraps one SCM commit id for the REST layer. The raw getter is hidden from JSON, and the "id"
 * property comes from getJsonSafeId instead.
 */
package com.galroto.ctf.rest.scm.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "CommitId", description = "SCM commit id")
@EntityVersion(1)
public class GetCommitIdEntity extends Entity {

    private final String id;

    public GetCommitIdEntity(@JsonProperty("id") String id) {
        this.id = id;
    }

    @ApiModelProperty(hidden = true)
    @JsonIgnore
    public String getId() {
        return id;
    }

    @ApiModelProperty(value = "TeamForge id", name = "id", required = true)
    @JsonProperty("id")
    public String getJsonSafeId() {
        // A null id is returned as null rather than calling toString on it, so the "id" property
        // is simply null.
        if (id == null) {
            return null;
        }
        return id.toString();
    }

}
