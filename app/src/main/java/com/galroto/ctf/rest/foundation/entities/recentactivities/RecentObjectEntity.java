/*
 * Describes one recently used object by id and title, plus hypermedia links, built from an
 * auditing RecentObjectRow. fromRecentObjectRow takes the row's GUID and title, then passes this
 * draft through closeAsVersion, which checks the requested version and settles the links. The id
 * reaches JSON through getJsonSafeId, while getId stays hidden.
 */
package com.galroto.ctf.rest.foundation.entities.recentactivities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.auditing.RecentObjectRow;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(
    value = "RecentObject",
    description = "Recent object info"
    )
@EntityVersion(1)
public class RecentObjectEntity extends AbstractEntity {
  private final String id;
  private final String title;

  @JsonCreator
  public RecentObjectEntity(
      @JsonProperty("id") String id,
      @JsonProperty("title") String title,
      @JsonProperty("_links") LinkMap links) {
    super(links);
    this.id = id;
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
    // A null id is written as null; otherwise toString returns the same text.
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

  public RecentObjectEntity closeAsVersion(final int resourceVersion) {
    if (resourceVersion == 1) {
      return new RecentObjectEntity(
          getId(),
          getTitle(),
          (this.links != null && !this.links.isEmpty()) ? this.links : null);
    } else {
      throw new IllegalArgumentException();
    }
  }

  public static RecentObjectEntity fromRecentObjectRow(
      RecentObjectRow recentObjectRow,
      int resourceVersion) {
    // The draft starts with null links, so an entity built from a row always ends up with null
    // links.
    RecentObjectEntity recentObjectEntityTmp = new RecentObjectEntity(recentObjectRow.getId().getGuid(),
        recentObjectRow.getTitle(), null);
    return recentObjectEntityTmp.closeAsVersion(resourceVersion);
  }

}
