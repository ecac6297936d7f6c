/*
 * Identifies an integration data namespace by an optional display name and a required id, which
 * Jackson reads from and writes to JSON. closeAsVersion rebuilds the entity for a requested
 * resource version, and version 1 is the only one it accepts.
 */
package com.galroto.ctf.rest.foundation.entities.integrationdata;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(
    value = "Namespace",
    description = "Integration data namespace"
    )
@EntityVersion(1)
public class NamespaceEntity extends Entity {

  private final String name;
  private final String namespaceId;

  @JsonCreator
  public NamespaceEntity(
      @JsonProperty("name") String name,
      @JsonProperty("namespaceId") String namespaceId) {
    this.name = name;
    this.namespaceId = namespaceId;
  }

  /**
   * A null name is left out of the JSON output rather than written as null.
   */
  @ApiModelProperty(required = false)
  @JsonProperty("name")
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
  public String getName() {
    return name;
  }

  @ApiModelProperty(required = true)
  @JsonProperty("namespaceId")
  public String getNamespaceId() {
    return namespaceId;
  }

  public NamespaceEntity closeAsVersion(final int resourceVersion) {
    // Any other version, such as 0 or 2, throws IllegalArgumentException with no message.
    if (resourceVersion == 1) {
      return new NamespaceEntity(getName(), getNamespaceId());
    } else {
      throw new IllegalArgumentException();
    }
  }

}
