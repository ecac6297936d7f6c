package com.galroto.codesearch.indexing.elastic.resources;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One document of the "last_index" type: the commit last indexed for a ref of a repository. The
 * type is mapped "strict", so the JSON form carries exactly these four properties.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RepositoryDocument {

    private final String repository;

    private final String repositoryId;

    private final String ref;

    private final String sha;

    @JsonCreator
    public RepositoryDocument(@JsonProperty("repository") final String repository,
                              @JsonProperty("repositoryId") final String repositoryId,
                              @JsonProperty("ref") final String ref,
                              @JsonProperty("sha") final String sha) {
        this.repository = repository;
        this.repositoryId = repositoryId;
        this.ref = ref;
        this.sha = sha;
    }

    public String getRepository() {
        return repository;
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public String getRef() {
        return ref;
    }

    public String getSha() {
        return sha;
    }
}
