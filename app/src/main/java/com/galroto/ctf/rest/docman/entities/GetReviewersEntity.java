/*
 * Wraps a project's default document reviewers so they serialize as one reviewers array.
 */
package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(value = "GetReviewersEntity", description = "Model to represent documents default reviewers for the project")
@EntityVersion(1)
public class GetReviewersEntity extends Entity {

    private List<String> reviewers = new ArrayList<String>();

    /**
     * The constructor replaces the initial empty list with the argument, so a null argument leaves
     * reviewers null, and the given list is shared rather than copied.
     */
    @JsonCreator
    public GetReviewersEntity(@JsonProperty("reviewers") List<String> reviewers) {
        this.reviewers = reviewers;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("reviewers")
    public List<String> getReviewers() {
        return reviewers;
    }
}
