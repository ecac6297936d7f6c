/*
 * Request body for creating an artifact in a tracker: Jackson builds it from JSON through the
 * annotated constructor and Swagger documents it through the annotated getters. The fields shared
 * with other artifact kinds go to PostArtifactEntity, and this class adds a team id, a planning
 * folder id and a set of tag ids. After construction, validateAndUpdate must be called with the
 * tracker id. It runs the parent's checks, checks the prefix of each optional id, and turns the
 * accepted ids into typed keys on the parent.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerKey;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@ApiModel(value = "TrackerArtifact", description = "Model to create artifact")
@EntityVersion(1)
public class PostTrackerArtifactEntity extends PostArtifactEntity {

  /**
   * Team and planning folder ids are fixed at construction, while tagIds can also be replaced
   * through setTagIds.
   */
  private final String teamId;
  private final String planningFolderId;
  private Set<String> tagIds;

  public void setTagIds(Set<String> tagIds) {
    this.tagIds = tagIds;
  }

  /**
   * For Swagger documentation. @ApiModelProperty annotation is added to the Public getter method of Private
   * variable which needs to be documented. Note: Use Model class name here, not the URI path parameter name.
   * 
   * @param title
   * @param description
   * @param categoryId
   * @param groupId
   * @param status
   * @param customerId
   * @param priority
   * @param estimatedEffort
   * @param remainingEffort
   * @param autoSumming
   * @param points
   * @param autoSummingPoints
   * @param assignedToId
   * @param releaseId
   * @param flexfieldEntities
   * @param teamId
   * @param planningFolderId
   * @param tagIds
   */

  @JsonCreator
  public PostTrackerArtifactEntity(
    @JsonProperty("title")
    String title,
    @JsonProperty("description")
    String description,
    @JsonProperty("category")
    String categoryId,
    @JsonProperty("group")
    String groupId,
    @JsonProperty("status")
    String status,
    @JsonProperty("customer")
    String customerId,
    @JsonProperty("priority")
    int priority,
    @JsonProperty("teamId")
    String teamId,
    @JsonProperty("planningFolderId")
    String planningFolderId,
    @JsonProperty("tagIds")
    Set<String> tagIds,
    @JsonProperty("estimatedEffort")
    int estimatedEffort,
    @JsonProperty("remainingEffort")
    int remainingEffort,
    @JsonProperty("autoSumming")
    boolean autoSumming,
    @JsonProperty("points")
    int points,
    @JsonProperty("autoSummingPoints")
    boolean autoSummingPoints,
    @JsonProperty("assignedTo")
    String assignedToId,
    @JsonProperty("releaseId")
    String releaseId,
    @JsonProperty("flexfields")
    FlexFieldEntity[] flexfieldEntities)
    
{
    // The release id is kept by the parent; this class reads it back through getReleaseId for
    // validation.
    super(title, description, categoryId, groupId, status, customerId, priority, estimatedEffort,
      remainingEffort, autoSumming, points, autoSummingPoints, assignedToId, releaseId,
      flexfieldEntities);
    this.teamId = teamId;
    this.planningFolderId = planningFolderId;
    this.tagIds = tagIds;

  }

  @JsonProperty("teamId")
  @ApiModelProperty("Team id")
  public String getTeamId() {
    return teamId;
  }

  @JsonProperty("planningFolderId")
  @ApiModelProperty("planningFolderId")
  public String getPlanningFolderId() {
    return planningFolderId;
  }

  @ApiModelProperty("tagIds")
  @JsonProperty("tagIds")
  public Set<String> getTagIds() {
    return tagIds;
  }

  /**
   * Parent validation runs before anything here, and the tracker key is set from trackerId without
   * a prefix check, so callers pass an id they already resolved.
   */
  public void validateAndUpdate(String trackerId) {
    super.validate();
    this.setTrackerKey(new TrackerKey(trackerId));
    List<String> invalidFields = new ArrayList<>();

    // A null id means the field was not supplied and is skipped, but an empty string fails the
    // prefix check and is reported as invalid.
    if (this.teamId != null) {
      if (!this.teamId.startsWith("team")) {
        invalidFields.add("teamId");
      }
    }
    if (this.planningFolderId != null) {
      if (!this.planningFolderId.startsWith("plan")) {
        invalidFields.add("planningFolderId");
      }
    }
    if (this.getReleaseId() != null) {
      if (!this.getReleaseId().startsWith("rel")) {
        invalidFields.add("releaseId");
      }
    }
    
    // All bad ids are reported in one exception, e.g. teamId "x1" and planningFolderId "folder5"
    // give the list "teamId, planningFolderId", while releaseId "rel7" passes.
    if (!invalidFields.isEmpty()) {
      String[] idArray = new String[invalidFields.size()];
      idArray = invalidFields.toArray(idArray);
      String params = String.join(", ", idArray);
      throw new InvalidInputException(params, "Invalid id: ");
    }
    // Keys are set only after every prefix check has passed, so a rejected request leaves the
    // team, folder and release keys untouched.
    if (!StringUtil.isEmpty(this.teamId)) {
      this.setTeamKey(new TeamKey(this.teamId));
    }
    if (!StringUtil.isEmpty(this.planningFolderId)) {
      this.setPlanningFolderKey(new PlanningFolderKey(this.planningFolderId));
    }
    if (!StringUtil.isEmpty(this.getReleaseId())) {
      this.setReleaseKey(new ReleaseKey(this.getReleaseId()));
    }
    // Blank tag ids are skipped, and the first non-blank tag id without the "tag" prefix throws at
    // once. By then the team, planning folder and release keys have already been set on this
    // object.
    if (tagIds != null) {
      for (String tagId : tagIds) {
        if (!tagId.isEmpty()) {
          if (!tagId.startsWith("tag")) {
            invalidFields.add("tagId");
            throw new InvalidInputException("Invalid TagId");       
          }
        }
        this.setTagIds(tagIds);
      }
    }

  }
}
