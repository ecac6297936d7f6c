/*
 * Request body for creating an artifact that depends on another one. It adds a target tracker id
 * and a dependency comment to the fields inherited through PostTrackerArtifactEntity.
 * validateAndUpdate runs the base field checks, then checks that each supplied id has its expected
 * prefix. Only after all prefix checks pass does it turn the ids into server keys on the entity.
 * The tracker key falls back to the one passed in when the body names no tracker.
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

@ApiModel(value = "PostDependentArtifact", description = "Model to create dependent artifact")
@EntityVersion(1)
public class PostDependentTrackerArtifactEntity extends PostTrackerArtifactEntity {
    /**
     * Optional; when null, validateAndUpdate uses its trackerKey argument instead.
     */
    private final String trackerId;
    private final String dependencyComment;

    @JsonCreator
    public PostDependentTrackerArtifactEntity(
            @JsonProperty("title") String title,
            @JsonProperty("description") String description,
            @JsonProperty("category") String category,
            @JsonProperty("group") String group,
            @JsonProperty("status") String status,
            @JsonProperty("customer") String customer,
            @JsonProperty("priority") int priority,
            @JsonProperty("trackerId") String trackerId,
            @JsonProperty("teamId") String teamId,
            @JsonProperty("planningFolderId") String planningFolderId,
            @JsonProperty("tagIds") Set<String> tagIds,
            @JsonProperty("estimatedEffort") int estimatedEffort,
            @JsonProperty("remainingEffort") int remainingEffort,
            @JsonProperty("autoSumming") boolean autoSumming,
            @JsonProperty("points") int points,
            @JsonProperty("autoSummingPoints") boolean autoSummingPoints,
            @JsonProperty("assignedTo") String assignedTo,
            @JsonProperty("releaseId") String releaseId,
            @JsonProperty("dependencyComment") String dependencyComment,
            @JsonProperty("flexfields") FlexFieldEntity[] flexfields
    ) {
        // Tracker id and dependency comment are kept here and are not passed to the superclass
        // constructor.
        super(title, description, category, group, status, customer, priority, teamId, planningFolderId, tagIds, estimatedEffort, remainingEffort,
                autoSumming, points, autoSummingPoints, assignedTo, releaseId, flexfields);
        this.trackerId = trackerId;
        this.dependencyComment = dependencyComment;
    }

    @ApiModelProperty("Tracker id")
    @JsonProperty("trackerId")
    public String getTrackerId() {
        return trackerId;
    }

    @ApiModelProperty("Dependency comment")
    @JsonProperty("dependencyComment")
    public String getDependencyComment() {
        return dependencyComment;
    }

    /**
     * Throws InvalidInputException at the first failing stage. Keys are set only for ids that
     * passed, but the tracker key is set before the prefix errors are thrown, so it may already be
     * present when one is.
     */
    public void validateAndUpdate(TrackerKey trackerKey) {
        super.validate();
        String teamId = getTeamId();
        String planningFolderId = getPlanningFolderId();
        Set<String> tagIds = getTagIds();

        List<String> invalidFields = new ArrayList<String>();
        // Only null triggers the fallback; an empty string fails the prefix test, so both "" and
        // "trk12" add trackerId to the errors.
        if (trackerId == null) {
            setTrackerKey(trackerKey);
        } else if (!trackerId.startsWith("tracker")) {
            invalidFields.add("trackerId");
        } else {
            setTrackerKey(new TrackerKey(trackerId));
        }
        // Team, planning folder and release ids are optional, but any non-null value must carry
        // its prefix. An empty string counts as invalid here, so the isEmpty guards below only
        // skip nulls.
        if (teamId != null && !teamId.startsWith("team")) {
            invalidFields.add("teamId");
        }
        if (planningFolderId != null && !planningFolderId.startsWith("plan")) {
            invalidFields.add("planningFolderId");
        }
        if (getReleaseId() != null && !getReleaseId().startsWith("rel")) {
            invalidFields.add("releaseId");
        }

        // All prefix errors are reported together; for example, teamId "grp5" and releaseId "r9"
        // give "teamId, releaseId".
        if (!invalidFields.isEmpty()) {
            String[] paramArray = new String[invalidFields.size()];
            paramArray = invalidFields.toArray(paramArray);
            String params = String.join(", ", paramArray);
            throw new InvalidInputException(params, "Invalid id: ");
        }

        if (!StringUtil.isEmpty(teamId)) {
            setTeamKey(new TeamKey(teamId));
        }

        if (!StringUtil.isEmpty(planningFolderId)) {
            setPlanningFolderKey(new PlanningFolderKey(planningFolderId));
        }

        if (!StringUtil.isEmpty(getReleaseId())) {
            setReleaseKey(new ReleaseKey(getReleaseId()));
        }

        // Each tag id must be empty or start with "tag". The first one that is neither stops
        // validation with "Invalid TagId", so only one bad tag is reported.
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
