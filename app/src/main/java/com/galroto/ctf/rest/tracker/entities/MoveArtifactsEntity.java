/*
 * Carries the set of artifact ids named in a move request, read from the artifactIds JSON property
 * and written back under the same name.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

@ApiModel(value = "MoveArtifacts", description = "Model to describe artifact ids to move")
@EntityVersion(1)
public class MoveArtifactsEntity extends Entity {

    /**
     * Stored exactly as received, so it is null when the property is absent. Because it is a Set,
     * repeated ids in the JSON collapse into one.
     */
    private final Set<String> artifactIds;

    @JsonCreator
    public MoveArtifactsEntity(@JsonProperty("artifactIds") Set<String> ids) {
        this.artifactIds = ids;
    }

    @JsonProperty("artifactIds")
    @ApiModelProperty(value = "List of artifact ids", required = true)
    public Set<String> getArtifactIds() {
        return this.artifactIds;
    }
}
