/*
 * Immutable key/value pair that Jackson reads and writes as an object with "key" and "value"
 * fields. GetDataEntity holds an array of these and maps each one to an entry of a NamedValues
 * map.
 */
package com.galroto.ctf.rest.foundation.entities.integrationdata;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(
    value = "NamedValue",
    description = "Named value model"
    )
@EntityVersion(1)
public class NamedValueEntity extends Entity {
  /**
   * Neither field is checked for null here, although both are marked required in the API model.
   */
  private final String key;
  private final String value;

  @JsonCreator
  public NamedValueEntity(
      @JsonProperty("key") String key,
      @JsonProperty("value") String value) {
    this.key = key;
    this.value = value;
  }

  @ApiModelProperty(required = true)
  @JsonProperty("key")
  public String getKey() {
    return key;
  }

  @ApiModelProperty(required = true)
  @JsonProperty("value")
  public String getValue() {
    return value;
  }
}
