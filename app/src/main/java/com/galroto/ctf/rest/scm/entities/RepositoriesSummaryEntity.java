/*
 * Returned to clients as a read-only summary of a project's repository features: whether search
 * and Git reviews are on and which server ids are involved. It also carries hypermedia links.
 * Unlike the request entities in this package, it extends AbstractEntity and has no validate
 * method. Its constructor also serves Jackson when a summary is read back from JSON.
 */
package com.galroto.ctf.rest.scm.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.annotations.ApiModel;

import java.util.List;

@ApiModel(value = "Repositories Summary", description = "Summary of project repositories features")
@JsonTypeName("repositoriesSummary")
@EntityVersion(value = 1)
public class RepositoriesSummaryEntity extends AbstractEntity {

    private final boolean searchEnabled;

    private final boolean gitReviewsEnabled;

    /**
     * Stored as passed in, with no copy or null check, so the getter returns the caller's own
     * list.
     */
    private final List<String> serverIds;

    @JsonCreator
    public RepositoriesSummaryEntity(@JsonProperty("searchEnabled") boolean searchEnabled,
            @JsonProperty("gitReviewsEnabled") boolean gitReviewsEnabled,
            @JsonProperty("serverIds") List<String> serverIds,
            @JsonProperty("_links") LinkMap links) {
        // The "_links" map is handed to AbstractEntity, which keeps it. This class does not store
        // it in a field of its own.
        super(links);
        this.searchEnabled = searchEnabled;
        this.gitReviewsEnabled = gitReviewsEnabled;
        this.serverIds = serverIds;
    }

    @JsonProperty("searchEnabled")
    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    @JsonProperty("gitReviewsEnabled")
    public boolean isGitReviewsEnabled() {
        return gitReviewsEnabled;
    }

    @JsonProperty("serverIds")
    public List<String> getServerIds() {
        return serverIds;
    }
}
