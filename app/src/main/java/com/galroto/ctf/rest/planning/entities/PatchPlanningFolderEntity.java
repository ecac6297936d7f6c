/*
 * Carries a partial update to a planning folder, where every property is optional and a null one
 * means leave that attribute unchanged. validate rejects only a title that is present but empty.
 * updateChanges compares the patch with an existing PlanningFolderDO, writes each differing value
 * into it, and reports whether anything was written. For the release, tracker unit and folder
 * type, it compares the raw strings but writes the key or enum values the caller passes in, so the
 * caller resolves those values before the call.
 */
package com.galroto.ctf.rest.planning.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.common.util.EnumPlanningFolderType;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.TrackerUnitKey;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@ApiModel(value = "PatchPlanningFolder", description = "Model for updating planning folder")
@EntityVersion(1)
public class PatchPlanningFolderEntity {

    private String title;
    private String description;
    private Date startDate;
    private Date endDate;
    private String status;
    /**
     * Wrapper types, so an omitted capacity stays null and updateChanges can tell it apart from an
     * explicit 0.
     */
    private Integer capacity;
    private Integer pointsCapacity;
    private String releaseId;
    private String trackerUnitId;
    private String burnViewMode;
    private String planningFolderType;

    /**
     * Stores every value unchecked. Properties absent from the JSON arrive as null, which
     * updateChanges treats as no change.
     */
    @JsonCreator
    public PatchPlanningFolderEntity(@JsonProperty("title") String title,
            @JsonProperty("description") String description,
            @JsonProperty("startDate") Date startDate,
            @JsonProperty("endDate") Date endDate,
            @JsonProperty("status") String status,
            @JsonProperty("capacity") Integer capacity,
            @JsonProperty("pointsCapacity") Integer pointsCapacity,
            @JsonProperty("releaseId") String releaseId,
            @JsonProperty("trackerUnitId") String trackerUnitId,
            @JsonProperty("burnViewMode") String burnViewMode,
            @JsonProperty("planningFolderType") String planningFolderType) {
        super();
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
     * A null title passes, because a patch without a title leaves it unchanged; only an empty
     * string fails. The exception carries the list of failing fields, which here can only be
     * title, together with a fixed message.
     */
    public void validate() {

        List<String> missingFields = new ArrayList<String>();

        if (title != null && title.length() == 0) {
            missingFields.add("title");
        }
       
        // The failing field names are joined with a comma and a space, so the single entry [title]
        // becomes the string title.
        if (!missingFields.isEmpty()) {
            String[] paramArray = new String[missingFields.size()];
            paramArray = missingFields.toArray(paramArray);
            String params = String.join(", ", paramArray);
            throw new InvalidInputException(params, "Title cannot be empty");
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
    
    @ApiModelProperty(value = "Capacity", dataType = "Integer")
    @JsonProperty("capacity")
    public Integer getCapacity() {
        return capacity;
    }
    
    @ApiModelProperty(value = "Points Capacity", dataType = "Integer")
    @JsonProperty("pointsCapacity")
    public Integer getPointsCapacity() {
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
      
    /**
     * Returns true if at least one attribute of pfDO was changed. It returns false when every
     * property was null or matched the stored value, which tells the caller whether pfDO was
     * touched. pfDO is modified in place, and each property is checked on its own, so a partial
     * patch changes only the attributes it carries.
     */
    public boolean updateChanges(PlanningFolderDO pfDO,
            ReleaseKey releaseKey, TrackerUnitKey trackerUnitKey, EnumPlanningFolderType planningFolderType) {
        
        boolean result = false;

        // The title is applied only when StringUtil.isEmpty reports it as non-empty and it differs
        // from the stored title.
        if(!StringUtil.isEmpty(getTitle()) && !getTitle().equals(pfDO.getTitle())) {
            pfDO.setTitle(getTitle());
            result = true;
        }
        if(getDescription() != null && !getDescription().equals(pfDO.getDescription())) {
            pfDO.setDescription(getDescription());
            result = true;
        }
        if(getStatus() != null && !getStatus().equals(pfDO.getStatus())) {
            pfDO.setStatus(getStatus());
            result = true;
        }
        if(getStartDate() != null && !getStartDate().equals(pfDO.getStartDate())) {
            pfDO.setStartDate(getStartDate());
            result = true;
        }            
        
        if(getEndDate() != null && !getEndDate().equals(pfDO.getEndDate())) {
            pfDO.setEndDate(getEndDate());
            result = true;
        }
        // Compared by int value after unboxing. A patch capacity of 10 against a stored 8 sets 10
        // and marks a change, while 8 against 8 does nothing.
        if(getCapacity() != null && getCapacity().intValue() != pfDO.getCapacity()) {
            pfDO.setCapacity(getCapacity());
            result = true;
        }
        if(getPointsCapacity() != null && getPointsCapacity().intValue() != pfDO.getPointsCapacity()) {
            pfDO.setPointsCapacity(getPointsCapacity());
            result = true;
        }
        // The decision uses the release id string, but the value written is the releaseKey
        // argument, so the caller passes the key that matches getReleaseId(). The tracker unit and
        // planning folder type below follow the same pattern with trackerUnitKey and the enum
        // argument.
        if(getReleaseId() != null && !getReleaseId().equals(pfDO.getReleaseId())) {
            pfDO.setReleaseId(releaseKey);
            result = true;
        }
        if(getBurnViewMode() != null && !getBurnViewMode().equals(pfDO.getBurndownViewMode())) {
            pfDO.setBurndownViewMode(getBurnViewMode());
            result = true;
        }
        if(getTrackerUnitId() != null && !getTrackerUnitId().equals(pfDO.getTrackerUnitId())) {
            pfDO.setTrackerUnitId(trackerUnitKey);
            result = true;
        }
        if(getPlanningFolderType() != null && !getPlanningFolderType().equals(pfDO.getPlanningFolderType())) {
            pfDO.setPlanningFolderType(planningFolderType);
            result = true;
        }
        return result;
    }
}
