/*
 * Summarises approval requests across the server. It keeps per-type and per-project summaries in
 * two maps plus a running total. The maps are held by reference and returned directly by the
 * getters, so callers fill them in place. The total starts at zero and grows only through
 * incrementRequestCount.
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

import java.util.HashMap;
import java.util.Map;

/**
 * Model for the summary of approval requests on a TF server
 */
@ApiModel(value = "ServerApprovalRequestSummary", description = "Summary of approval requests on TF server")
@JsonTypeName("server-approval-request-summary")
@EntityVersion(1)
public class GetServerApprovalRequestSummary extends AbstractEntity {

    /**
     * Keyed by string, and never null once constructed; the constructor substitutes empty HashMaps
     * for null input.
     */
    private final Map<String, GetTypeApprovalRequestSummaryEntity> typeSummaries;
    private final Map<String, GetProjectApprovalRequestSummary> projectSummaries;

    /**
     * Not a constructor parameter, so every instance starts at zero. It changes only through
     * incrementRequestCount.
     */
    private int requestCount = 0;

    @JsonCreator
    public GetServerApprovalRequestSummary(
            @JsonProperty("typeSummaries") Map<String, GetTypeApprovalRequestSummaryEntity> typeSummaries,
            @JsonProperty("projectSummaries") Map<String, GetProjectApprovalRequestSummary> projectSummaries,
            @JsonProperty("_links") LinkMap links) {
        super(links);
        // The null check lets both getters return a usable map even when the JSON omitted the
        // property.
        this.typeSummaries = typeSummaries == null ?
                new HashMap<String, GetTypeApprovalRequestSummaryEntity>() : typeSummaries;
        this.projectSummaries = projectSummaries == null ?
                new HashMap<String, GetProjectApprovalRequestSummary>() : projectSummaries;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("typeSummaries")
    public Map<String, GetTypeApprovalRequestSummaryEntity> getTypeSummaries() {
        return typeSummaries;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("projectSummaries")
    public Map<String, GetProjectApprovalRequestSummary> getProjectSummaries() {
        return projectSummaries;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("requestCount")
    public int getRequestCount() {
        return requestCount;
    }

    @JsonIgnore
    public void incrementRequestCount(int by) {
        // Zero or negative amounts are ignored. For example, increments of 3 and then -2 leave the
        // total at 3.
        if (by > 0) {
            this.requestCount += by;
        }
    }
}
