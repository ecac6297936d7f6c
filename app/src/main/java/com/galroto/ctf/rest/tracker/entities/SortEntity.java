/*
 * Sort instruction read from JSON, naming a column and a direction. Both values are set once by
 * the Jackson constructor and read back through the annotated getters.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "Sort", description = "Model to describe sort by columnname")
@EntityVersion(1)
public class SortEntity extends Entity {

  private String column;
  /**
   * Primitive boolean, so a request that omits isAscending sorts descending, matching the default
   * stated in the API docs.
   */
  private boolean isAscending;

  @JsonCreator
  public SortEntity(@JsonProperty("column") String column, @JsonProperty("isAscending") boolean ascending) {
    this.column = column;
    this.isAscending = ascending;
  }

  @ApiModelProperty(value = "Column name to sort by", required = true)
  @JsonProperty("column")
  public String getColumn() {
    return column;
  }

  @ApiModelProperty(value = "Order to sort either ascending or desending", allowableValues = "false, true", notes = "The possible values are true/false, default value is false")
  @JsonProperty("isAscending")
  public boolean getIsAscending() {
    return isAscending;
  }
}
