/*
 * Carries the user ids sent as default document reviewers, read from the JSON key reviewers.
 */
package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PatchReviewers", description = "Model to update the default document reviewers")
@EntityVersion(1)
public class PatchReviewersEntity extends Entity {

    private String[] reviewers;

    /**
     * The array is kept and later returned by reference, so a change made through either side
     * shows in the other; the SpotBugs suppressions on both members cover exactly that exposure.
     */
    @JsonCreator
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public PatchReviewersEntity(@JsonProperty("reviewers") String[] reviewers) {
        this.reviewers = reviewers;
    }

    @ApiModelProperty("Default reviewers User Ids")
    @JsonProperty("reviewers")
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public String[] getReviewers() {
        return reviewers;
    }
}
