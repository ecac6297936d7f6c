/*
 * Holds the common fields of a request to create a tracker artifact, bound from JSON by Jackson
 * through the annotated constructor, and checks them in validate. Plain fields come from the
 * request body. The four key fields are excluded from JSON and stay null until a subclass fills
 * them after its own id checks. Subclasses call validate before setting those keys. Because
 * validate may rewrite effort and points, read those values only after it returns.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerKey;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

public class PostArtifactEntity extends Entity {

    /**
     * Title and description are the only fields validate requires; the other strings may be null.
     */
    private final String title;
    private final String description;
    private final String category;
    private final String group;
    private final String status;
    private final String customer;
    private final int priority;
    /**
     * Effort and points are not final because validate zeroes them when the matching auto-summing
     * flag is set.
     */
    private int estimatedEffort;
    private int remainingEffort;
    private final boolean autoSumming;
    private int points;
    private final boolean autoSummingPoints;
    private final String assignedTo;
    private final String releaseId;
    private final FlexFieldEntity[] flexfields;
    /**
     * Server-side keys that are never read from or written to JSON; subclasses build them from
     * validated id strings.
     */
    private TeamKey teamKey;
    private TrackerKey trackerKey;
    private PlanningFolderKey planningFolderKey;
    private ReleaseKey releaseKey;

    /**
     * Jackson calls this with each JSON property matched by name. Absent int and boolean
     * properties arrive as 0 and false, so a missing priority or effort looks the same as an
     * explicit zero.
     */
    @JsonCreator
    public PostArtifactEntity(
            @JsonProperty("title") String title,
            @JsonProperty("description") String description,
            @JsonProperty("category") String category,
            @JsonProperty("group") String group,
            @JsonProperty("status") String status,
            @JsonProperty("customer") String customer,
            @JsonProperty("priority") int priority,
            @JsonProperty("estimatedEffort") int estimatedEffort,
            @JsonProperty("remainingEffort") int remainingEffort,
            @JsonProperty("autoSumming") boolean autoSumming,
            @JsonProperty("points") int points,
            @JsonProperty("autoSummingPoints") boolean autoSummingPoints,
            @JsonProperty("assignedTo") String assignedTo,
            @JsonProperty("releaseId") String releaseId,
            @JsonProperty("flexfields") FlexFieldEntity[] flexfields
    ) {
        this.title = title;
        this.description = description;
        this.category = category;
        this.group = group;
        this.status = status;
        this.customer = customer;
        this.priority = priority;
        this.estimatedEffort = estimatedEffort;
        this.remainingEffort = remainingEffort;
        this.autoSumming = autoSumming;
        this.points = points;
        this.autoSummingPoints = autoSummingPoints;
        this.assignedTo = assignedTo;
        this.releaseId = releaseId;
        this.flexfields = flexfields;
    }

    @JsonProperty("title")
    @ApiModelProperty(value = "Title", required = true)
    public String getTitle() {
        return title;
    }

    @JsonProperty("description")
    @ApiModelProperty(value = "Description", required = true)
    public String getDescription() {
        return description;
    }

    @JsonProperty("category")
    @ApiModelProperty("Category")
    public String getCategory() {
        return category;
    }

    @JsonProperty("group")
    @ApiModelProperty("Group")
    public String getGroup() {
        return group;
    }

    @JsonProperty("status")
    @ApiModelProperty("Status")
    public String getStatus() {
        return status;
    }

    @JsonProperty("customer")
    @ApiModelProperty("Customer")
    public String getCustomer() {
        return customer;
    }

    @JsonProperty("priority")
    @ApiModelProperty("Priority")
    public int getPriority() {
        return priority;
    }

    @JsonProperty("estimatedEffort")
    @ApiModelProperty("Estimated Effort")
    public int getEstimatedEffort() {
        return estimatedEffort;
    }

    /**
     * Used by validate to clear the value when autoSumming is true.
     */
    public void setEstimatedEffort(int estimatedEffort) {
        this.estimatedEffort = estimatedEffort;
    }

    @JsonProperty("remainingEffort")
    @ApiModelProperty("Remaining Effort")
    public int getRemainingEffort() {
        return remainingEffort;
    }

    public void setRemainingEffort(int remainingEffort) {
        this.remainingEffort = remainingEffort;
    }

    @JsonProperty("autoSumming")
    @ApiModelProperty("Auto Summing")
    public boolean getAutoSumming() {
        return autoSumming;
    }

    @JsonProperty("points")
    @ApiModelProperty("Points")
    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    @JsonProperty("autoSummingPoints")
    @ApiModelProperty("Auto Summing Points")
    public boolean getAutoSummingPoints() {
        return autoSummingPoints;
    }

    @JsonProperty("assignedTo")
    @ApiModelProperty("Assigned To")
    public String getAssignedTo() {
        return assignedTo;
    }

    @JsonProperty("releaseId")
    @ApiModelProperty("Release Id")
    public String getReleaseId() {
        return releaseId;
    }

    @JsonProperty("flexfields")
    @ApiModelProperty("Flex fields")
    public FlexFieldEntity[] getFlexfields() {
        return flexfields;
    }

    /**
     * Marked JsonIgnore, so the key cannot come from the request body; it is only set through the
     * setter after id validation.
     */
    @JsonIgnore
    @ApiModelProperty(hidden = true, value = "Team key")
    public TeamKey getTeamKey() {
        return teamKey;
    }

    public void setTeamKey(TeamKey teamKey) {
        this.teamKey = teamKey;
    }

    @JsonIgnore
    @ApiModelProperty(hidden = true, value = "Team key")
    public PlanningFolderKey getPlanningFolderKey() {
        return planningFolderKey;
    }

    public void setPlanningFolderKey(PlanningFolderKey planningFolderKey) {
        this.planningFolderKey = planningFolderKey;
    }

    @JsonIgnore
    @ApiModelProperty(hidden = true, value = "Team key")
    public ReleaseKey getReleaseKey() {
        return releaseKey;
    }

    public void setReleaseKey(ReleaseKey releaseKey) {
        this.releaseKey = releaseKey;
    }

    @JsonIgnore
    @ApiModelProperty(hidden = true, value = "Tracker key")
    public TrackerKey getTrackerKey() {
        return trackerKey;
    }

    public void setTrackerKey(TrackerKey trackerKey) {
        this.trackerKey = trackerKey;
    }

    /**
     * Throws InvalidInputException at the first failing stage: empty required fields, then an
     * over-long title, then negative numbers. Each stage reports all of its failing field names
     * joined by commas; for example, an empty title and description give "title, description".
     */
    public void validate() {
        List<String> invalidFields = new ArrayList<>();
        // The emptiness checks run before the length check, which keeps title.length() from being
        // reached with a title that failed them.
        if (StringUtil.isEmpty(title)) {
            invalidFields.add("title");
        }
        if (StringUtil.isEmpty(description)) {
            invalidFields.add("description");
        }
        // The list is empty past this point, so it is reused below for the negative-value stage.
        if (!invalidFields.isEmpty()) {
            String[] paramArray = new String[invalidFields.size()];
            paramArray = invalidFields.toArray(paramArray);
            String params = String.join(", ", paramArray);
            throw new InvalidInputException(params, "Fields cannot be empty or null");
        }

        // A title of 255 characters passes; 256 or more is rejected.
        if (title.length() > 255) {
            throw new InvalidInputException("title", "Title cannot be more than 255 characters.");
        }

        // Zeroing happens before the sign check. With autoSummingPoints true, a negative points
        // value such as -3 is replaced by 0 and never reported.
        if (autoSummingPoints) {
            setPoints(0);
        }
        if (points < 0) {
            invalidFields.add("points");
        }

        // The same rule applies to effort: autoSumming clears both estimated and remaining effort,
        // so negatives in either are ignored.
        if (autoSumming) {
            setEstimatedEffort(0);
            setRemainingEffort(0);
        }
        if (estimatedEffort < 0) {
            invalidFields.add("estimatedEffort");
        }
        if (remainingEffort < 0) {
            invalidFields.add("remainingEffort");
        }

        // For example, points -3 with autoSummingPoints false and estimatedEffort -1 with
        // autoSumming false yield "points, estimatedEffort", in check order.
        if (!invalidFields.isEmpty()) {
            String[] paramArray = new String[invalidFields.size()];
            paramArray = invalidFields.toArray(paramArray);
            String params = String.join(", ", paramArray);
            throw new InvalidInputException(params, "Fields cannot be negative");
        }

    }
}
