/*
 * Holds a partial artifact update that Jackson binds through the annotated constructor, and
 * applies it to an ArtifactDO in updateChanges. updateChanges hands the plain text fields to
 * validateBasicFields, then goes through priority, team, planning folder, effort, points,
 * assignee, the two releases, comment and tags, writing each requested value that differs from the
 * current one. Id fields are checked by prefix, and bad ones are collected and reported together
 * after the release ids are handled. Negative numbers and bad tags throw at once. Because every
 * throw happens after earlier setters have run, changes made before it stay on the ArtifactDO
 * passed in.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.TeamKey;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@ApiModel(value = "PatchArtifact", description = "Model to update artifact")
@EntityVersion(1)
public class PatchArtifactEntity extends Entity {

    /**
     * Boxed types let a property be absent, so each field is null when the JSON omits it, and
     * updateChanges then leaves the matching artifact value as it is.
     */
    private final String title;
    private final String description;
    private final String category;
    private final String group;
    private final String status;
    private final String customer;
    private final Integer priority;
    private final String teamId;
    private final String planningFolderId;
    private final Integer estimatedEffort;
    private final Integer remainingEffort;
    private final Integer actualEffort;
    private final Boolean autoSumming;
    private final Integer points;
    private final Boolean autoSummingPoints;
    private final String assignedTo;
    private final String fixedReleaseId;
    private final String reportedReleaseId;
    private final String comment;
    /**
     * updateChanges passes this same set reference to the artifact as a whole rather than merging
     * it tag by tag.
     */
    private final Set<String> tagIds;
    private final FlexFieldEntity[] flexfields;

    /**
     * Values are stored exactly as received, with no trimming or checks, so all validation happens
     * later in updateChanges.
     */
    @JsonCreator
    public PatchArtifactEntity(
            @JsonProperty("title") String title,
            @JsonProperty("description") String description,
            @JsonProperty("category") String category,
            @JsonProperty("group") String group,
            @JsonProperty("status") String status,
            @JsonProperty("customer") String customer,
            @JsonProperty("priority") Integer priority,
            @JsonProperty("teamId") String teamId,
            @JsonProperty("planningFolderId") String planningFolderId,

            @JsonProperty("estimatedEffort") Integer estimatedEffort,
            @JsonProperty("remainingEffort") Integer remainingEffort,
            @JsonProperty("actualEffort") Integer actualEffort,
            @JsonProperty("autoSumming") Boolean autoSumming,
            @JsonProperty("points") Integer points,
            @JsonProperty("autoSummingPoints") Boolean autoSummingPoints,
            @JsonProperty("assignedTo") String assignedTo,
            @JsonProperty("fixedReleaseId") String fixedReleaseId,
            @JsonProperty("reportedReleaseId") String reportedReleaseId,
            @JsonProperty("comment") String comment,
            @JsonProperty("tagIds") Set<String> tagIds,

            @JsonProperty("flexfields") FlexFieldEntity[] flexfields) {

        this.title = title;
        this.description = description;
        this.category = category;
        this.group = group;
        this.status = status;
        this.customer = customer;

        this.priority = priority;
        this.teamId = teamId;
        this.planningFolderId = planningFolderId;
        this.estimatedEffort = estimatedEffort;
        this.remainingEffort = remainingEffort;
        this.actualEffort = actualEffort;
        this.autoSumming = autoSumming;
        this.points = points;
        this.autoSummingPoints = autoSummingPoints;
        this.assignedTo = assignedTo;
        this.fixedReleaseId = fixedReleaseId;
        this.reportedReleaseId = reportedReleaseId;
        this.comment = comment;
        this.tagIds = tagIds;
        this.flexfields = flexfields;
    }

    @JsonProperty("title")
    @ApiModelProperty("Artifact title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("description")
    @ApiModelProperty("Artifact description")
    public String getDescription() {
        return description;
    }

    @JsonProperty("category")
    @ApiModelProperty("Artifact category")
    public String getCategory() {
        return category;
    }

    @ApiModelProperty("Artifact group")
    @JsonProperty("group")
    public String getGroup() {
        return group;
    }

    @ApiModelProperty("Artifact status")
    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    @ApiModelProperty("Artifact customer")
    @JsonProperty("customer")
    public String getCustomer() {
        return customer;
    }

    @ApiModelProperty("Artifact priority")
    @JsonProperty("priority")
    public Integer getPriority() {
        return priority;
    }

    @ApiModelProperty("Artifact team id")
    @JsonProperty("teamId")
    public String getTeamId() {
        return teamId;
    }

    @ApiModelProperty("Artifact planning folder id")
    @JsonProperty("planningFolderId")
    public String getPlanningFolderId() {
        return planningFolderId;

    }

    @ApiModelProperty("Estimated effort")
    @JsonProperty("estimatedEffort")
    public Integer getEstimatedEffort() {
        return estimatedEffort;
    }

    @ApiModelProperty("RemainingEffort")
    @JsonProperty("remainingEffort")
    public Integer getRemainingEffort() {
        return remainingEffort;
    }

    @ApiModelProperty("ActualEffort")
    @JsonProperty("actualEffort")
    public Integer getActualEffort() {
        return actualEffort;
    }

    @ApiModelProperty("Autosumming")
    @JsonProperty("autoSumming")
    public Boolean getAutoSumming() {
        return autoSumming;
    }

    @ApiModelProperty("Points")
    @JsonProperty("points")
    public Integer getPoints() {
        return points;
    }

    @ApiModelProperty("Autosummingpoints")
    @JsonProperty("autoSummingPoints")
    public Boolean getAutoSummingPoints() {
        return autoSummingPoints;
    }

    @ApiModelProperty("assignedTo")
    @JsonProperty("assignedTo")
    public String getAssignedTo() {
        return assignedTo;
    }

    @ApiModelProperty("FixedRelease id")
    @JsonProperty("fixedReleaseId")
    public String getFixedReleaseId() {
        return fixedReleaseId;
    }

    @ApiModelProperty("Reportedrelease id")
    @JsonProperty("reportedReleaseId")
    public String getReportedReleaseId() {
        return reportedReleaseId;
    }

    @ApiModelProperty("TagIds")
    @JsonProperty("tagIds")
    public Set<String> getTagIds() {
        return tagIds;
    }

    @ApiModelProperty("Artifact comment")
    @JsonProperty("comment")
    public String getComment() {
        return comment;
    }

    @ApiModelProperty("User defined flexfields")
    @JsonProperty("flexfields")
    public FlexFieldEntity[] getFlexfields() {
        return flexfields;
    }

    /**
     * Applies the requested changes to the given ArtifactDO
     *
     * @return true if there is at least one change, false if there are no
     *         changes
     */
    public boolean updateChanges(ArtifactDO artifactDO) {

        // Names of id fields whose value lacks the expected prefix are gathered here, so one
        // exception can report several bad ids instead of stopping at the first.
        List<String> invalidFields = new ArrayList<>();
        boolean updated = false;
        // The basic-field helper gets false and returns true only if it changed something, so the
        // ternary only ever raises updated.
        updated = (validateBasicFields(artifactDO, updated)) ? true : updated;
        //priority
        if (getPriority() != null && getPriority().intValue() != artifactDO.getPriority()) {
            artifactDO.setPriority(getPriority());
            updated = true;
        }
        // A non-empty id not starting with "team" is only recorded as invalid and processing goes
        // on. An empty string clears an existing team, and a different id replaces it. For an
        // artifact with no team, only a non-empty id sets one. For example, "team42" against a
        // current guid of "team42" changes nothing.
        if (!StringUtil.isEmpty(getTeamId()) && !getTeamId().startsWith("team")) {
            invalidFields.add("teamId");
        } else if (artifactDO.getTeamId() != null) {
            if ("".equals(getTeamId())) {
                artifactDO.setTeamId(null);
                updated = true;
            } else if (!artifactDO.getTeamId().getGuid().equals(getTeamId()) && getTeamId() != null) {
                artifactDO.setTeamId(new TeamKey(getTeamId()));
                updated = true;
            }
        } else if (!StringUtil.isEmpty(getTeamId())) {
            artifactDO.setTeamId(new TeamKey(getTeamId()));
            updated = true;
        }

        // Follows the same rules as the team id, but with the "plan" prefix and the planning
        // folder key.
        if (!StringUtil.isEmpty(getPlanningFolderId()) && !getPlanningFolderId().startsWith("plan")) {
            invalidFields.add("planningFolderId");
        } else if (artifactDO.getPlanningFolderId() != null) {
            if ("".equals(getPlanningFolderId())) {
                artifactDO.setPlanningFolderId(null);
                updated = true;
            } else if (!artifactDO.getPlanningFolderId().getGuid().equals(getPlanningFolderId())
                    && getPlanningFolderId() != null) {
                artifactDO.setPlanningFolderId(new PlanningFolderKey(getPlanningFolderId()));
                updated = true;
            }
        } else if (!StringUtil.isEmpty(getPlanningFolderId())) {
            artifactDO.setPlanningFolderId(new PlanningFolderKey(getPlanningFolderId()));
            updated = true;
        }

        //Auto summing
        if (getAutoSumming() != null && (getAutoSumming().booleanValue() != artifactDO.getAutosumming())) {
            artifactDO.setAutosumming(getAutoSumming());
            updated = true;
        }
        // Effort values are written only while auto-summing is off. With autoSumming true and
        // estimatedEffort 5 in the same request, the effort is ignored without error.
        if (!artifactDO.getAutosumming()) {
            if (getEstimatedEffort() != null && (getEstimatedEffort().intValue() != artifactDO.getEstimatedEffort())) {
                // The sign check runs only when the value differs from the current one, so a
                // stored value is never rechecked. Throwing here skips every later step.
                if (getEstimatedEffort() < 0) {
                    throw new InvalidInputException("estimatedEffort", "Cannot be negative");
                }
                artifactDO.setEstimatedEffort(getEstimatedEffort());

                updated = true;
            }
            if (getActualEffort() != null && (getActualEffort().intValue() != artifactDO.getActualEffort())) {
                if (getActualEffort() < 0) {
                    throw new InvalidInputException("actualEffort", "Cannot be negative");
                }
                artifactDO.setActualEffort(getActualEffort());
                updated = true;
            }
            if (getRemainingEffort() != null
                    && (getRemainingEffort().intValue() != artifactDO.getRemainingEffort())) {
                if (getRemainingEffort() < 0) {
                    throw new InvalidInputException("remainingEffort", "Cannot be negative");

                }
                artifactDO.setRemainingEffort(getRemainingEffort());

                updated = true;
            }
        }
        // The points flag is set before the points value is checked, for the same ordering reason
        // as the effort flag.
        if (getAutoSummingPoints() != null
                && (getAutoSummingPoints().booleanValue() != artifactDO.getAutoSummingPoints())) {
            artifactDO.setAutoSummingPoints(getAutoSummingPoints());
            updated = true;
        }
        // Points are written only when auto-summing of points is off and the value differs. A
        // negative value throws before any write.
        if (!artifactDO.getAutoSummingPoints() && getPoints() != null
                && (getPoints().intValue() != artifactDO.getPoints())) {
            if (getPoints() < 0) {
                throw new InvalidInputException("points", "Cannot be negative");
            }
            artifactDO.setPoints(getPoints());
            updated = true;
        }
        // Any non-null assignee is written when it differs, including an empty string, so this
        // field can be cleared that way.
        if (getAssignedTo() != null && !getAssignedTo().equals(artifactDO.getAssignedTo())) {
            artifactDO.setAssignedTo(getAssignedTo());
            updated = true;
        }

        // The fixed release in the request maps to the artifact's resolved release id. It follows
        // the same prefix, clear and replace rules as the team id, with "rel" as the prefix.
        if (!StringUtil.isEmpty(getFixedReleaseId()) && !getFixedReleaseId().startsWith("rel")) {
            invalidFields.add("fixedReleaseId");
        } else if (artifactDO.getResolvedReleaseId() != null) {
            if ("".equals(getFixedReleaseId())) {
                artifactDO.setResolvedReleaseId(null);
                updated = true;
            } else if (!artifactDO.getResolvedReleaseId().getGuid().equals(getFixedReleaseId())
                    && getFixedReleaseId() != null) {
                artifactDO.setResolvedReleaseId(new ReleaseKey(getFixedReleaseId()));
                updated = true;
            }
        } else if (!StringUtil.isEmpty(getFixedReleaseId())) {
            artifactDO.setResolvedReleaseId(new ReleaseKey(getFixedReleaseId()));
            updated = true;
        }

        // The reported release maps to the artifact's release id, under the same "rel" prefix
        // rules.
        if (!StringUtil.isEmpty(getReportedReleaseId()) && !getReportedReleaseId().startsWith("rel")) {
            invalidFields.add("reportedReleaseId");
        } else if (artifactDO.getReleaseId() != null) {
            if ("".equals(getReportedReleaseId())) {
                artifactDO.setReleaseId(null);
                updated = true;
            } else if (!artifactDO.getReleaseId().getGuid().equals(getReportedReleaseId())
                    && getReportedReleaseId() != null) {
                artifactDO.setReleaseId(new ReleaseKey(getReportedReleaseId()));
                updated = true;
            }
        } else if (!StringUtil.isEmpty(getReportedReleaseId())) {
            artifactDO.setReleaseId(new ReleaseKey(getReportedReleaseId()));
            updated = true;
        }

        // Bad ids are reported only here, after all valid ids and other fields have already been
        // written. Their names are joined, for example "teamId, fixedReleaseId".
        if (!invalidFields.isEmpty()) {
            String[] paramArray = new String[invalidFields.size()];
            paramArray = invalidFields.toArray(paramArray);
            String params = String.join(", ", paramArray);
            throw new InvalidInputException(params, "Invalid id(s): ");

        }

        // A non-empty comment is not written to the artifact here. It only makes the method report
        // a change.
        if (!StringUtil.isEmpty(getComment())) {
            updated = true;
        }
        // Each tag must be empty or start with "tag", and the first failing tag throws. Otherwise
        // the whole set is assigned and updated is set for every passing tag. If an earlier tag
        // passed before a later one fails, the set has already been assigned. An empty set changes
        // nothing and leaves updated as it was.
        if (getTagIds() != null) {
            for (String tagId : getTagIds()) {
                if (!tagId.isEmpty() && !tagId.startsWith("tag")) {
                    invalidFields.add("tagId");
                    throw new InvalidInputException("Invalid TagId");
                } else {
                    artifactDO.setTagIds(getTagIds());
                    updated = true;
                }
            }
        }
        return updated;
    }

    /**
     * Copies title, description, group, customer, category and status when they differ, returning
     * true if any changed or else the updated value passed in. Title and description are skipped
     * when empty, so they cannot be cleared. The other four accept any non-null value, an empty
     * string included.
     */
    private boolean validateBasicFields(ArtifactDO artifactDO, boolean updated) {

        //title
        if (!StringUtil.isEmpty(getTitle()) && !getTitle().equals(artifactDO.getTitle())) {
            // The length check runs before the title is assigned. A 256-character title throws and
            // leaves the title untouched, though earlier fields are unaffected because the title
            // is handled first.
            if (getTitle().length() > 255) {
                throw new InvalidInputException("title", "Title cannot be more than 255 characters.");

            }
            artifactDO.setTitle(getTitle());
            updated = true;
        }
        // description
        if (!StringUtil.isEmpty(getDescription()) && !getDescription().equals(artifactDO.getDescription())) {
            artifactDO.setDescription(getDescription());
            updated = true;
        }
        //group
        if (getGroup() != null && !getGroup().equals(artifactDO.getGroup())) {
            artifactDO.setGroup(getGroup());
            updated = true;
        }
        //customer 
        if (getCustomer() != null && !getCustomer().equals(artifactDO.getCustomer())) {
            artifactDO.setCustomer(getCustomer());
            updated = true;
        }
        //category
        if (getCategory() != null && !getCategory().equals(artifactDO.getCategory())) {
            artifactDO.setCategory(getCategory());
            updated = true;
        }
        //Status
        if (getStatus() != null && !getStatus().equals(artifactDO.getStatus())) {
            artifactDO.setStatus(getStatus());
            updated = true;
        }
        return updated;
    }

}
