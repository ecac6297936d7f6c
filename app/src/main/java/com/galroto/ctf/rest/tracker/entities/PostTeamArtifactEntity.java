/*
 * Request body for creating an artifact on a team, adding tracker, planning folder and tag ids to
 * the common artifact fields. validateAndUpdate receives the team id as an argument, runs the
 * inherited validate and checks each id prefix. Only then does it build tracker, planning folder
 * and release keys from the accepted ids.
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

@ApiModel(value = "TeamArtifact", description = "Model to create artifact")
@EntityVersion(1)
public class PostTeamArtifactEntity extends PostArtifactEntity {
    private final String trackerId;
    private final String planningFolderId;
    /**
     * Not final, so setTagIds can replace it during validateAndUpdate.
     */
    private Set<String> tagIds;

    /**
     * Tag ids are taken from the JSON property "tagId" here, a different name from the "tagIds"
     * used by the getter.
     */
    @JsonCreator
    public PostTeamArtifactEntity(
            @JsonProperty("title") String title,
            @JsonProperty("description") String description,
            @JsonProperty("category") String category,
            @JsonProperty("group") String group,
            @JsonProperty("status") String status,
            @JsonProperty("customer") String customer,
            @JsonProperty("priority") int priority,
            @JsonProperty("trackerId") String trackerId,
            @JsonProperty("planningFolderId") String planningFolderId,
            @JsonProperty("tagId") Set<String> tagIds,
            @JsonProperty("estimatedEffort") int estimatedEffort,
            @JsonProperty("remainingEffort") int remainingEffort,
            @JsonProperty("autoSumming") boolean autoSumming,
            @JsonProperty("points") int points,
            @JsonProperty("autoSummingPoints") boolean autoSummingPoints,
            @JsonProperty("assignedTo") String assignedTo,
            @JsonProperty("releaseId") String releaseId,
            @JsonProperty("flexfields") FlexFieldEntity[] flexfields
    ) {
        super(title, description, category, group, status, customer, priority, estimatedEffort, remainingEffort,
                autoSumming, points, autoSummingPoints, assignedTo, releaseId, flexfields);
        this.trackerId = trackerId;
        this.planningFolderId = planningFolderId;
        this.tagIds = tagIds;
    }

    @JsonProperty("trackerId")
    @ApiModelProperty("Tracker id")
    public String getTrackerId() {
        return trackerId;
    }

    @JsonProperty("planningFolderId")
    @ApiModelProperty("PlanningFolderId")
    public String getPlanningFolderId() {
        return planningFolderId;
    }

    @ApiModelProperty("tagIds")
    @JsonProperty("tagIds")
    public Set<String> getTagIds() {
        return tagIds;
    }

    public void setTagIds(Set<String> tagIds) {
        this.tagIds = tagIds;
    }

    /**
     * The team key is always built from the argument before the other ids are validated, so it
     * stays set if a later check throws.
     */
    public void validateAndUpdate(String teamId) {
        super.validate();
        setTeamKey(new TeamKey(teamId));

        List<String> invalidFields = new ArrayList<String>();
        // The tracker id is required here: null, empty, or a value lacking the "tracker" prefix
        // such as "trk7" adds trackerId to the errors.
        if (StringUtil.isEmpty(trackerId) || !trackerId.startsWith("tracker")) {
            invalidFields.add("trackerId");
        }
        // Planning folder and release ids are optional, but a non-null value must start with
        // "plan" or "rel", so an empty string fails.
        if (planningFolderId != null && !planningFolderId.startsWith("plan")) {
            invalidFields.add("planningFolderId");
        }
        if (getReleaseId() != null && !getReleaseId().startsWith("rel")) {
            invalidFields.add("releaseId");
        }

        // Errors are reported together; for example, trackerId "x" and planningFolderId "pf1" give
        // "trackerId, planningFolderId".
        if (!invalidFields.isEmpty()) {
            String[] paramArray = new String[invalidFields.size()];
            paramArray = invalidFields.toArray(paramArray);
            String params = String.join(", ", paramArray);
            throw new InvalidInputException(params, "Invalid id: ");
        }

        // Reached only after the required check passed, so the tracker key is always set. Planning
        // folder and release keys stay null when their ids were null.
        if (!StringUtil.isEmpty(trackerId)) {
            setTrackerKey(new TrackerKey(trackerId));
        }
        if (!StringUtil.isEmpty(planningFolderId)) {
            setPlanningFolderKey(new PlanningFolderKey(planningFolderId));
        }
        if (!StringUtil.isEmpty(getReleaseId())) {
            setReleaseKey(new ReleaseKey(getReleaseId()));
        }
        // A null set skips the loop and empty strings pass. The first tag without the "tag" prefix
        // throws "Invalid TagId", with the keys above already set.
        if (tagIds != null) {
            for (String tagId : tagIds) {
                if (!tagId.isEmpty() && !tagId.startsWith("tag")) {
                    invalidFields.add("tagId");
                    throw new InvalidInputException("Invalid TagId");

                } else {
                    setTagIds(tagIds);
                }
            }
        }
    }
}
