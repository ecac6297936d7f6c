/*
 * Immutable REST representation of a tracker artifact, filled either by Jackson through the
 * annotated constructor or by fromArtifactRow from a service-layer ArtifactRow. fromArtifactRow
 * turns the row's object ids into GUID strings and its item path into a path string, then passes
 * the result to closeAsVersion. closeAsVersion checks the requested representation version and
 * returns a field-for-field copy. Getters carrying @JsonProperty define the serialized names, and
 * the class-level NON_NULL inclusion leaves every null property out of the JSON, so missing ids,
 * dates or efforts simply do not appear.
 */
package com.galroto.ctf.rest.frs.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.jalvinex.sf.server.services.tracker.ArtifactRow;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * Every field is final and set only in the constructor, so an instance never changes after
 * creation; any variant comes from closeAsVersion building a new object.
 */
@SuppressWarnings("unused")
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GetArtifactEntity extends AbstractEntity {
    private final String id;
    private final String title;
    private final String name;
    private final String status;
    private final String statusClass;
    private final String statusId;
    private final Integer priority;
    private final String artifactGroup;
    private final String category;
    private final String customer;
    private final String description;
    private final String submittedByFullname;

    private final String submittedByUsername;

    private final Date submittedDate;
    private final String assignedToFullname;
    private final String assignedToUsername;
    /**
     * Holds the GUID string of the row's monitoring user id, or null when the row has none.
     */
    private final String monitoringUserId;
    private final Date lastModifiedDate;
    private final Date closeDate;
    private final Integer estimatedEffort;
    private final Integer actualEffort;
    private final Integer remainingEffort;
    private final Boolean autosumming;
    private final Boolean autosummingPoints;
    /**
     * A primitive, unlike the other numeric fields, so it is never null and the NON_NULL rule
     * never drops it from the output.
     */
    private final int points;

    private final String projectId;
    private final String projectPathString;
    private final String projectTitle;
    private final String folderId;

    private final String folderPathString;
    private final String folderTitle;
    /**
     * Holds the path string of the row's item path, not the path object itself.
     */
    private final String itemPath;
    private final String planningFolderId;
    private final String planningFolderTitle;
    private final String teamId;

    private final String teamTitle;

    /**
     * Stays null for entities made by fromArtifactRow, so the version property is then left out of
     * the JSON.
     */
    private final Integer version;
    /**
     * The constructor takes searchScore before version, the reverse of this field order; callers
     * must follow the constructor's order, as closeAsVersion does.
     */
    private final Float searchScore;

    /**
     * Used by Jackson when reading JSON, with the hypermedia links read from the _links property;
     * each argument is stored exactly as given, with no checks and no defaults.
     */
    @JsonCreator
    public GetArtifactEntity(
            @JsonProperty("id") String id,
            @JsonProperty("title") String title,
            @JsonProperty("name") String name,
            @JsonProperty("status") String status,
            @JsonProperty("statusClass") String statusClass,
            @JsonProperty("statusId") String statusId,
            @JsonProperty("priority") Integer priority,
            @JsonProperty("artifactGroup") String artifactGroup,
            @JsonProperty("category") String category,
            @JsonProperty("customer") String customer,
            @JsonProperty("description") String description,
            @JsonProperty("submittedByFullname") String submittedByFullname,
            @JsonProperty("submittedByUsername") String submittedByUsername,
            @JsonProperty("submittedDate") Date submittedDate,
            @JsonProperty("assignedToFullname") String assignedToFullname,
            @JsonProperty("assignedToUsername") String assignedToUsername,
            @JsonProperty("monitoringUserId") String monitoringUserId,
            @JsonProperty("lastModifiedDate") Date lastModifiedDate,
            @JsonProperty("closeDate") Date closeDate,
            @JsonProperty("estimatedEffort") Integer estimatedEffort,
            @JsonProperty("actualEffort") Integer actualEffort,
            @JsonProperty("remainingEffort") Integer remainingEffort,
            @JsonProperty("autosumming") Boolean autosumming,
            @JsonProperty("autosummingPoints") Boolean autosummingPoints,
            @JsonProperty("points") int points,
            @JsonProperty("projectId") String projectId,
            @JsonProperty("projectPathString") String projectPathString,
            @JsonProperty("projectTitle") String projectTitle,
            @JsonProperty("folderId") String folderId,
            @JsonProperty("folderPathString") String folderPathString,
            @JsonProperty("folderTitle") String folderTitle,
            @JsonProperty("itemPath") String itemPath,
            @JsonProperty("planningFolderId") String planningFolderId,
            @JsonProperty("planningFolderTitle") String planningFolderTitle,
            @JsonProperty("teamId") String teamId,
            @JsonProperty("teamTitle") String teamTitle,
            @JsonProperty("searchScore") Float searchScore,
            @JsonProperty("version") Integer version,
            @JsonProperty("_links") LinkMap links) {
        // The links are held by AbstractEntity and read back through getLinks when closeAsVersion
        // copies the entity.
        super(links);
        this.id = id;
        this.title = title;
        this.name = name;
        this.status = status;
        this.statusClass = statusClass;
        this.statusId = statusId;
        this.priority = priority;
        this.artifactGroup = artifactGroup;
        this.category = category;
        this.customer = customer;
        this.description = description;
        this.submittedByFullname = submittedByFullname;
        this.submittedByUsername = submittedByUsername;
        this.submittedDate = submittedDate;
        this.assignedToFullname = assignedToFullname;
        this.assignedToUsername = assignedToUsername;
        this.monitoringUserId = monitoringUserId;
        this.lastModifiedDate = lastModifiedDate;
        this.closeDate = closeDate;
        this.estimatedEffort = estimatedEffort;
        this.actualEffort = actualEffort;
        this.remainingEffort = remainingEffort;
        this.autosumming = autosumming;
        this.autosummingPoints = autosummingPoints;
        this.points = points;
        this.projectId = projectId;
        this.projectPathString = projectPathString;
        this.projectTitle = projectTitle;
        this.folderId = folderId;
        this.folderPathString = folderPathString;
        this.folderTitle = folderTitle;
        this.itemPath = itemPath;
        this.planningFolderId = planningFolderId;
        this.planningFolderTitle = planningFolderTitle;
        this.teamId = teamId;
        this.teamTitle = teamTitle;
        this.version = version;
        this.searchScore = searchScore;
    }

    @ApiModelProperty(
            value = "TeamForge id",
            name = "id",
            required = true)
    @JsonProperty("id")
    public String getJsonSafeId() {
        if (id == null) {
            return null;
        }
        return id.toString();
    }

    /**
     * required = true only marks the property as required in the generated Swagger model; the
     * getter still returns null when no title was given.
     */
    @ApiModelProperty(
            required = true)
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @ApiModelProperty()
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @ApiModelProperty(
            required = true)
    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    @ApiModelProperty(
            required = true)
    @JsonProperty("projectId")
    public String getProjectId() {
        return projectId;
    }

    @ApiModelProperty(
            required = true)
    @JsonProperty("lastModifiedDate")
    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    @JsonProperty("version")
    public Integer getVersion() {
        return version;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("statusClass")
    public String getStatusClass() {
        return statusClass;
    }

    @JsonProperty("statusId")
    public String getStatusId() {
        // Returns the GUID string of the row's status id, or null, which the NON_NULL rule then
        // omits.
        return statusId;
    }

    @JsonProperty("priority")
    public Integer getPriority() {
        return priority;
    }

    @JsonProperty("artifactGroup")
    public String getArtifactGroup() {
        return artifactGroup;
    }

    @JsonProperty("category")
    public String getCategory() {
        return category;
    }

    @JsonProperty("customer")
    public String getCustomer() {
        return customer;
    }

    @JsonProperty("submittedByFullname")
    public String getSubmittedByFullname() {
        return submittedByFullname;
    }

    @JsonProperty("submittedByUsername")
    public String getSubmittedByUsername() {
        return submittedByUsername;
    }

    @JsonProperty("submittedDate")
    public Date getSubmittedDate() {
        return submittedDate;
    }

    @JsonProperty("assignedToFullname")
    public String getAssignedToFullname() {
        return assignedToFullname;
    }

    @JsonProperty("assignedToUsername")
    public String getAssignedToUsername() {
        return assignedToUsername;
    }

    @JsonProperty("monitoringUserId")
    public String getMonitoringUserId() {
        return monitoringUserId;
    }

    @JsonProperty("closeDate")
    public Date getCloseDate() {
        return closeDate;
    }

    @JsonProperty("estimatedEffort")
    public Integer getEstimatedEffort() {
        return estimatedEffort;
    }

    @JsonProperty("actualEffort")
    public Integer getActualEffort() {
        return actualEffort;
    }

    @JsonProperty("remainingEffort")
    public Integer getRemainingEffort() {
        return remainingEffort;
    }

    @JsonProperty("autosumming")
    public Boolean getAutosumming() {
        return autosumming;
    }

    @JsonProperty("autosummingPoints")
    public Boolean getAutosummingPoints() {
        return autosummingPoints;
    }

    @JsonProperty("points")
    public int getPoints() {
        return points;
    }

    @JsonProperty("projectPathString")
    public String getProjectPathString() {
        return projectPathString;
    }

    @JsonProperty("projectTitle")
    public String getProjectTitle() {
        return projectTitle;
    }

    @JsonProperty("folderId")
    public String getFolderId() {
        return folderId;
    }

    @JsonProperty("folderPathString")
    public String getFolderPathString() {
        return folderPathString;
    }

    @JsonProperty("folderTitle")
    public String getFolderTitle() {
        return folderTitle;
    }

    @JsonProperty("itemPath")
    public String getItemPath() {
        return itemPath;
    }

    @JsonProperty("planningFolderId")
    public String getPlanningFolderId() {
        return planningFolderId;
    }

    @JsonProperty("planningFolderTitle")
    public String getPlanningFolderTitle() {
        return planningFolderTitle;
    }

    @JsonProperty("teamId")
    public String getTeamId() {
        return teamId;
    }

    @JsonProperty("teamTitle")
    public String getTeamTitle() {
        return teamTitle;
    }

    @JsonProperty("searchScore")
    public Float getSearchScore() {
        return searchScore;
    }

    /**
     * Hidden from Swagger and ignored by Jackson; Java callers read the raw id here, while JSON
     * output goes through getJsonSafeId.
     */
    @ApiModelProperty(
            hidden = true)
    @JsonIgnore
    public String getId() {
        return id;
    }

  
    /**
     * Only representation version 1 is accepted: for 1 it returns a new entity with every field
     * and the current links copied, and any other value throws IllegalArgumentException with no
     * message. The parameter shadows the version field, so this.getVersion() passes the stored
     * resource version, not the requested one; for example closeAsVersion(1) on an entity whose
     * version is 7 yields a copy whose version is 7.
     */
    public GetArtifactEntity closeAsVersion(int version) {
        if (version == 1)
            return new GetArtifactEntity(this.id,
            		this.getTitle(),
            		this.getName(),
            		this.getStatus(),
            		this.getStatusClass(),
            		this.getStatusId(),
            		this.getPriority(),
            		this.getArtifactGroup(),
            		this.getCategory(),
            		this.getCustomer(),
            		this.getDescription(),
            		this.getSubmittedByFullname(),
            		this.getSubmittedByUsername(),
            		this.getSubmittedDate(),
            		this.getAssignedToFullname(),
            		this.getAssignedToUsername(),
            		this.getMonitoringUserId(),
            		this.getLastModifiedDate(),
            		this.getCloseDate(),
            		this.getEstimatedEffort(),
            		this.getActualEffort(),
            		this.getRemainingEffort(),
            		this.getAutosumming(),
            		this.getAutosummingPoints(),
            		this.getPoints(),
            		this.getProjectId(),
            		this.getProjectPathString(),
            		this.getProjectTitle(),
            		this.getFolderId(),
            		this.getFolderPathString(),
            		this.getFolderTitle(),
            		this.getItemPath(),
            		this.getPlanningFolderId(),
            		this.getPlanningFolderTitle(),
            		this.getTeamId(),
            		this.getTeamTitle(),
            		this.getSearchScore(),
            		this.getVersion(),
            	this.getLinks());
        else
            throw new IllegalArgumentException();
    }
    
    /**
     * Maps a service row and then validates entityVersion through closeAsVersion, so an
     * entityVersion other than 1 throws only after the mapping is done. The row's id must be
     * non-null, because getGuid is called on it without a check; every other object id is checked
     * and becomes null when absent.
     */
    public static GetArtifactEntity fromArtifactRow(ArtifactRow artifactRow, int entityVersion) {
        // The last two arguments set version and links to null, and closeAsVersion copies them
        // unchanged, so entities converted here never carry a version value.
        GetArtifactEntity entity = new GetArtifactEntity(artifactRow.getId().getGuid(),
                artifactRow.getTitle(),                
                artifactRow.getName(),
                artifactRow.getStatus(),
                artifactRow.getStatusClass(),
                artifactRow.getStatusId() == null ? null : artifactRow.getStatusId().getGuid(),
                artifactRow.getPriority(),
                artifactRow.getArtifactGroup(),
                artifactRow.getCategory(),
                artifactRow.getCustomer(),
                artifactRow.getDescription(),
                artifactRow.getSubmittedByFullname(),
                artifactRow.getSubmittedByUsername(),
                artifactRow.getSubmittedDate(),
                artifactRow.getAssignedToFullname(),
                artifactRow.getAssignedToUsername(),
                artifactRow.getMonitoringUserId() == null ? null : artifactRow.getMonitoringUserId().getGuid(),
                artifactRow.getLastModifiedDate(),
                artifactRow.getCloseDate(),
                artifactRow.getEstimatedEffort(),
                artifactRow.getActualEffort(),
                artifactRow.getRemainingEffort(),
                artifactRow.getAutosumming(),
                artifactRow.getAutoSummingPoints(),
                artifactRow.getPoints(),
                artifactRow.getProjectId() == null ? null : artifactRow.getProjectId().getGuid(),
                artifactRow.getProjectPathString(),
                artifactRow.getProjectTitle(),
                artifactRow.getFolderId() == null ? null : artifactRow.getFolderId().getGuid(),
                artifactRow.getFolderPathString(),
                artifactRow.getFolderTitle(),
                artifactRow.getItemPath() == null ? null : artifactRow.getItemPath().getPathString(),
                artifactRow.getPlanningFolderId() == null ? null : artifactRow.getPlanningFolderId().getGuid(),
                artifactRow.getPlanningFolderTitle(),
                artifactRow.getTeamId() == null ? null : artifactRow.getTeamId().getGuid(),
                artifactRow.getTeamTitle(),
                artifactRow.getSearchScore(),
                null,
                null);
        // Returns the validated copy; the entity built above is not returned.
        return entity.closeAsVersion(entityVersion);
    }

  

}
