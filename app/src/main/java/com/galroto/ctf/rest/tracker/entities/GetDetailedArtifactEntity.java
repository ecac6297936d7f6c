/*
 * Carries the full set of details for one tracker artifact as an immutable REST response model.
 * Jackson fills it through the annotated constructor, and two static factories fill it by copying
 * server row objects. The @JsonProperty names on the constructor parameters match those on the
 * getters, so JSON written from an instance can be read back through the same constructor.
 * Hypermedia links go to the AbstractEntity superclass, and closeAsVersion rebuilds the entity
 * from its own getters plus those links. Both factories pass null for links.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailArrangedRow;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/*
 * The Entity or the model class represents the data that gets sent as an api response
 */

/**
 * GetDetailedArtifactEntity represent the data that are part of an artifact
 *
 */

@ApiModel(value = "DetailedArtifact", description = "Model describes the full artifact details")
@EntityVersion(1)
public class GetDetailedArtifactEntity extends AbstractEntity {

    /**
     * Artifact identifier as a GUID string; both factories take it from the row's id object and
     * call getGuid on it without a null check.
     */
    private final String id;
    private final String title;
    private final String description;
    private final String projectId;
    private final String projectTitle;
    /**
     * Path as a plain string; the factories obtain it through getItemPath().getPathString() on the
     * row.
     */
    private final String path;
    private final String folderId;
    private final String folderTitle;
    private final String category;
    /**
     * Filled from the row's artifact group value in both factories.
     */
    private final String group;
    private final String status;
    private final String statusClass;
    private final String customer;
    /**
     * The numeric and flag fields are primitives, so they are never null; with Jackson's default
     * settings, a JSON document lacking one of these properties gives the parameter the type's
     * default, 0 or false.
     */
    private final int priority;
    private final int estimatedEffort;
    private final int actualEffort;
    private final int remainingEffort;
    private final boolean autoSumming;
    private final int points;
    private final boolean autoSummingPoints;
    /**
     * Dates are held as java.util.Date references; the constructor stores and the getters return
     * the same object, with no copy made in this class.
     */
    private final Date closeDate;
    private final String assignedToUsername;
    private final String assignedToFullname;
    private final String teamId;
    private final String teamTitle;
    private final String planningFolderId;
    private final String planningFolderTitle;
    /**
     * Stays null for entities built by fromArtifactDetailRow; fromArtifactRow converts the row's
     * flex fields through GetArtifactEntity.getFlexFields.
     */
    private final FlexFieldEntity[] flexFields;
    /**
     * createdBy and createdByFullname come from the row's submitted-by username and full name in
     * both factories.
     */
    private final String createdBy;
    private final String createdByFullname;
    private final Date lastModifiedDate;
    /**
     * Taken from the row's submitted date in both factories.
     */
    private final Date createdDate;
    private final int version;
    /**
     * tagIds and tags are stored as given, without copying in this class, so whoever passed them
     * in still holds the same collections.
     */
    private final Set<String> tagIds;
    private final Map<String, String> tags;

    /**
     * This is the constructor used by the Jackson library to deserialize the JSON data.
     * if you create new fields in the entity, Don't forget to add it in the constructor;
     */
    @JsonCreator
    public GetDetailedArtifactEntity(
            @JsonProperty("id") String id,
            @JsonProperty("title") String title,
            @JsonProperty("description") String description,
            @JsonProperty("projectId") String projectId,
            @JsonProperty("projectTitle") String projectTitle,
            @JsonProperty("path") String path,
            @JsonProperty("folderId") String folderId,
            @JsonProperty("folderTitle") String folderTitle,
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
            @JsonProperty("assignedToUsername") String assignedToUsername,
            @JsonProperty("assignedToFullname") String assignedToFullname,
            @JsonProperty("teamId") String teamId,
            @JsonProperty("teamTitle") String teamTitle,
            @JsonProperty("planningFolderId") String planningFolderId,
            @JsonProperty("planningFolderTitle") String planningFolderTitle,
            @JsonProperty("flexFields") FlexFieldEntity[] flexFields,
            @JsonProperty("createdBy") String createdBy,
            @JsonProperty("createdByFullname") String createdByFullname,
            @JsonProperty("lastModifiedDate") Date lastModifiedDate,
            @JsonProperty("createdDate") Date createdDate,
            @JsonProperty("version") int version,
            @JsonProperty("tagIds") Set<String> tagIds,
            @JsonProperty("tags") Map<String, String> tags,
            @JsonProperty("_links") LinkMap links) {
        // Passes the _links map to AbstractEntity. As a Java rule, this call must come before any
        // field assignment. closeAsVersion later reads the stored value back through this.links.
        super(links);
        this.id = id;
        this.title = title;
        this.description = description;
        this.projectId = projectId;
        this.projectTitle = projectTitle;
        this.path = path;
        this.folderId = folderId;
        this.folderTitle = folderTitle;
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
        this.assignedToUsername = assignedToUsername;
        this.assignedToFullname = assignedToFullname;
        this.teamId = teamId;
        this.teamTitle = teamTitle;
        this.planningFolderId = planningFolderId;
        this.planningFolderTitle = planningFolderTitle;
        this.flexFields = flexFields;
        // Assignments need not follow parameter order, but each final field must be assigned
        // exactly once here or the class does not compile. A new field therefore needs a
        // parameter, an assignment and a matching argument in every constructor call below.
        this.lastModifiedDate = lastModifiedDate;
        this.createdBy = createdBy;
        this.createdByFullname = createdByFullname;
        this.createdDate = createdDate;
        this.version = version;
        this.tagIds = tagIds;
        this.tags = tags;
    }

    /**
     * Each getter repeats the JSON name used by the matching constructor parameter; renaming one
     * side without the other breaks reading serialized output back in.
     */
    @ApiModelProperty("Artifact Id")
    @JsonProperty("id")
    public String getId() {
        return this.id;
    }

    @JsonProperty("title")
    @ApiModelProperty(value ="Title", dataType = "String")
    public String getTitle() {
        return this.title;
    }

    @JsonProperty("description")
    @ApiModelProperty(value="Description", dataType = "String")
    public String getDescription() {
        return this.description;
    }

    @ApiModelProperty(value="Project Id", dataType = "String")
    @JsonProperty("projectId")
    public String getProjectId() {
        return this.projectId;
    }

    @ApiModelProperty(value="Project title", dataType = "String")
    @JsonProperty("projectTitle")
    public String getProjectTitle() {
        return this.projectTitle;
    }

    @ApiModelProperty(value="Path", dataType = "String")
    @JsonProperty("path")
    public String getPath() {
        return this.path;
    }

    @JsonProperty("folderId")
    @ApiModelProperty(value="FolderId", dataType = "String")
    public String getFolderId() {
        return this.folderId;
    }

    @JsonProperty("folderTitle")
    @ApiModelProperty(value="Folder title", dataType = "String")
    public String getFolderTitle() {
        return this.folderTitle;
    }

    @JsonProperty("category")
    @ApiModelProperty(value="Category", dataType = "String")
    public String getCategory() {
        return this.category;
    }

    @JsonProperty("group")
    @ApiModelProperty(value="Group", dataType = "String")
    public String getGroup() {
        return this.group;
    }

    @JsonProperty("status")
    @ApiModelProperty(value="Group", dataType = "String")
    public String getStatus() {
        return this.status;
    }

    @JsonProperty("statusClass")
    @ApiModelProperty(value="Group", dataType = "String")
    public String getStatusClass() {
        return this.statusClass;
    }

    @JsonProperty("customer")
    @ApiModelProperty(value="Customer", dataType = "String")
    public String getCustomer() {
        return this.customer;
    }

    @JsonProperty("priority")
    @ApiModelProperty(value="Priority", dataType = "Integer")
    public int getPriority() {
        return this.priority;
    }

    @JsonProperty("estimatedEffort")
    @ApiModelProperty(value="Estimated Effort", dataType = "Integer")
    public int getEstimatedEffort() {
        return this.estimatedEffort;
    }

    @JsonProperty("actualEffort")
    @ApiModelProperty(value="Actual Effort", dataType = "Integer")
    public int getActualEffort() {
        return this.actualEffort;
    }

    @JsonProperty("remainingEffort")
    @ApiModelProperty(value="Remaining Effort", dataType = "Integer")
    public int getRemainingEffort() {
        return this.remainingEffort;
    }

    @JsonProperty("autoSumming")
    @ApiModelProperty(value="Auto Summing", dataType = "Boolean")
    public boolean getAutoSumming() {
        return this.autoSumming;
    }

    @JsonProperty("points")
    @ApiModelProperty(value="Points", dataType = "Integer")
    public int getPoints() {
        return this.points;
    }

    @JsonProperty("autoSummingPoints")
    @ApiModelProperty(value="Auto Summing Points", dataType = "Integer")
    public boolean getAutoSummingPoints() {
        return this.autoSummingPoints;
    }

    @JsonProperty("closeDate")
    @ApiModelProperty("Close Date")
    public Date getCloseDate() {
        return this.closeDate;
    }

    @JsonProperty("assignedToUsername")
    @ApiModelProperty("Assigned To username")
    public String getAssignedToUsername() {
        return this.assignedToUsername;
    }

    @JsonProperty("assignedToFullname")
    @ApiModelProperty("Assignedto user fullname")
    public String getAssignedToFullname() {
        return this.assignedToFullname;
    }

    @JsonProperty("teamId")
    @ApiModelProperty("Team id")
    public String getTeamId() {
        return this.teamId;
    }

    @JsonProperty("teamTitle")
    @ApiModelProperty("Team title")
    public String getTeamTitle() {
        return this.teamTitle;
    }

    @JsonProperty("planningFolderId")
    @ApiModelProperty("Planning folder id")
    public String getPlanningFolderId() {
        return this.planningFolderId;
    }

    @JsonProperty("planningFolderTitle")
    @ApiModelProperty("Planning folder title")
    public String getPlanningFolderTitle() {
        return this.planningFolderTitle;
    }

    /**
     * The final modifier fixes only the reference; this returns the stored array itself, so
     * element writes by a caller show up in the entity.
     */
    @JsonProperty("flexFields")
    @ApiModelProperty("Flex fields")
    public FlexFieldEntity[] getFlexFields() {
        return this.flexFields;
    }

    @JsonProperty("createdBy")
    @ApiModelProperty(value="Created By", dataType = "String")
    public String getCreatedBy() {
        return this.createdBy;
    }

    @JsonProperty("createdByFullname")
    @ApiModelProperty(value="Created byuser fullname", dataType = "String")
    public String getCreatedByFullname() {
        return this.createdByFullname;
    }

    @JsonProperty("lastModifiedDate")
    @ApiModelProperty(value="Last Modified Date", dataType = "Date")
    public Date getLastModifiedDate() {
        return this.lastModifiedDate;
    }

    @JsonProperty("createdDate")
    @ApiModelProperty(value="Created Date", dataType = "Date")
    public Date getCreatedDate() {
        return this.createdDate;
    }

    @JsonProperty("version")
    @ApiModelProperty(value="Version", dataType = "Integer")
    public int getVersion() {
        return this.version;
    }

    @JsonProperty("tagIds")
    @ApiModelProperty("TagId")
    public Set<String> getTagIds() {
        return this.tagIds;
    }

    @JsonProperty("tags")
    @ApiModelProperty("Tags")
    public Map<String, String> getTags() {
        return this.tags;
    }

    /**
     * Builds a new entity by feeding every getter's value, in constructor order, back into the
     * constructor together with this entity's links. Only version 1 is accepted. The copy is
     * shallow: it shares the flex field array, tag set, tag map, dates and links with the
     * original. For example, closeAsVersion(1) yields a new instance with the same contents, while
     * closeAsVersion(2) or closeAsVersion(0) reaches the exception below.
     */
    public GetDetailedArtifactEntity closeAsVersion(int version) {
        if (version == 1) {
            return new GetDetailedArtifactEntity(this.getId(), this.getTitle(), this.getDescription(), this.getProjectId(),
                    this.getProjectTitle(), this.getPath(), this.getFolderId(), this.getFolderTitle(), this.getCategory(),
                    this.getGroup(), this.getStatus(), this.getStatusClass(), this.getCustomer(), this.getPriority(),
                    this.getEstimatedEffort(), this.getActualEffort(), this.getRemainingEffort(), this.getAutoSumming(),
                    this.getPoints(), this.getAutoSummingPoints(), this.getCloseDate(), this.getAssignedToUsername(),
                    this.getAssignedToFullname(), this.getTeamId(), this.getTeamTitle(), this.getPlanningFolderId(),
                    this.getPlanningFolderTitle(), this.getFlexFields(), this.getCreatedBy(), this.getCreatedByFullname(),
                    this.getLastModifiedDate(), this.getCreatedDate(), this.getVersion(), this.getTagIds(), this.getTags(),
                    this.links);
        }
        // Any version other than 1 ends here, with an IllegalArgumentException carrying no
        // message.
        throw new IllegalArgumentException();
    }

    /**
     * Maps an arranged detail row onto the entity, translating id objects to GUID strings and the
     * item path to its path string. The id, project id, folder id and item path are dereferenced
     * directly, so a row with any of them null throws NullPointerException. Only the planning
     * folder and team ids are null-checked. Links are passed as null.
     */
    public static GetDetailedArtifactEntity fromArtifactRow(ArtifactDetailArrangedRow artifactRow, int entityVersion) {
        // A missing planning folder becomes a null id. For example, a row with no planning folder
        // yields planningFolderId null, while planningFolderTitle is still copied as the row
        // returns it; the team id on the next line follows the same rule.
        String planningFolderId = artifactRow.getPlanningFolderId() == null?null:artifactRow.getPlanningFolderId().getGuid();
        String teamId = artifactRow.getTeamId() == null?null:artifactRow.getTeamId().getGuid();

        // Arguments are positional, so their order must match the constructor exactly.
        // Submitted-by values land in createdBy and createdByFullname, and the submitted date
        // lands in createdDate.
        return new GetDetailedArtifactEntity(
                artifactRow.getId().getGuid(), artifactRow.getTitle(), artifactRow.getDescription(),
                artifactRow.getProjectId().getGuid(), artifactRow.getProjectTitle(), artifactRow.getItemPath().getPathString(),
                artifactRow.getFolderId().getGuid(), artifactRow.getFolderTitle(), artifactRow.getCategory(),
                artifactRow.getArtifactGroup(), artifactRow.getStatus(), artifactRow.getStatusClass(),
                artifactRow.getCustomer(), artifactRow.getPriority(), artifactRow.getEstimatedEffort(),
                artifactRow.getActualEffort(), artifactRow.getRemainingEffort(), artifactRow.getAutosumming(),
                artifactRow.getPoints(), artifactRow.getAutoSummingPoints(), artifactRow.getCloseDate(),
                artifactRow.getAssignedToUsername(), artifactRow.getAssignedToFullname(), teamId,
                artifactRow.getTeamTitle(), planningFolderId, artifactRow.getPlanningFolderTitle(),
                GetArtifactEntity.getFlexFields(artifactRow.getFlexFields()), artifactRow.getSubmittedByUsername(),
                artifactRow.getSubmittedByFullname(), artifactRow.getLastModifiedDate(), artifactRow.getSubmittedDate(),
                artifactRow.getVersion(), artifactRow.getTagIds(), artifactRow.getTags(), null);
    }

    /**
     * Same mapping as fromArtifactRow but from an ArtifactDetailRow, with the same non-null
     * requirements on id, project id, folder id and item path, and the same null checks on
     * planning folder and team ids.
     */
    public static GetDetailedArtifactEntity fromArtifactDetailRow(ArtifactDetailRow artifactDetailRow, int entityVersion) {
        String planningFolderId = artifactDetailRow.getPlanningFolderId() == null?null:artifactDetailRow.getPlanningFolderId().getGuid();
        String teamId = artifactDetailRow.getTeamId() == null?null:artifactDetailRow.getTeamId().getGuid();

        // Passes null where fromArtifactRow passes converted flex fields, so getFlexFields returns
        // null for an entity from this factory; links are null here too.
        return new GetDetailedArtifactEntity(
                artifactDetailRow.getId().getGuid(), artifactDetailRow.getTitle(), artifactDetailRow.getDescription(),
                artifactDetailRow.getProjectId().getGuid(), artifactDetailRow.getProjectTitle(), artifactDetailRow.getItemPath().getPathString(),
                artifactDetailRow.getFolderId().getGuid(), artifactDetailRow.getFolderTitle(), artifactDetailRow.getCategory(),
                artifactDetailRow.getArtifactGroup(), artifactDetailRow.getStatus(), artifactDetailRow.getStatusClass(),
                artifactDetailRow.getCustomer(), artifactDetailRow.getPriority(), artifactDetailRow.getEstimatedEffort(),
                artifactDetailRow.getActualEffort(), artifactDetailRow.getRemainingEffort(), artifactDetailRow.getAutosumming(),
                artifactDetailRow.getPoints(), artifactDetailRow.getAutoSummingPoints(), artifactDetailRow.getCloseDate(),
                artifactDetailRow.getAssignedToUsername(), artifactDetailRow.getAssignedToFullname(), teamId,
                artifactDetailRow.getTeamTitle(), planningFolderId, artifactDetailRow.getPlanningFolderTitle(),
                null, artifactDetailRow.getSubmittedByUsername(),
                artifactDetailRow.getSubmittedByFullname(), artifactDetailRow.getLastModifiedDate(), artifactDetailRow.getSubmittedDate(),
                artifactDetailRow.getVersion(), artifactDetailRow.getTagIds(), artifactDetailRow.getTags(), null);
    }
}
