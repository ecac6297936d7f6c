/*
 * Holds a read-only, versioned snapshot of a planning folder's summary figures for REST responses,
 * and builds it from PlanningFolderSummaryData. fromPlanningFolderSummaryData is the usual entry
 * point: it turns a null release path or release id into an empty string, folds open and closed
 * effort into single totals, stamps version 1 and adds a self link ending in /summary. Jackson
 * writes the object through the @JsonProperty getters and can rebuild it through the @JsonCreator
 * constructor, which also takes the _links map passed on to AbstractEntity. closeAsVersion returns
 * a fresh copy and accepts only version 1.
 */
package com.galroto.ctf.rest.planning.entities;

import com.galroto.ctf.dataobject.planning.PlanningFolderSummaryData;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.planning.controller.PlanningFolderController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;

import java.util.Date;

@ApiModel(description = "Model for showing Planning folder summary details", value = "GetPlanningFolderSummary")
@EntityVersion(1)
public class GetPlanningFolderSummaryEntity extends AbstractEntity {
	
    private String id;
    private String title;
    private String description;
    private String formattedDescription;
    /**
     * The field name has three n's, but the constructor parameter and the getter both bind it to
     * the JSON key planningFolderType, so the name on the wire is spelled normally.
     */
    private String plannningFolderType;
    private Date startDate;
    private Date endDate;
    private String releasePath;
    private String releaseId;
    /**
     * Filled from summaryData.getStatus() when built by the factory, and sent under the JSON key
     * pfStatus.
     */
    private String pfStatus;
    /**
     * capacity and pointsCapacity are primitives, so with Jackson's default settings a missing
     * JSON value becomes 0 rather than null.
     */
    private int capacity;
    private int pointsCapacity;
    private String trackerUnit;
    private int trackerUnitMultiplier;
    private int openArtifactsCount;
    private int closedArtifactsCount;
    /**
     * Six buckets of open artifact counts, one for each priority from 0 to 5. The factory fills
     * them from getOpenPriority0 through getOpenPriority5, and nothing here checks that they add
     * up to openArtifactsCount.
     */
    private int openArtifactsCountByPriority0;
    private int openArtifactsCountByPriority1;
    private int openArtifactsCountByPriority2;
    private int openArtifactsCountByPriority3;
    private int openArtifactsCountByPriority4;
    private int openArtifactsCountByPriority5;
    /**
     * When built by the factory, each of the three effort fields holds open plus closed effort.
     * For example, 5 open and 3 closed give 8.
     */
    private int estimatedEffort;
    private int remainingEffort;
    private int actualEffort;
    private int openPoints;
    private int closedPoints;
    /**
     * This is the only long counter, so the JSON value is read and written as a long rather than
     * an int.
     */
    private long velocity;
    /**
     * Schema version of this payload. The factory stores 1, and closeAsVersion copies the value
     * unchanged.
     */
    private int version;
    
    @JsonCreator
    public GetPlanningFolderSummaryEntity(@JsonProperty("id") String id, @JsonProperty("title") String title,
            @JsonProperty("description") String description, @JsonProperty("formattedDescription") String formattedDescription,
            @JsonProperty("planningFolderType") String plannningFolderType,
            @JsonProperty("startDate") Date startDate, @JsonProperty("endDate") Date endDate,
            @JsonProperty("releasePath") String releasePath, @JsonProperty("releaseId") String releaseId,
            @JsonProperty("pfStatus") String pfStatus, @JsonProperty("capacity") int capacity,
            @JsonProperty("pointsCapacity") int pointsCapacity, @JsonProperty("trackerUnit") String trackerUnit,
            @JsonProperty("trackerUnitMultiplier") int trackerUnitMultiplier,
            @JsonProperty("openArtifactsCount") int openArtifactsCount, @JsonProperty("closedArtifactsCount") int closedArtifactsCount,
            @JsonProperty("openArtifactsCountByPriority0") int openArtifactsCountByPriority0,
            @JsonProperty("openArtifactsCountByPriority1") int openArtifactsCountByPriority1,
            @JsonProperty("openArtifactsCountByPriority2") int openArtifactsCountByPriority2,
            @JsonProperty("openArtifactsCountByPriority3") int openArtifactsCountByPriority3,
            @JsonProperty("openArtifactsCountByPriority4") int openArtifactsCountByPriority4,
            @JsonProperty("openArtifactsCountByPriority5") int openArtifactsCountByPriority5,
            @JsonProperty("estimatedEffort") int estimatedEffort, @JsonProperty("remainingEffort") int remainingEffort,
            @JsonProperty("actualEffort") int actualEffort, @JsonProperty("openPoints") int openPoints,
            @JsonProperty("closedPoints") int closedPoints, @JsonProperty("velocity") long velocity,
            @JsonProperty("version") int version, @JsonProperty("_links") LinkMap links) {
        // AbstractEntity holds the links, not this class. closeAsVersion reads them back through
        // the inherited links field.
        super(links);
        this.id = id;
        this.title = title;
        this.description = description;
        this.formattedDescription = formattedDescription;
        this.plannningFolderType = plannningFolderType;
        this.startDate = startDate;
        this.endDate = endDate;
        this.releasePath = releasePath;
        this.releaseId = releaseId;
        this.pfStatus = pfStatus;
        this.capacity = capacity;
        this.pointsCapacity = pointsCapacity;
        this.trackerUnit = trackerUnit;
        this.trackerUnitMultiplier = trackerUnitMultiplier;
        this.openArtifactsCount = openArtifactsCount;
        this.closedArtifactsCount = closedArtifactsCount;
        this.openArtifactsCountByPriority0 = openArtifactsCountByPriority0;
        this.openArtifactsCountByPriority1 = openArtifactsCountByPriority1;
        this.openArtifactsCountByPriority2 = openArtifactsCountByPriority2;
        this.openArtifactsCountByPriority3 = openArtifactsCountByPriority3;
        this.openArtifactsCountByPriority4 = openArtifactsCountByPriority4;
        this.openArtifactsCountByPriority5 = openArtifactsCountByPriority5;
        this.estimatedEffort = estimatedEffort;
        this.remainingEffort = remainingEffort;
        this.actualEffort = actualEffort;
        this.openPoints = openPoints;
        this.closedPoints = closedPoints;
        this.velocity = velocity;
        this.version = version;
    }
    
    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @JsonProperty("formattedDescription")
    public String getFormattedDescription() {
        return formattedDescription;
    }
    
    @JsonProperty("planningFolderType")
    public String getPlannningFolderType() {
        return plannningFolderType;
    }

    @JsonProperty("pfStatus")
    public String getPfStatus() {
        return pfStatus;
    }

    @JsonProperty("startDate")
    public Date getStartDate() {
        return startDate;
    }

    @JsonProperty("endDate")
    public Date getEndDate() {
        return endDate;
    }

    /**
     * The int is returned boxed as Integer, so it is never null even though the type would allow
     * it. The same holds for getPointsCapacity.
     */
    @JsonProperty("capacity")
    public Integer getCapacity() {
        return capacity;
    }

    @JsonProperty("pointsCapacity")
    public Integer getPointsCapacity() {
        return pointsCapacity;
    }

    @JsonProperty("releaseId")
    public String getReleaseId() {
        return releaseId;
    }

    @JsonProperty("releasePath")
    public String getReleasePath() {
        return releasePath;
    }

    @JsonProperty("trackerUnit")
    public String getTrackerUnit() {
        return trackerUnit;
    }

    @JsonProperty("trackerUnitMultiplier")
    public int getTrackerUnitMultiplier() {
        return trackerUnitMultiplier;
    }
    
    @JsonProperty("version")
    public int getVersion() {
        return version;
    }

    @JsonProperty("openArtifactsCount")
    public int getOpenArtifactsCount() {
        return openArtifactsCount;
    }

    @JsonProperty("closedArtifactsCount")
    public int getClosedArtifactsCount() {
        return closedArtifactsCount;
    }

    @JsonProperty("estimatedEffort")
    public int getEstimatedEffort() {
        return estimatedEffort;
    }
    
    @JsonProperty("remainingEffort")
    public int getRemainingEffort() {
        return remainingEffort;
    }
    
    @JsonProperty("actualEffort")
    public int getActualEffort() {
        return actualEffort;
    }

    @JsonProperty("openPoints")
    public int getOpenPoints() {
        return openPoints;
    }
    
    @JsonProperty("closedPoints")
    public int getClosedPoints() {
        return closedPoints;
    }

    @JsonProperty("openArtifactsCountByPriority0")
    public int getOpenArtifactsCountByPriority0() {
        return openArtifactsCountByPriority0;
    }
    
    @JsonProperty("openArtifactsCountByPriority1")
    public int getOpenArtifactsCountByPriority1() {
        return openArtifactsCountByPriority1;
    }
    
    @JsonProperty("openArtifactsCountByPriority2")
    public int getOpenArtifactsCountByPriority2() {
        return openArtifactsCountByPriority2;
    }
    
    @JsonProperty("openArtifactsCountByPriority3")
    public int getOpenArtifactsCountByPriority3() {
        return openArtifactsCountByPriority3;
    }
    
    @JsonProperty("openArtifactsCountByPriority4")
    public int getOpenArtifactsCountByPriority4() {
        return openArtifactsCountByPriority4;
    }
    
    @JsonProperty("openArtifactsCountByPriority5")
    public int getOpenArtifactsCountByPriority5() {
        return openArtifactsCountByPriority5;
    }

    @JsonProperty("velocity")
    public long getVelocity() {
        return velocity;
    }
        
    /**
     * Builds a new entity with every field and the link map of this one. Any version other than 1
     * ends in IllegalArgumentException before anything is built; for example, closeAsVersion(2)
     * throws. The argument is only checked, and the copy takes its version from getVersion().
     */
    public GetPlanningFolderSummaryEntity closeAsVersion(int version) {
        if (version != 1) throw new IllegalArgumentException();
        // getCapacity and getPointsCapacity return Integer, and the values unbox back into the int
        // parameters here. A new instance is returned and this one is left unchanged.
        return new GetPlanningFolderSummaryEntity(
                this.getId(),
                this.getTitle(),
                this.getDescription(),
                this.getFormattedDescription(),
                this.getPlannningFolderType(),
                this.getStartDate(),
                this.getEndDate(),
                this.getReleasePath(),
                this.getReleaseId(),
                this.getPfStatus(),
                this.getCapacity(),
                this.getPointsCapacity(),
                this.getTrackerUnit(),
                this.getTrackerUnitMultiplier(),
                this.getOpenArtifactsCount(),
                this.getClosedArtifactsCount(),
                this.getOpenArtifactsCountByPriority0(),
                this.getOpenArtifactsCountByPriority1(),
                this.getOpenArtifactsCountByPriority2(),
                this.getOpenArtifactsCountByPriority3(),
                this.getOpenArtifactsCountByPriority4(),
                this.getOpenArtifactsCountByPriority5(),
                this.getEstimatedEffort(),
                this.getRemainingEffort(),
                this.getActualEffort(),
                this.getOpenPoints(),
                this.getClosedPoints(),
                this.getVelocity(),
                this.getVersion(),
                this.links);
    }
    
	/**
	 * Builds the response entity from a summary data object plus a description the caller has
	 * already formatted, which is stored as given. summaryData is dereferenced without a null
	 * check, so it must not be null.
	 */
	public static GetPlanningFolderSummaryEntity fromPlanningFolderSummaryData(PlanningFolderSummaryData summaryData,
	        String formattedDescription) {
	    
	    // A null release path becomes an empty string, so clients get an empty releasePath when no
	    // release is set. Otherwise the folder path string of the path object is used.
	    String folderPath = summaryData.getReleasePath() == null ? "" : summaryData.getReleasePath().getFolderPathString();
	    // Same treatment for the release id: null becomes an empty string, and any other value
	    // passes through unchanged.
	    String releaseId = summaryData.getReleaseId() == null ? "" : summaryData.getReleaseId();
	    // Open and closed parts are added together; for example, open 12 and closed 4 give 16. The
	    // split is not kept, and the same is done for remaining and actual effort on the next two
	    // lines.
	    int estimatedEffort = summaryData.getOpenEstimatedEffort() + summaryData.getClosedEstimatedEffort();
	    int remainingEffort = summaryData.getOpenRemainingEffort() + summaryData.getClosedRemainingEffort();
	    int actualEffort = summaryData.getOpenActualEffort() + summaryData.getClosedActualEffort();

	    // getTotalOpen and getTotalClosed feed the open and closed artifact counts. The version is
	    // fixed at 1, and the self link is the planning folder's item href for this id with
	    // /summary appended.
	    return new GetPlanningFolderSummaryEntity(summaryData.getId(), summaryData.getTitle(), summaryData.getDescription(),
	            formattedDescription, summaryData.getPlanningFolderType(), summaryData.getStartDate(), summaryData.getEndDate(),
	            folderPath, releaseId, summaryData.getStatus(), 
                summaryData.getCapacity(), summaryData.getPointsCapacity(),	
                summaryData.getTrackerUnitName(), summaryData.getTrackerUnitMultiplier(),
                summaryData.getTotalOpen(), summaryData.getTotalClosed(),
                summaryData.getOpenPriority0(), summaryData.getOpenPriority1(),
                summaryData.getOpenPriority2(), summaryData.getOpenPriority3(),
                summaryData.getOpenPriority4(), summaryData.getOpenPriority5(),
                estimatedEffort, remainingEffort, actualEffort, summaryData.getOpenPoints(),
                summaryData.getClosedPoints(), summaryData.getVelocity(), 1,
                new LinkMap().add("self", PlanningFolderController.itemLink(summaryData.getId()).getHref() + "/summary"));
	}  
}
