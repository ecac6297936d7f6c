/*
 * Reports the result of moving artifacts as two sets of ids, those that moved and those rejected
 * as invalid, together with links, all fixed at construction.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

@ApiModel(value = "GetMovedArtifacts", description = "Model to describe moved artifactids")
@EntityVersion(1)
public class GetMoveArtifactsEntity extends AbstractEntity {

  /**
   * Both sets are stored by reference and handed back by the getters, so changes the caller makes
   * to them show up in this entity. A null set is serialized as null.
   */
  private final Set<String> successIds;
  private final Set<String> invalidIds;

  @JsonCreator
  public GetMoveArtifactsEntity(
      @JsonProperty("successIds") Set<String> successIds,
      @JsonProperty("invalidIds") Set<String> invalidIds,
      @JsonProperty("_links") LinkMap links) {
    super(links);
    this.successIds = successIds;
    this.invalidIds = invalidIds;

  }

  @JsonProperty("successIds")
  @ApiModelProperty("Successfully moved artifactids")
  public Set<String> getSuccessIds() {
    return successIds;
  }

  @JsonProperty("invalidIds")
  @ApiModelProperty("Invalid ids")
  public Set<String> getInvalidIds() {
    return invalidIds;
  }
}
