/*
 * Holds the JSON body for creating a repository in a project: where it lives, which SCM system
 * holds it, its title and its optional flags and parameters. Jackson fills every field through the
 * annotated constructor except the approval comment, which it sets through setComment. validate
 * checks only the four identifying strings. Description, parameters and comment may stay null, and
 * the primitive flags become false when absent.
 */
package com.galroto.ctf.rest.scm.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "PostRepository", description = "Model to create a repository")
@EntityVersion(value = 1)
public class PostRepositoryEntity extends Entity {

    private final String projectId;

    private final String repositoryDirectory;

    private final String title;

    private final String description;

    private final boolean idRequiredOnCommit;

    /**
     * Identifies the SCM server the repository is created on. It is required by validate, like
     * projectId.
     */
    private final String systemId;

    private final boolean searchEnabled;

    private final boolean hideMonitoringDetails;

    /**
     * May be null when the request has no "parameters" entry. Nothing here replaces it with an
     * empty list.
     */
    private final List<RepositoryParamEntity> parameters;

    /**
     * This is the only mutable field and is not a constructor argument. Jackson fills it through
     * the annotated setter after construction, so it stays null when "comment" is absent.
     */
    private String comment;

    /**
     * The constructor performs no checks. An instance can hold null or empty required values until
     * validate is called.
     */
    @JsonCreator
    public PostRepositoryEntity(@JsonProperty("projectId") String projectId,
            @JsonProperty("repositoryDirectory") String repositoryDirectory,
            @JsonProperty("title") String title,
            @JsonProperty("description") String description,
            @JsonProperty("idRequiredOnCommit") boolean idRequiredOnCommit,
            @JsonProperty("systemId") String systemId,
            @JsonProperty("searchEnabled") boolean searchEnabled,
            @JsonProperty("hideMonitoringDetails") boolean hideMonitoringDetails,
            @JsonProperty("parameters") List<RepositoryParamEntity> parameters) {
        this.projectId = projectId;
        this.repositoryDirectory = repositoryDirectory;
        this.title = title;
        this.description = description;
        this.idRequiredOnCommit = idRequiredOnCommit;
        this.systemId = systemId;
        this.searchEnabled = searchEnabled;
        this.hideMonitoringDetails = hideMonitoringDetails;
        this.parameters = parameters;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("projectId")
    public String getProjectId() {
        return projectId;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("repositoryDirectory")
    public String getRepositoryDirectory() {
        return repositoryDirectory;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @ApiModelProperty(value = "Will be set to false if not provided.", required = false)
    @JsonProperty("idRequiredOnCommit")
    public boolean isIdRequiredOnCommit() {
        return idRequiredOnCommit;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("systemId")
    public String getSystemId() {
        return systemId;
    }

    @ApiModelProperty(value = "Will be set to false if not provided.", required = false)
    @JsonProperty("searchEnabled")
    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    @ApiModelProperty(value = "Will be set to false if not provided.", required = false)
    @JsonProperty("hideMonitoringDetails")
    public boolean isHideMonitoringDetails() {
        return hideMonitoringDetails;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("parameters")
    public List<RepositoryParamEntity> getParameters() {
        return parameters;
    }

    @ApiModelProperty(value = "Comment for approval request", required = false)
    @JsonProperty("comment")
    public String getComment() {
        return comment;
    }

    @ApiModelProperty(value = "Comment for approval request", required = false)
    @JsonProperty("comment")
    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public void validate() {
        // The checks run in a fixed order and stop at the first failure. For example, a body
        // missing both projectId and title reports only "projectId".
        if (projectId == null || projectId.isEmpty()) {
            throw new ParameterException("projectId");
        }
        if (repositoryDirectory == null || repositoryDirectory.isEmpty()) {
            throw new ParameterException("repositoryDirectory");
        }
        // The title uses String.isEmpty, so a title made only of spaces passes this check.
        if (title == null || title.isEmpty()) {
            throw new ParameterException("title");
        }
        if (systemId == null || systemId.isEmpty()) {
            throw new ParameterException("systemId");
        }
    }
}
