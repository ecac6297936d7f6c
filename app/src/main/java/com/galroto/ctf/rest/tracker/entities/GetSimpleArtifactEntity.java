/*
 * Carries one tracker artifact as a REST representation that Jackson writes and reads back.
 * fromArtifactRow copies a service-layer ArtifactRow into the constructor and fills the display
 * titles, paths and full names through setters. It then hands off to closeAsVersion, which
 * rebuilds the entity for the requested resource version and attaches the links that getLinks
 * builds when none are present. Core fields are final and fixed at construction, while the display
 * fields stay mutable and are left out of the JSON while null.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.tracker.controller.ArtifactController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.tracker.ArtifactRow;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.net.URLEncoder;
import java.util.Date;

import javax.ws.rs.core.EntityTag;

@ApiModel(value = "Simple Artifact", description = "Artifact model with basic properties")
@EntityVersion(1)
public class GetSimpleArtifactEntity extends AbstractEntity {

    /**
     * Core properties, fixed once constructed; the id-like fields hold the GUID strings that
     * fromArtifactRow pulls from the row's id objects.
     */
    private final String id;
    private final String title;
    private final String description;
    private final String projectId;
    private final String path;
    private final String folderId;
    private final String category;
    private final String group;
    private final String status;
    private final String statusClass;
    private final String customer;
    private final int priority;
    private final int estimatedEffort;
    private final int actualEffort;
    private final int remainingEffort;
    private final boolean autoSumming;
    private final int points;
    private final boolean autoSummingPoints;
    private final Date closeDate;
    private final String assignedToUsername;
    private final String teamId;
    private final String planningFolderId;
    private final String createdByUsername;
    private final Date lastModifiedDate;
    private final Date createdDate;
    private final int version;

    private String folderTitle;
    private String folderPath;
    private String projectTitle;
    private String projectPath;
    private String createdByFullname;
    private String assignedToFullname;
    private String teamTitle;
    private String planningFolderTitle;

    /**
     * Builds the entity from a service row and returns the copy from closeAsVersion. Id, project
     * id and folder id are dereferenced directly, so the row must carry them. Links are passed as
     * null and are left to closeAsVersion.
     */
    public static GetSimpleArtifactEntity fromArtifactRow(ArtifactRow row, int resourceVersion) {
        // Team and planning folder are optional on a row, so a missing id object becomes a null id
        // string instead of failing.
        String planningFolderId = row.getPlanningFolderId() == null ? null : row.getPlanningFolderId().getGuid();
        String teamId = row.getTeamId() == null ? null : row.getTeamId().getGuid();
        
        // The row's submitted-by username and submitted date map to the createdBy and createdDate
        // properties.
        GetSimpleArtifactEntity e = new GetSimpleArtifactEntity(row.getId().getGuid(), row.getTitle(), 
            row.getDescription(), row.getProjectId().getGuid(),
            row.getItemPath().toString(), row.getFolderId().getGuid(), row.getCategory(),
            row.getArtifactGroup(), row.getStatus(), row.getStatusClass(), 
            row.getCustomer(), row.getPriority(), row.getEstimatedEffort(),
            row.getActualEffort(), row.getRemainingEffort(), row.getAutosumming(), row.getPoints(),
            row.getAutoSummingPoints(), row.getCloseDate(), row.getAssignedToUsername(),
            teamId, planningFolderId, row.getSubmittedByUsername(),
            row.getLastModifiedDate(), row.getSubmittedDate(), row.getVersion(), null);
        // These setters must run before closeAsVersion, because it copies the display fields from
        // this instance into the instance it returns; set afterwards, they would land on the
        // discarded object.
        e.setProjectPath(row.getProjectPathString());
        e.setProjectTitle(row.getProjectTitle());
        e.setFolderPath(row.getFolderPathString());
        e.setFolderTitle(row.getFolderTitle());
        e.setCreatedByFullname(row.getSubmittedByFullname());
        e.setAssignedToFullname(row.getAssignedToFullname());
        e.setPlanningFolderTitle(row.getPlanningFolderTitle());
        e.setTeamTitle(row.getTeamTitle());
        
        // Returns the rebuilt copy rather than e; a resourceVersion other than 1 makes this throw
        // IllegalArgumentException.
        return e.closeAsVersion(resourceVersion);
    }
    
    /**
     * Used both by Jackson to read the JSON form and by code that builds entities directly. The
     * JSON keys assignedTo and createdBy fill the username fields, and _links goes to the base
     * class.
     */
    @JsonCreator
    public GetSimpleArtifactEntity(
            @JsonProperty("id") String id, 
            @JsonProperty("title") String title, 
            @JsonProperty("description") String description,
            @JsonProperty("projectId") String projectId, 
            @JsonProperty("path") String path,
            @JsonProperty("folderId") String folderId,
            @JsonProperty("category") String category, 
            @JsonProperty("group") String group,
            @JsonProperty("status") String status,
            @JsonProperty("statusClass") String statusClass,
            @JsonProperty("customer") String customer, 
            @JsonProperty("priority") int priority,
            @JsonProperty("estimatedEffort") int estimatedEffort, 
            @JsonProperty("actualEffort") int actualEffort,
            @JsonProperty("remainingEffort") int remainingEffort, 
            @JsonProperty("autoSumming") boolean autoSumming,
            @JsonProperty("points") int points, 
            @JsonProperty("autoSummingPoints") boolean autoSummingPoints,
            @JsonProperty("closeDate") Date closeDate, 
            @JsonProperty("assignedTo") String assignedTo,
            @JsonProperty("teamId") String teamId, 
            @JsonProperty("planningFolderId") String planningFolderId,
            @JsonProperty("createdBy") String createdBy, 
            @JsonProperty("lastModifiedDate") Date lastModifiedDate,
            @JsonProperty("createdDate") Date createdDate, 
            @JsonProperty("version") int version,
            @JsonProperty("_links") LinkMap links) {
        // The link map is handed to AbstractEntity; closeAsVersion later reads it back as links to
        // decide whether to generate new ones.
        super(links);
        this.id = id;
        this.title = title;
        this.description = description;
        this.projectId = projectId;
        this.path = path;
        this.folderId = folderId;
        this.category = category;
        this.group = group;
        this.status = status;
        this.statusClass = statusClass;
        this.customer = customer;
        this.priority = priority;
        this.estimatedEffort = estimatedEffort;
        this.actualEffort = actualEffort;
        this.remainingEffort = remainingEffort;
        this.autoSumming = autoSumming;
        this.points = points;
        this.autoSummingPoints = autoSummingPoints;
        this.closeDate = closeDate;
        this.assignedToUsername = assignedTo;
        this.teamId = teamId;
        this.planningFolderId = planningFolderId;
        this.lastModifiedDate = lastModifiedDate;
        this.createdByUsername = createdBy;
        this.createdDate = createdDate;
        this.version = version;
    }

    /**
     * Together with getVersion, this id feeds getLinks when closeAsVersion has to generate links.
     */
    @ApiModelProperty(value = "Artifact Id")
    @JsonProperty("id")
    public String getId() {
        return id;
    }    
    
    @JsonProperty("title")
    @ApiModelProperty(value = "Title", dataType = "String")
    public String getTitle() {
        return title;
    }

    @JsonProperty("description")
    @ApiModelProperty(value = "Description", dataType = "String")
    public String getDescription() {
        return description;
    }

    @ApiModelProperty(value = "Project Id", dataType = "String")
    @JsonProperty("projectId")
    public String getProjectId() {
        return projectId;
    }

    @JsonProperty("path")
    @ApiModelProperty(value = "String", dataType = "String")
    public String getPath() {
        return this.path;
    }
    
    @JsonProperty("folderId")
    @ApiModelProperty(value = "FolderId", dataType = "String")
    public String getFolderId() {
        return this.folderId;
    }

    
    @JsonProperty("category")
    @ApiModelProperty(value = "Category", dataType = "String")
    public String getCategory() {
        return category;
    }
 
    @JsonProperty("group")
    @ApiModelProperty(value = "Group", dataType = "String")
    public String getGroup() {
        return group;
    }

    @JsonProperty("status")
    @ApiModelProperty(value = "Group", dataType = "String")
    public String getStatus() {
        return status;
    }
         
    @JsonProperty("statusClass")
    @ApiModelProperty(value = "Group", dataType = "String")
    public String getStatusClass() {
        return statusClass;
    }
    
    @JsonProperty("customer")
    @ApiModelProperty(value = "Customer", dataType = "String")
    public String getCustomer() {
        return customer;
    }

    @JsonProperty("priority")
    @ApiModelProperty(value = "Priority", dataType = "Integer")
    public int getPriority() {
        return priority;
    }

    @JsonProperty("estimatedEffort")
    @ApiModelProperty(value = "Estimated Effort", dataType = "Integer")
    public int getEstimatedEffort() {
        return estimatedEffort;
    }

    @JsonProperty("actualEffort")
    @ApiModelProperty(value = "Actual Effort", dataType = "Integer")
    public int getActualEffort() {
        return actualEffort;
    }
 
    @JsonProperty("remainingEffort")
    @ApiModelProperty(value = "Remaining Effort", dataType = "Integer")
    public int getRemainingEffort() {
        return remainingEffort;
    }
        
    @JsonProperty("autoSumming")
    @ApiModelProperty(value = "Auto Summing", dataType = "Boolean")
    public boolean getAutoSumming() {
        return autoSumming;
    }
    
    @JsonProperty("points")
    @ApiModelProperty(value = "Points", dataType = "Integer")
    public int getPoints() {
        return points;
    }

    @JsonProperty("autoSummingPoints")
    @ApiModelProperty(value = "Auto Summing Points", dataType = "Integer")
    public boolean getAutoSummingPoints() {
        return autoSummingPoints;
    }

    @JsonProperty("closeDate")
    @ApiModelProperty("Close Date")
    public Date getCloseDate() {
        return closeDate;
    }
    
    /**
     * Exposes assignedToUsername under the JSON name assignedTo, matching the constructor
     * parameter so the property reads back into the same field.
     */
    @JsonProperty("assignedTo")
    @ApiModelProperty("Assigned To (Username)")
    public String getAssignedTo() {
        return assignedToUsername;
    }
        
    @JsonProperty("teamId")
    @ApiModelProperty("Team id")
    public String getTeamId() {
        return teamId;
    }
        
    @JsonProperty("planningFolderId")
    @ApiModelProperty("Planning folder id")
    public String getPlanningFolderId() {
        return planningFolderId;
    }
            
    /**
     * Same pattern: createdByUsername is written under the name createdBy.
     */
    @JsonProperty("createdBy")
    @ApiModelProperty(value = "Created By (Username)", dataType = "String")
    public String getCreatedBy() {
        return createdByUsername;
    }
    
    @JsonProperty("lastModifiedDate")
    @ApiModelProperty(value = "Last Modified Date", dataType = "Date")
    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }
        
    @JsonProperty("createdDate")
    @ApiModelProperty(value = "Created Date", dataType = "Date")
    public Date getCreatedDate() {
        return createdDate;
    }
    
    @JsonProperty("version")
    @ApiModelProperty(value = "Version", dataType = "Integer")
    public int getVersion() {
        return version;
    }

    /**
     * NON_NULL drops this key from the JSON while it is unset; each display getter below carries
     * the same rule.
     */
    @JsonProperty("folderTitle")
    @ApiModelProperty("Tracker title")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getFolderTitle() {
        return folderTitle;
    }

    public void setFolderTitle(String folderTitle) {
        this.folderTitle = folderTitle;
    }

    @JsonProperty("folderPath")
    @ApiModelProperty("Tracker path")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    @JsonProperty("projectTitle")
    @ApiModelProperty("Project title")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getProjectTitle() {
        return projectTitle;
    }

    public void setProjectTitle(String prjTitle) {
        this.projectTitle = prjTitle;
    }

    @JsonProperty("projectPath")
    @ApiModelProperty("Project path")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getProjectPath() {
        return projectPath;
    }

    public void setProjectPath(String prjPath) {
        this.projectPath = prjPath;
    }

    @JsonProperty("createdByFullname")
    @ApiModelProperty("Created by (Fullname)")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getCreatedByFullname() {
        return createdByFullname;
    }

    public void setCreatedByFullname(String fullname) {
        this.createdByFullname = fullname;
    }
    
    @JsonProperty("assignedToFullname")
    @ApiModelProperty("Assigned to (Fullname)")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getAssignedToFullname() {
        return assignedToFullname;
    }

    public void setAssignedToFullname(String fullname) {
        this.assignedToFullname = fullname;
    }
    
    @JsonProperty("planningFolderTitle")
    @ApiModelProperty("Planning folder title")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getPlanningFolderTitle() {
        return planningFolderTitle;
    }

    public void setPlanningFolderTitle(String pfTitle) {
        this.planningFolderTitle = pfTitle;
    }
    
    @JsonProperty("teamTitle")
    @ApiModelProperty("Team title")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getTeamTitle() {
        return teamTitle;
    }

    public void setTeamTitle(String teamTitle) {
        this.teamTitle = teamTitle;
    }
       
    /**
     * Returns a copy of this entity for the given resource version; only version 1 is supported.
     */
    public GetSimpleArtifactEntity closeAsVersion(int resourceVersion) {
    	
        // Only resourceVersion 1 has a layout; any other value throws IllegalArgumentException
        // without a message.
        switch (resourceVersion) {
            case 1:
            	// Reuses the existing links when they are non-null and non-empty; otherwise it
            	// generates self, update and delete links from this entity's id and version.
            	GetSimpleArtifactEntity e = new GetSimpleArtifactEntity(getId(), getTitle(), getDescription(), getProjectId(), getPath(),
                getFolderId(), getCategory(), getGroup(), getStatus(), getStatusClass(), getCustomer(), getPriority(),
                getEstimatedEffort(), getActualEffort(), getRemainingEffort(), getAutoSumming(), getPoints(),
                getAutoSummingPoints(), getCloseDate(), getAssignedTo(), getTeamId(), getPlanningFolderId(), 
                getCreatedBy(), getLastModifiedDate(), getCreatedDate(), getVersion(), links != null && !links.isEmpty() ? links : getLinks(getId(), getVersion()));
                // The display fields are not constructor parameters, so they are copied one by
                // one. A new display field must be added here and in fromArtifactRow, or it drops
                // out of the returned entity.
                e.setFolderPath(getFolderPath());
                e.setFolderTitle(getFolderTitle());
                e.setProjectPath(getProjectPath());
                e.setProjectTitle(getProjectTitle());
                e.setCreatedByFullname(getCreatedByFullname());
                e.setAssignedToFullname(getAssignedToFullname());
                e.setPlanningFolderTitle(getPlanningFolderTitle());
                e.setTeamTitle(getTeamTitle());

                return e;
            default:
                throw new IllegalArgumentException();
        }
    }
    
    /**
     * Builds the three hypermedia links for one artifact. All three share the self href, which is
     * resolved from ArtifactController's getItem method with the artifact id.
     */
    protected static LinkMap getLinks(String artifactId, int version) {
    	LinkMap links = new LinkMap();
    	    	    	
    	// Self is added first because the update and delete hrefs are read back from it through
    	// getSelf.
    	links.addSelf(Link.toMethod(ArtifactController.class, "getItem", artifactId));
        // The update link puts the version, as a weak entity tag, into an $If-Match query
        // parameter with method PATCH. The tag is URL-encoded because it contains quotes and a
        // slash: for version 3 the tag W/"3" becomes W%2F%223%22.
        links.add("update", links.getSelf().getHref() + "?$If-Match=" + (URLEncoder.encode(new EntityTag(String.valueOf(version), true).toString())) , "PATCH");
        // Delete uses the bare self href with the DELETE method.
        links.add("delete", links.getSelf().getHref(), "DELETE");
    	 
    	return links;
    }
}
