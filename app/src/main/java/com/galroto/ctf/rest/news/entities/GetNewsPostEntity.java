/*
 * Read-only JSON model of a single news post, built from either of two server-side post objects
 * and serialized with hypermedia links. Both static factories fill the constructor with converted
 * values, leaving nulls where a source has no data. They then pass the result through
 * closeAsVersion, which checks the requested resource version and attaches default self, delete
 * and update links when none were supplied. Jackson uses the same constructor when a post is read
 * back from JSON, including its _links map.
 */
package com.galroto.ctf.rest.news.entities;

import com.galroto.ctf.dataobject.news.NewsPostData;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.news.controller.NewsController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.jalvinex.sf.server.services.news.NewsPostDO;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * Null properties are left out of the JSON output, so fields a factory sets to null, such as the
 * full names from fromNewsPostDO, do not appear at all.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GetNewsPostEntity extends AbstractEntity {

  private final String id;
  private final String createdBy, createdByFullName;
  private final Date createdDate;
  private final String lastModifiedBy, lastModifiedByFullName;
  private final Date lastModifiedDate;
  /**
   * Data version of the post; fromNewsPostData has no such value and stores -1.
   */
  private final int version;
  private final String title, body;
  private final String name, path, type, folderId, planningFolderId, teamId, projectId, projectTitle;

  @JsonCreator
  public GetNewsPostEntity(@JsonProperty("id") String id, @JsonProperty("createdBy") String createdBy,
      @JsonProperty("createdByFullName") String createdByFullName, @JsonProperty("createdDate") Date createdDate,
      @JsonProperty("lastModifiedBy") String lastModifiedBy, @JsonProperty("lastModifiedByFullName")
      String lastModifiedByFullName, @JsonProperty("lastModifiedDate") Date lastModifiedDate,
      @JsonProperty("version") int version, @JsonProperty("title") String title,
      @JsonProperty("body") String body, @JsonProperty("name") String name,
      @JsonProperty("path") String path, @JsonProperty("type") String type,
      @JsonProperty("folderId") String folderId, @JsonProperty("planningFolderId") String planningFolderId,
      @JsonProperty("teamId") String teamId, @JsonProperty("projectId") String projectId, 
      @JsonProperty("projectTitle") String projectTitle, @JsonProperty("_links") LinkMap links) {

    // The link map goes to the superclass; closeAsVersion later tests the inherited links field to
    // decide whether default links are needed.
    super(links);
    this.id = id;
    this.createdBy = createdBy;
    this.createdByFullName = createdByFullName;
    this.createdDate = createdDate;
    this.lastModifiedBy = lastModifiedBy;
    this.lastModifiedByFullName = lastModifiedByFullName;
    this.lastModifiedDate = lastModifiedDate;
    this.version = version;
    this.title = title;
    this.body = body;
    this.name = name;
    this.path = path;
    this.type = type;
    this.folderId = folderId;
    this.planningFolderId = planningFolderId;
    this.teamId = teamId;
    this.projectId = projectId;
    this.projectTitle = projectTitle;
  }

  /**
   * Hidden from both JSON and the API model; the serialized id comes from getJsonSafeId instead,
   * so Java callers and the JSON output use separate getters for the same value.
   */
  @ApiModelProperty(hidden = true)
  @JsonIgnore
  public String getId() {
    return id;
  }

  @ApiModelProperty(value="TeamForge id", name="id", required=true)
  @JsonProperty("id")
  public String getJsonSafeId() {
    // A null id stays null, and NON_NULL inclusion then drops the id property from the output.
    if (id == null) return null;

    return id.toString();
  }

  @ApiModelProperty(required = true)
  @JsonProperty("createdBy")
  public String getCreatedBy() {
    return createdBy;
  }

  @ApiModelProperty(required = false)
  @JsonProperty("createdByFullName")
  public String getCreatedByFullName() {
    return createdByFullName;
  }

  @ApiModelProperty(required = true)
  @JsonProperty("createdDate")
  public Date getCreatedDate() {
    return createdDate;
  }

  @ApiModelProperty(required = true)
  @JsonProperty("lastModifiedBy")
  public String getLastModifiedBy() {
    return lastModifiedBy;
  }

  @ApiModelProperty(required = false)
  @JsonProperty("lastModifiedByFullName")
  public String getLastModifiedByFullName() {
    return lastModifiedByFullName;
  }

  @ApiModelProperty(required = true)
  @JsonProperty("lastModifiedDate")
  public Date getLastModifiedDate() {
    return lastModifiedDate;
  }

  @JsonProperty("version")
  public int getVersion() {
    return version;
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

  @ApiModelProperty(required = true)
  @JsonProperty("name")
  public String getName() {
    return name;
  }

  @ApiModelProperty(required = true)
  @JsonProperty("path")
  public String getPath() {
    return path;
  }

  @ApiModelProperty(required = true)
  @JsonProperty("type")
  public String getType() {
    return type;
  }

  @ApiModelProperty(required = true)
  @JsonProperty(value="folderId")
  public String getFolderId() {
    return folderId;
  }

  @ApiModelProperty(required = false)
  @JsonProperty(value="planningFolderId")
  public String getPlanningFolderId() {
    return planningFolderId;
  }

  @ApiModelProperty(required = false)
  @JsonProperty(value="teamId")
  public String getTeamId() {
    return teamId;
  }

  @ApiModelProperty(required = false)
  @JsonProperty(value = "projectId")
  public String getProjectId() {
    return projectId;
  }

  @ApiModelProperty(required = false)
  @JsonProperty(value = "projectTitle")
  public String getProjectTitle() {
    return projectTitle;
  }
  
  /**
   * Accepts only resource version 1 and returns a new copy with the same field values, including
   * the stored data version rather than the argument. The copy keeps the current links when they
   * are non-null and non-empty; otherwise it builds defaults from the id. For example,
   * fromNewsPostDO(post, 1) starts with null links and so gets the self, delete and update links,
   * while any other version, such as 2, fails.
   */
  public GetNewsPostEntity closeAsVersion(int version) {
    if (version == 1) {
      return new GetNewsPostEntity(this.getId(), this.getCreatedBy(), this.getCreatedByFullName(),
          this.getCreatedDate(), this.getLastModifiedBy(), this.getLastModifiedByFullName(),
          this.getLastModifiedDate(), this.getVersion(), this.getTitle(), this.getBody(),
          this.getName(),this.getPath(),this.getType(), this.getFolderId(), this.getPlanningFolderId(),
          this.getTeamId(), this.getProjectId(), this.getProjectTitle(), links != null && !links.isEmpty() ? links : 
              GetNewsPostEntity.getNewsPostLinks(this.getId(), version));
    }

    // Any version other than 1 ends here, with no message on the exception.
    throw new IllegalArgumentException();
  }

  /**
   * The source post and its id must be non-null, since the id's guid is read directly. Path, type
   * and the folder, planning folder, team and project ids are each null-checked and become null
   * when absent. Full names, project title and links have no source here and start as null.
   */
  public static GetNewsPostEntity fromNewsPostDO(NewsPostDO newsPostDO, int version) {
    GetNewsPostEntity getNewsEntity = new GetNewsPostEntity(newsPostDO.getId().getGuid(), newsPostDO.getCreatedBy(),
        null, newsPostDO.getCreatedDate(), newsPostDO.getLastModifiedBy(),
        null, newsPostDO.getLastModifiedDate(), newsPostDO.getVersion(),
        newsPostDO.getTitle(), newsPostDO.getBody(), newsPostDO.getName(),
        newsPostDO.getPath() == null ? null : newsPostDO.getPath().getPathString(),
        newsPostDO.getType() == null ? null : newsPostDO.getType().getTypeString(),
        newsPostDO.getFolderId() == null ? null : newsPostDO.getFolderId().getGuid(),
        newsPostDO.getPlanningFolderId() == null ? null : newsPostDO.getPlanningFolderId().getGuid(),
        newsPostDO.getTeamId() == null ? null : newsPostDO.getTeamId().getGuid(),
        newsPostDO.getProjectId() == null ? null : newsPostDO.getProjectId().getGuid(), 
        null, null);

    return getNewsEntity.closeAsVersion(version);
  }
  
  /**
   * Maps the data-object form, which supplies full names and project title but no type, planning
   * folder or team id; those stay null and the version is -1.
   */
  public static GetNewsPostEntity fromNewsPostData(NewsPostData newsPostData, int version) {
	    GetNewsPostEntity getNewsEntity = new GetNewsPostEntity(newsPostData.getItemId(), newsPostData.getCreatedByUserName(),
	        newsPostData.getCreatedByFullName(), newsPostData.getDateCreated(), newsPostData.getModifiedByUserName(),
	        newsPostData.getModifiedByFullName(), newsPostData.getDateLastModified(), -1,
	        newsPostData.getTitle(), newsPostData.getNewsPostBody(), newsPostData.getName(),
	        newsPostData.getFolderPath(), null, newsPostData.getFolderId(),
	        null, null, newsPostData.getProjectId(),
	        newsPostData.getProjectTitle(), null);

	    return getNewsEntity.closeAsVersion(version);
	  }


  /**
   * Builds the default hypermedia links for a post: a self link to the getNewsPost method of
   * NewsController for this id, and delete and update links that reuse the self href with the
   * DELETE and PATCH methods.
   */
  public static LinkMap getNewsPostLinks(String id, int resourceVersion) {
    LinkMap result = new LinkMap();
    result.addSelf(Link.toMethod(NewsController.class, "getNewsPost", id));
    // The self link must be added first because the following entries read its href back from the
    // map.
    result.add("delete", result.getSelf().getHref(), "DELETE");
    result.add("update", result.getSelf().getHref(), "PATCH");

    return result;
  }
}
