/*
 * Carries the body of a request that creates a planning folder, including the id of the parent
 * folder it goes under. Jackson fills it through the @JsonCreator constructor, and validate
 * rejects a request whose title StringUtil.isEmpty reports as empty by raising
 * InvalidInputException for the title field. All other values are kept as given and exposed
 * through annotated getters, which also describe the model for Swagger.
 */
package com.galroto.ctf.rest.planning.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.axis.types.Entity;

@ApiModel(description = "Model for creating planning folder", value = "PostPlanningFolder")
@EntityVersion(1)
public class PostPlanningFolderEntity extends Entity {

    private static final long serialVersionUID = 0L;
    private String parentFolderId;
    private String name;
    private String title;
    private String description;
    /**
     * Only the dates are final. The constructor sets every field once, and this class has no
     * setters, so nothing here reassigns them.
     */
    private final Date startDate;
    private final Date endDate;
    private String status;
    /**
     * Primitive ints, unlike the patch model, so with Jackson's defaults an omitted capacity is
     * read as 0 and cannot be told apart from an explicit 0.
     */
    private int capacity;
    private int pointsCapacity;
    private String releaseId;
    private String trackerUnitId;
    private String burnViewMode;
    private String planningFolderType; 

    /**
     * Jackson calls this with values matched by their JSON names. No value is checked here; the
     * title check lives in validate.
     */
    @JsonCreator
    public PostPlanningFolderEntity(@JsonProperty("parentFolderId") String parentFolderId,
            @JsonProperty("title") String title, @JsonProperty("description") String description,
            @JsonProperty("startDate") Date startDate, @JsonProperty("endDate") Date endDate,
            @JsonProperty("status") String status, @JsonProperty("capacity") int capacity,
            @JsonProperty("pointsCapacity") int pointsCapacity, @JsonProperty("releaseId") String releaseId,
            @JsonProperty("trackerUnitId") String trackerUnitId, @JsonProperty("burnViewMode") String burnViewMode,
            @JsonProperty("planningFolderType") String planningFolderType) {
        super();
        this.parentFolderId = parentFolderId;
        this.title = title;
        this.description = description;
        this.startDate = startDate;
        this.endDate = endDate;
        this.status = status;
        this.capacity = capacity;
        this.pointsCapacity = pointsCapacity;
        this.releaseId = releaseId;
        this.burnViewMode = burnViewMode;
        this.trackerUnitId = trackerUnitId;
        this.planningFolderType = planningFolderType;
	
    }

    /**
     * The title is required here, and the whole check is handed to StringUtil.isEmpty. A failing
     * title produces an InvalidInputException whose field list is the single string title, with a
     * fixed message.
     */
    public void validate() {
        List<String> missingFields = new ArrayList<String>();

        if (StringUtil.isEmpty(title)) {
            missingFields.add("title");
        }

        if (!missingFields.isEmpty()) {
            String[] paramArray = new String[missingFields.size()];
            paramArray = missingFields.toArray(paramArray);
            String params = String.join(", ", paramArray);
            throw new InvalidInputException(params, "Title cannot be empty or null");
        }
    }

    @ApiModelProperty(value = "Title", dataType = "String", required = true)
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @ApiModelProperty(value = "Description", dataType = "String")
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @ApiModelProperty(value = "Status", dataType = "String", allowableValues = "Not Started, In progress, Closed")
    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    @ApiModelProperty(value = "Parent Folder Id", dataType = "String")
    @JsonProperty("parentFolderId")
    public String getParentFolderId() {
        return parentFolderId;
    }

    @ApiModelProperty(value = "Start Date", dataType = "Date")
    @JsonProperty("startDate")
    public Date getStartDate() {
        return startDate;
    }

    @ApiModelProperty(value = "End Date", dataType = "Date")
    @JsonProperty("endDate")
    public Date getEndDate() {
        return endDate;
    }

    /**
     * Swagger declares the type as Integer, but the getter returns an int, so the JSON always
     * carries a number, which is 0 when none was sent. getPointsCapacity behaves the same way.
     */
    @ApiModelProperty(value = "Capacity", dataType = "Integer")
    @JsonProperty("capacity")
    public int getCapacity() {
        return capacity;
    }

    @ApiModelProperty(value = "Points Capacity", dataType = "Integer")
    @JsonProperty("pointsCapacity")
    public int getPointsCapacity() {
        return pointsCapacity;
    }

    @ApiModelProperty(value = "Release Id", dataType = "String")
    @JsonProperty("releaseId")
    public String getReleaseId() {
        return releaseId;
    }

    @ApiModelProperty(value = "Burn View Mode", dataType = "String", allowableValues = "points, effort")
    @JsonProperty("burnViewMode")
    public String getBurnViewMode() {
        return burnViewMode;
    }

    @ApiModelProperty(value = "Tracker Unit Id", dataType = "String")
    @JsonProperty("trackerUnitId")
    public String getTrackerUnitId() {
        return trackerUnitId;
    }

    @ApiModelProperty(value = "Planning Folder type", dataType = "String", allowableValues = "standard, release, iteration")
    @JsonProperty("planningFolderType")
    public String getPlanningFolderType() {
        return planningFolderType;
    }
}
