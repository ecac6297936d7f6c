/*
 * Request body for creating a news post in a project, holding the project id, title and body as
 * read from JSON and checked by validate.
 */
package com.galroto.ctf.rest.news.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PostNews", description = "Model to create a news post")
@EntityVersion(1)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PostNewsPostEntity extends Entity {

  private final String projectId, title, body;

  @JsonCreator
  public PostNewsPostEntity(@JsonProperty("projectId") String projectId, @JsonProperty("title") String title,
      @JsonProperty("body") String body) {
    this.projectId = projectId;
    this.title = title;
    this.body = body;
  }

  @ApiModelProperty(required = true)
  @JsonProperty("projectId")
  public String getProjectId() {
    return projectId;
  }

  @ApiModelProperty(required = true)
  @JsonProperty("title")
  public String getTitle() {
    return title;
  }

  @ApiModelProperty(required = true)
  @JsonProperty("body")
  public String getBody() {
    return body;
  }


  /**
   * Unlike the update model, all three fields are mandatory: each must be non-null and non-empty.
   * Checks run in the order projectId, title, body, and the first failure throws
   * ParameterException with that field's name, so a request missing both title and body reports
   * only title. A value of only spaces is accepted.
   */
  @Override
  public void validate() {
    if (projectId == null || projectId.isEmpty()) {
      throw new ParameterException("projectId");
    }

    if (title == null || title.isEmpty()) {
      throw new ParameterException("title");
    }

    if (body == null || body.isEmpty()) {
      throw new ParameterException("body");
    }
  }
}
