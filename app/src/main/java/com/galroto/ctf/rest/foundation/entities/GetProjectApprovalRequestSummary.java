/*
 * Summarizes a project's approval requests as per-type summary entities keyed by string, together
 * with the project's id, path and title and inherited links. Only the project id can change after
 * construction, through a setter that JSON binding ignores.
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
 * Returns a summary of approval requests for a given project.
 */
@ApiModel(value = "ProjectApprovalRequestSummary", description = "Summary of approval requests in a TF project")
@JsonTypeName(value = "project-approval-request-summary")
@EntityVersion(1)
public class GetProjectApprovalRequestSummary extends AbstractEntity {

    /**
     * Left non-final so setProjectId can replace it after the object is built.
     */
    private String projectId;
    private final String projectPath;
    private final String projectTitle;
    private final Map<String, GetTypeApprovalRequestSummaryEntity> typeSummaries;

    @JsonCreator
    public GetProjectApprovalRequestSummary(@JsonProperty("projectId") String projectId,
                                            @JsonProperty("projectPath") String projectPath,
                                            @JsonProperty("projectTitle") String projectTitle,
                                            @JsonProperty("typeSummaries") Map<String, GetTypeApprovalRequestSummaryEntity> typeSummaries,
                                            @JsonProperty("_links") LinkMap links) {
        super(links);
        this.projectId = projectId;
        this.projectPath = projectPath;
        this.projectTitle = projectTitle;
        // A null map is replaced with an empty HashMap, so getTypeSummaries never returns null and
        // callers can iterate it without a null check. A non-null map is kept by reference.
        this.typeSummaries = (typeSummaries == null) ? new HashMap<String, GetTypeApprovalRequestSummaryEntity>() : typeSummaries;
    }

    @ApiModelProperty(required=true)
    @JsonProperty("projectId")
    public String getProjectId() {
        return this.projectId;
    }

    /**
     * JsonIgnore keeps Jackson from binding through this setter; the id still arrives through the
     * creator's projectId parameter.
     */
    @JsonIgnore
    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    @ApiModelProperty(required=true)
    @JsonProperty("projectPath")
    public String getProjectPath() {
        return this.projectPath;
    }

    @ApiModelProperty(required=true)
    @JsonProperty("projectTitle")
    public String getProjectTitle() {
        return this.projectTitle;
    }

    /**
     * Serialized as a JSON object whose keys are the map's keys; an empty map appears as {}.
     */
    @ApiModelProperty(required=true)
    @JsonProperty("typeSummaries")
    public Map<String, GetTypeApprovalRequestSummaryEntity> getTypeSummaries() {
        return this.typeSummaries;
    }

}
