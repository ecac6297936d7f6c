/*
 * Describes one recently visited project by id, path and title, plus hypermedia links, built from
 * an auditing RecentProjectRow. fromRecentProjectRow copies the row's GUID, path string and title,
 * then closeAsVersion checks the version and fills in the links. Unlike the recent-object entity,
 * missing links are not dropped: they are replaced with the project's own links from
 * GetProjectEntity, so every entity built from a row carries them.
 */
package com.galroto.ctf.rest.foundation.entities.recentactivities;

import com.galroto.ctf.rest.foundation.entities.GetProjectEntity;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.auditing.RecentProjectRow;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(
    value = "RecentProject",
    description = "Recent project info"
    )
@EntityVersion(1)
public class RecentProjectEntity extends AbstractEntity {
  private final String id;
  private final String path;
  private final String title;

  @JsonCreator
  public RecentProjectEntity(
      @JsonProperty("id") String id,
      @JsonProperty("path") String path,
      @JsonProperty("title") String title,
      @JsonProperty("_links") LinkMap links) {
    super(links);
    this.id = id;
    this.path = path;
    this.title = title;
  }

  @ApiModelProperty(hidden = true)
  @JsonIgnore
  public String getId() {
    return id;
  }

  @ApiModelProperty(value = "TeamForge Id", name = "id", required = true)
  @JsonProperty("id")
  public String getJsonSafeId() {
    // A null id serializes as null; a non-null id is returned as the same text.
    if (id == null) {
      return null;
    }
    return id.toString();
  }

  @ApiModelProperty(required = true)
  @JsonProperty("path")
  public String getPath() {
    return path;
  }

  @ApiModelProperty(required = true)
  @JsonProperty("title")
  public String getTitle() {
    return title;
  }

  public RecentProjectEntity closeAsVersion(final int resourceVersion) {
    if (resourceVersion == 1) {
      return new RecentProjectEntity(
          getId(),
          getPath(),
          getTitle(),
          (this.links != null && !this.links.isEmpty()) ? this.links :
            GetProjectEntity.getLinks(getId(),resourceVersion));
    } else {
      throw new IllegalArgumentException();
    }
  }

  public static RecentProjectEntity fromRecentProjectRow(
      RecentProjectRow recentProjectRow,
      int resourceVersion) {
    // The draft starts with null links, so the closed result always gets the links from
    // GetProjectEntity.
    RecentProjectEntity recentProjectEntityTmp = new RecentProjectEntity(
        recentProjectRow.getId().getGuid(),
        recentProjectRow.getProjectPathString(), recentProjectRow.getTitle(), null);
    return recentProjectEntityTmp.closeAsVersion(resourceVersion);
  }

}
