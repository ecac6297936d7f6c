/*
 * Holds one recently used repository as an id, a title and hypermedia links, deserialized from
 * JSON through the annotated constructor. fromRecentObjectRow builds an entity without links from
 * a row's GUID and title, then closeAsVersion returns a new copy with links filled in. Only
 * resource version 1 is supported.
 */
package com.galroto.ctf.rest.scm.entities.recentactivities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.scm.controller.RepositoryController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.auditing.RecentObjectRow;

import io.swagger.annotations.ApiModelProperty;

/**
 * Response container for a REST representation of a recent repository.
 */
public class RecentRepositoryEntity extends AbstractEntity {

    private final String id;
    private final String title;

    @JsonCreator
    public RecentRepositoryEntity(
            @JsonProperty("id") String id,
            @JsonProperty("title") String title,
            @JsonProperty("_links") LinkMap links) {
        super(links);
        this.id = id;
        this.title = title;
    }

    /**
     * Hidden from JSON and API docs; getJsonSafeId serializes the same value under "id".
     */
    @JsonIgnore
    @ApiModelProperty(hidden = true)
    public String getId() {
        return id;
    }

    @ApiModelProperty(name = "id", value = "TeamForge Id", required = true)
    @JsonProperty("id")
    public String getJsonSafeId() {
        // A null id is returned as null instead of failing on toString.
        if (id == null) {
            return null;
        }
        return id.toString();
    }

    @ApiModelProperty(required = true)
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    /**
     * For version 1, keeps existing non-empty links or else builds repository links from the id;
     * any other version throws IllegalArgumentException, so callers must pass 1.
     */
    public RecentRepositoryEntity closeAsVersion(int resourceVersion) {
        if (resourceVersion == 1) {
            return new RecentRepositoryEntity(this.getId(), this.getTitle(),
                    (this.links != null && !this.links.isEmpty())
                            ? this.links
                            : RepositoryController.getRepositoryLinks(this.getId(), resourceVersion));
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Converts an RMI (SOAP) RecentObjectRow into a RecentRepositoryEntity.
     *
     * @param row recent object row
     * @param resourceVersion resource version to close the entity as
     * @return entity closed as the given resource version
     */
    public static RecentRepositoryEntity fromRecentObjectRow(RecentObjectRow row, int resourceVersion) {
        // Links start null, so closing as version 1 always generates them from the GUID.
        RecentRepositoryEntity entity = new RecentRepositoryEntity(row.getId().getGuid(), row.getTitle(), null);
        return entity.closeAsVersion(resourceVersion);
    }
}
