/*
 * Builds the summary model of one tracker: its identity and description, its project, and counts
 * and points of open and closed artifacts, with open artifacts also counted per priority 0 through
 * 5. build merges three sources: the TrackerDO (id, title, description, icon, version,
 * pointsDisabled), a TrackerSummaryData (unit name, project data and all counts), and a formatted
 * description the caller has already prepared. It attaches a single self link from getLinks and
 * finally passes the result through closeAsVersion. Instances are immutable, and Jackson
 * serialises and rebuilds them through the annotated getters and constructor.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.dataobject.tracker.TrackerSummaryData;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.tracker.controller.TrackerSummaryController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.tracker.TrackerDO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "TrackerSummary", description = "Model describes the Tracker summary details")
@EntityVersion(1)
public class GetTrackerSummaryEntity extends AbstractEntity {
    /**
     * Holds TrackerDO.getId() as a string; getLinks uses the same string for the self link.
     */
    private final String trackerId;
    private final String trackerTitle;
    private final String trackerDescription;
    /**
     * Supplied by the caller of build rather than read from the TrackerDO, so it may differ from
     * trackerDescription in form.
     */
    private final String trackerFormattedDescription;
    private final String trackerIcon;
    /**
     * Taken from TrackerSummaryData.getTrackerUnitName, not from the TrackerDO.
     */
    private final String trackerUnitName;
    /**
     * The tracker's own version from TrackerDO.getVersion, distinct from the resource version
     * passed to build and closeAsVersion.
     */
    private final int trackerVersion;
    /**
     * projectId, projectPath and projectTitle all come from the TrackerSummaryData as strings.
     */
    private final String projectId;
    private final String projectPath;
    private final String projectTitle;
    /**
     * Copied from TrackerDO.getPointsDisabled; the points fields below are stored whatever this
     * flag says.
     */
    private final boolean pointsDisabled;
    /**
     * The closed and open counts and points map one-to-one onto getClosed, getClosedPoints,
     * getOpen and getOpenPoints of TrackerSummaryData.
     */
    private final int closedArtifactsCount;
    private final int closedArtifactsPoints;
    private final int openArtifactsCount;
    private final int openArtifactsPoints;
    /**
     * One field per priority 0 through 5, filled in build from getOpenPriority0 through
     * getOpenPriority5 in the same order. A priority outside that range has no field here.
     */
    private final int openArtifactsCountByPriority0;
    private final int openArtifactsCountByPriority1;
    private final int openArtifactsCountByPriority2;
    private final int openArtifactsCountByPriority3;
    private final int openArtifactsCountByPriority4;
    private final int openArtifactsCountByPriority5;

    /**
     * Jackson rebuilds the summary through this constructor. A missing int or boolean property
     * becomes 0 or false, and a missing "_links" becomes null.
     */
    @JsonCreator
    public GetTrackerSummaryEntity(
            @JsonProperty("trackerId") String trackerId,
            @JsonProperty("trackerTitle") String trackerTitle,
            @JsonProperty("trackerDescription") String trackerDescription,
            @JsonProperty("trackerFormattedDescription") String trackerFormattedDescription,
            @JsonProperty("trackerIcon") String trackerIcon,
            @JsonProperty("trackerUnitName") String trackerUnitName,
            @JsonProperty("trackerVersion") int trackerVersion,
            @JsonProperty("projectId") String projectId,
            @JsonProperty("projectPath") String projectPath,
            @JsonProperty("projectTitle") String projectTitle,
            @JsonProperty("pointsDisabled") boolean pointsDisabled,
            @JsonProperty("closedArtifactsCount") int closedArtifactsCount,
            @JsonProperty("closedArtifactsPoints") int closedArtifactsPoints,
            @JsonProperty("openArtifactsCount") int openArtifactsCount,
            @JsonProperty("openArtifactsPoints") int openArtifactsPoints,
            @JsonProperty("openArtifactsCountByPriority0") int openArtifactsCountByPriority0,
            @JsonProperty("openArtifactsCountByPriority1") int openArtifactsCountByPriority1,
            @JsonProperty("openArtifactsCountByPriority2") int openArtifactsCountByPriority2,
            @JsonProperty("openArtifactsCountByPriority3") int openArtifactsCountByPriority3,
            @JsonProperty("openArtifactsCountByPriority4") int openArtifactsCountByPriority4,
            @JsonProperty("openArtifactsCountByPriority5") int openArtifactsCountByPriority5,
            @JsonProperty("_links") LinkMap links
    ) {
        // links is passed on as given; unlike the tracker entity, closeAsVersion here never fills
        // in missing links.
        super(links);
        this.trackerId = trackerId;
        this.trackerTitle = trackerTitle;
        this.trackerDescription = trackerDescription;
        this.trackerFormattedDescription = trackerFormattedDescription;
        this.trackerIcon = trackerIcon;
        this.trackerUnitName = trackerUnitName;
        this.trackerVersion = trackerVersion;
        this.projectId = projectId;
        this.projectPath = projectPath;
        this.projectTitle = projectTitle;
        this.pointsDisabled = pointsDisabled;
        this.closedArtifactsCount = closedArtifactsCount;
        this.closedArtifactsPoints = closedArtifactsPoints;
        this.openArtifactsCount = openArtifactsCount;
        this.openArtifactsPoints = openArtifactsPoints;
        this.openArtifactsCountByPriority0 = openArtifactsCountByPriority0;
        this.openArtifactsCountByPriority1 = openArtifactsCountByPriority1;
        this.openArtifactsCountByPriority2 = openArtifactsCountByPriority2;
        this.openArtifactsCountByPriority3 = openArtifactsCountByPriority3;
        this.openArtifactsCountByPriority4 = openArtifactsCountByPriority4;
        this.openArtifactsCountByPriority5 = openArtifactsCountByPriority5;
    }

    @ApiModelProperty(value = "trackerId")
    @JsonProperty("trackerId")
    public String getTrackerId() {
        return trackerId;
    }

    @ApiModelProperty(value = "trackerTitle")
    @JsonProperty("trackerTitle")
    public String getTrackerTitle() {
        return trackerTitle;
    }

    @ApiModelProperty(value = "trackerDescription")
    @JsonProperty("trackerDescription")
    public String getTrackerDescription() {
        return trackerDescription;
    }

    @ApiModelProperty(value = "trackerFormattedDescription")
    @JsonProperty("trackerFormattedDescription")
    public String getTrackerFormattedDescription() {
        return trackerFormattedDescription;
    }

    @ApiModelProperty(value = "trackerIcon")
    @JsonProperty("trackerIcon")
    public String getTrackerIcon() {
        return trackerIcon;
    }

    @ApiModelProperty(value = "trackerUnitName")
    @JsonProperty("trackerUnitName")
    public String getTrackerUnitName() {
        return trackerUnitName;
    }

    @ApiModelProperty(value = "trackerVersion")
    @JsonProperty("trackerVersion")
    public int getTrackerVersion() {
        return trackerVersion;
    }

    @ApiModelProperty(value = "projectId")
    @JsonProperty("projectId")
    public String getProjectId() {
        return projectId;
    }

    @ApiModelProperty(value = "projectPath")
    @JsonProperty("projectPath")
    public String getProjectPath() {
        return projectPath;
    }

    @ApiModelProperty(value = "projectTitle")
    @JsonProperty("projectTitle")
    public String getProjectTitle() {
        return projectTitle;
    }

    /**
     * Written as "pointsDisabled" because of the explicit JsonProperty, even though the getter is
     * named isPointsDisabled.
     */
    @ApiModelProperty(value = "pointsDisabled")
    @JsonProperty("pointsDisabled")
    public boolean isPointsDisabled() {
        return pointsDisabled;
    }

    @ApiModelProperty(value = "closedArtifactsCount")
    @JsonProperty("closedArtifactsCount")
    public int getClosedArtifactsCount() {
        return closedArtifactsCount;
    }

    @ApiModelProperty(value = "closedArtifactsPoints")
    @JsonProperty("closedArtifactsPoints")
    public int getClosedArtifactsPoints() {
        return closedArtifactsPoints;
    }

    @ApiModelProperty(value = "openArtifactsCount")
    @JsonProperty("openArtifactsCount")
    public int getOpenArtifactsCount() {
        return openArtifactsCount;
    }

    @ApiModelProperty(value = "openArtifactsPoints")
    @JsonProperty("openArtifactsPoints")
    public int getOpenArtifactsPoints() {
        return openArtifactsPoints;
    }

    @ApiModelProperty(value = "openArtifactsCountByPriority0")
    @JsonProperty("openArtifactsCountByPriority0")
    public int getOpenArtifactsCountByPriority0() {
        return openArtifactsCountByPriority0;
    }

    @ApiModelProperty(value = "openArtifactsCountByPriority1")
    @JsonProperty("openArtifactsCountByPriority1")
    public int getOpenArtifactsCountByPriority1() {
        return openArtifactsCountByPriority1;
    }

    @ApiModelProperty(value = "openArtifactsCountByPriority2")
    @JsonProperty("openArtifactsCountByPriority2")
    public int getOpenArtifactsCountByPriority2() {
        return openArtifactsCountByPriority2;
    }

    @ApiModelProperty(value = "openArtifactsCountByPriority3")
    @JsonProperty("openArtifactsCountByPriority3")
    public int getOpenArtifactsCountByPriority3() {
        return openArtifactsCountByPriority3;
    }

    @ApiModelProperty(value = "openArtifactsCountByPriority4")
    @JsonProperty("openArtifactsCountByPriority4")
    public int getOpenArtifactsCountByPriority4() {
        return openArtifactsCountByPriority4;
    }

    @ApiModelProperty(value = "openArtifactsCountByPriority5")
    @JsonProperty("openArtifactsCountByPriority5")
    public int getOpenArtifactsCountByPriority5() {
        return openArtifactsCountByPriority5;
    }

    /**
     * Copies every field and the current links into a new summary for resource version 1. Any
     * other version throws.
     */
    public GetTrackerSummaryEntity closeAsVersion(int version) {
        if (version == 1) {
            // Argument order must match the constructor exactly. Many parameters share the int
            // type, so swapping two counts would still compile.
            return new GetTrackerSummaryEntity(
                    getTrackerId(),
                    getTrackerTitle(),
                    getTrackerDescription(),
                    getTrackerFormattedDescription(),
                    getTrackerIcon(),
                    getTrackerUnitName(),
                    getTrackerVersion(),
                    getProjectId(),
                    getProjectPath(),
                    getProjectTitle(),
                    isPointsDisabled(),
                    getClosedArtifactsCount(),
                    getClosedArtifactsPoints(),
                    getOpenArtifactsCount(),
                    getOpenArtifactsPoints(),
                    getOpenArtifactsCountByPriority0(),
                    getOpenArtifactsCountByPriority1(),
                    getOpenArtifactsCountByPriority2(),
                    getOpenArtifactsCountByPriority3(),
                    getOpenArtifactsCountByPriority4(),
                    getOpenArtifactsCountByPriority5(),
                    links
            );
        }
        // Thrown with no message for any resource version other than 1.
        throw new IllegalArgumentException();
    }

    /**
     * Assembles a summary and then calls closeAsVersion(version), so an unsupported version fails
     * only after the first instance has been built.
     */
    public static GetTrackerSummaryEntity build(TrackerDO trackerDO,
    TrackerSummaryData summaryData, String formattedDescription, int version) {
        // The tracker id string is computed twice: once for the field and once for the self link.
        GetTrackerSummaryEntity summary  = new GetTrackerSummaryEntity(
            trackerDO.getId().toString(),
            trackerDO.getTitle(),
            trackerDO.getDescription(),
            formattedDescription,
            trackerDO.getIcon(),
            summaryData.getTrackerUnitName(),
            trackerDO.getVersion(),
            summaryData.getProjectId(),
            summaryData.getProjectPath(),
            summaryData.getProjectTitle(),
            trackerDO.getPointsDisabled(),
            summaryData.getClosed(),
            summaryData.getClosedPoints(),
            summaryData.getOpen(),
            summaryData.getOpenPoints(),
            summaryData.getOpenPriority0(),
            summaryData.getOpenPriority1(),
            summaryData.getOpenPriority2(),
            summaryData.getOpenPriority3(),
            summaryData.getOpenPriority4(),
            summaryData.getOpenPriority5(),
            getLinks(trackerDO.getId().toString())
        );
        // The returned object is the copy made by closeAsVersion, not the instance built above.
        return summary.closeAsVersion(version);
    }
    
    /**
     * Returns a map holding only a self link to TrackerSummaryController for the given tracker id.
     */
    public static LinkMap getLinks(String trackerId) {
        LinkMap result = new LinkMap();
        result.addSelf(Link.to(TrackerSummaryController.class, trackerId));
        return result;
    }
}
