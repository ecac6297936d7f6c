/*
 * Counts pending approval requests for one object type. The count is set from the JSON creator and
 * then raised by incrementRequestCount, and neither path lets it drop below zero.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Model for the summary of approval requests for one TF object type
 */
@ApiModel(value = "TypeApprovalRequestSummary", description = "Summary of approval requests for  a TF object type")
@JsonTypeName("type-approval-request-summary")
@EntityVersion(1)
public class GetTypeApprovalRequestSummaryEntity extends AbstractEntity {

    private final String requestType;

    /**
     * Starts at zero and can only grow after construction.
     */
    private int requestCount = 0;

    @JsonCreator
    public GetTypeApprovalRequestSummaryEntity(
            @JsonProperty("requestType") String requestType,
            @JsonProperty("requestCount") int requestCount,
            @JsonProperty("_links") LinkMap links) {
        super(links);
        this.requestType = requestType;
        // Negative input is clamped, so a requestCount of -3 is stored as 0, while 5 stays 5.
        this.requestCount = Math.max(0, requestCount);
    }

    @ApiModelProperty(required = true)
    @JsonProperty("requestType")
    public String getRequestType() {
        return requestType;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("requestCount")
    public int getRequestCount() {
        return requestCount;
    }

    @JsonIgnore
    public void incrementRequestCount(int by) {
        // Non-positive amounts are ignored, so calling with 0 or -1 leaves the count unchanged.
        if (by > 0) {
            this.requestCount += by;
        }
    }
}
