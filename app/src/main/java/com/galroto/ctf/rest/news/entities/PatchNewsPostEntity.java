/*
 * Request body for updating a news post's title and body, checked by validate before use.
 */
package com.galroto.ctf.rest.news.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.swagger.annotations.ApiModel;

@ApiModel(value = "PatchNewsPost", description = "Model to update a news post")
@EntityVersion(1)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PatchNewsPostEntity extends Entity {

  private final String title, body;

  @JsonCreator
  public PatchNewsPostEntity(@JsonProperty("title") String title, @JsonProperty("body") String body) {
    this.title = title;
    this.body = body;
  }

  public String getTitle() {
    return title;
  }

  public String getBody() {
    return body;
  }


  /**
   * Either field may be omitted as null, but a supplied empty string is rejected: a title of ""
   * throws ParameterException naming title. The title is checked before the body, so only the
   * first bad field is reported. Whitespace-only text passes.
   */
  @Override
  public void validate() {
    if (title != null && title.isEmpty()) {
      throw new ParameterException("title");
    }

    if (body != null && body.isEmpty()) {
      throw new ParameterException("body");
    }
  }
}
