/*
 * Carries a commit id alongside a project id and a repository id as an immutable JSON body.
 * Jackson builds it through the annotated constructor and writes it back through the getters under
 * the same three property names.
 */
package com.galroto.ctf.rest.codesearch.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PostHeadCommitResponseEntity {
    private final String commitId;
    private final String projectId;
    private final String repositoryId;
    
    /**
     * Jackson passes each JSON property to the parameter with the same name. By default a property
     * absent from the JSON arrives as null, and nothing here rejects it.
     */
    @JsonCreator
    public PostHeadCommitResponseEntity(@JsonProperty("commitId") String commitId,
                                        @JsonProperty("projectId") String projectId,
                                        @JsonProperty("repositoryId") String repositoryId) {
        this.commitId = commitId;
        this.projectId = projectId;
        this.repositoryId = repositoryId;
    }

    @JsonProperty("commitId") public String getCommitId() {
        return commitId;
    }
    
    @JsonProperty("projectId") public String getProjectId() {
        return projectId;
    }

    @JsonProperty("repositoryId") public String getRepositoryId() {
        return repositoryId;
    }

}
