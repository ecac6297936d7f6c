/*
 * Maps one row of the artifact_history table as a JPA entity, with one field per column and a
 * plain getter and setter for each. The id comes from a database sequence on insert, and
 * DefaultArtifactHistoryDAO selects rows by artifactId and operation or by dateModified, ordering
 * them by dateModified and then by id. Flex field values are held only as a serialized byte array:
 * setFlexFields serializes a ValueMap into it, and getFlexFields builds a new ValueMap from it on
 * every call, so the entity never keeps the map itself.
 */
package com.galroto.tf.server.apps.etl.domain;

import com.jalvinex.sf.server.types.ValueMap;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang.SerializationUtils;

/**
 * One record of the history of an artifact kept for the ETL: the state of the artifact after an
 * operation on it.
 */
@Entity
@Table(name = "artifact_history")
public class ArtifactHistory implements Serializable {
    /**
     * The entity is Serializable, and a fixed UID stops Java serialization from deriving one from
     * the class shape, so adding a field does not on its own make older serialized instances
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    // Generated from artifact_history_key_seq, one value per insert.
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "artifact_history_seq_gen")
    @SequenceGenerator(name = "artifact_history_seq_gen", sequenceName = "artifact_history_key_seq", allocationSize = 1)
    @Column(name = "id")
    private int id;

    /**
     * Together with operation, this is what DefaultArtifactHistoryDAO.findByArtifactIdAndOperation
     * matches on; one artifact can have many rows, returned in dateModified order and then id
     * order.
     */
    @Column(name = "artifact_id")
    private String artifactId;

    // The operation the record was made for, e.g. create or update.
    @Column(name = "operation")
    private String operation;

    @Column(name = "title")
    private String title;

    @Column(name = "description")
    private String description;

    @Column(name = "tracker_id")
    private String trackerId;

    @Column(name = "project_id")
    private String projectId;

    @Column(name = "planning_folder_id")
    private String planningFolderId;

    @Column(name = "team_id")
    private String teamId;

    @Column(name = "status_id")
    private String statusId;

    @Column(name = "category_id")
    private String categoryId;

    @Column(name = "group_id")
    private String groupId;

    @Column(name = "customer_id")
    private String customerId;

    /**
     * The numeric fields are primitive ints, so on a new instance any value that is never set is 0
     * and is stored as 0, not as NULL.
     */
    @Column(name = "priority")
    private int priority;

    @Column(name = "estimated_effort")
    private int estimatedEffort;

    @Column(name = "actual_effort")
    private int actualEffort;

    @Column(name = "remaining_effort")
    private int remainingEffort;

    @Column(name = "points")
    private int points;

    /**
     * Both flags are primitive booleans, so an unset flag is false; the second field maps to
     * autosumming_points even though its name is spelled differently.
     */
    @Column(name = "autosumming")
    private boolean autosumming;

    @Column(name = "autosumming_points")
    private boolean autoSummingPoints;

    @Column(name = "reported_in_release_id")
    private String reportedInReleaseId;

    @Column(name = "fixed_in_release_id")
    private String fixedInReleaseId;

    @Column(name = "assigned_to_id")
    private String assignedToId;

    @Column(name = "created_by_id")
    private String createdById;

    @Column(name = "modified_by_id")
    private String modifiedById;

    /**
     * TIMESTAMP keeps the time of day as well as the date, so entries made on the same day still
     * sort by time.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_created")
    private Date dateCreated;

    /**
     * The DAO selects on or after a date with >= and deletes strictly before one with <. For a
     * cutoff T, an entry dated exactly T survives deleteArtifactHistory(T) and is returned by
     * getAllArtifactHistoryFromGivenDate(T). Entries with equal dates fall back to id order.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_modified")
    private Date dateModified;

    // The flex field values, serialized; read and written through getFlexFields and setFlexFields.
    @Column(name = "flex_fields")
    private byte[] flexFieldData;

    /**
     * Holds 0, the int default, until the persistence provider assigns a sequence value when the
     * entity is persisted.
     */
    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getArtifactId() {
        return this.artifactId;
    }

    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }

    public String getOperation() {
        return this.operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTrackerId() {
        return this.trackerId;
    }

    public void setTrackerId(String trackerId) {
        this.trackerId = trackerId;
    }

    public String getProjectId() {
        return this.projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getPlanningFolderId() {
        return this.planningFolderId;
    }

    public void setPlanningFolderId(String planningFolderId) {
        this.planningFolderId = planningFolderId;
    }

    public String getTeamId() {
        return this.teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getStatusId() {
        return this.statusId;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }

    public String getCategoryId() {
        return this.categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getGroupId() {
        return this.groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getCustomerId() {
        return this.customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public int getPriority() {
        return this.priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getEstimatedEffort() {
        return this.estimatedEffort;
    }

    public void setEstimatedEffort(int estimatedEffort) {
        this.estimatedEffort = estimatedEffort;
    }

    public int getActualEffort() {
        return this.actualEffort;
    }

    public void setActualEffort(int actualEffort) {
        this.actualEffort = actualEffort;
    }

    public int getRemainingEffort() {
        return this.remainingEffort;
    }

    public void setRemainingEffort(int remainingEffort) {
        this.remainingEffort = remainingEffort;
    }

    public int getPoints() {
        return this.points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public boolean isAutosumming() {
        return this.autosumming;
    }

    public void setAutosumming(boolean autosumming) {
        this.autosumming = autosumming;
    }

    public boolean isAutoSummingPoints() {
        return this.autoSummingPoints;
    }

    public void setAutoSummingPoints(boolean autoSummingPoints) {
        this.autoSummingPoints = autoSummingPoints;
    }

    public String getReportedInReleaseId() {
        return this.reportedInReleaseId;
    }

    public void setReportedInReleaseId(String reportedInReleaseId) {
        this.reportedInReleaseId = reportedInReleaseId;
    }

    public String getFixedInReleaseId() {
        return this.fixedInReleaseId;
    }

    public void setFixedInReleaseId(String fixedInReleaseId) {
        this.fixedInReleaseId = fixedInReleaseId;
    }

    public String getAssignedToId() {
        return this.assignedToId;
    }

    public void setAssignedToId(String assignedToId) {
        this.assignedToId = assignedToId;
    }

    public String getCreatedById() {
        return this.createdById;
    }

    public void setCreatedById(String createdById) {
        this.createdById = createdById;
    }

    public String getModifiedById() {
        return this.modifiedById;
    }

    public void setModifiedById(String modifiedById) {
        this.modifiedById = modifiedById;
    }

    public Date getDateCreated() {
        return this.dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateModified() {
        return this.dateModified;
    }

    public void setDateModified(Date dateModified) {
        this.dateModified = dateModified;
    }

    /**
     * @return the values of the flex fields of the artifact, or null if none were recorded
     */
    public ValueMap getFlexFields() {
        // Each call deserializes the stored bytes into a new ValueMap, so changes made to the
        // returned map are not kept unless it is passed back to setFlexFields. The cast assumes
        // the bytes came from setFlexFields; anything else fails with a ClassCastException, and
        // unreadable bytes make SerializationUtils throw its SerializationException.
        return flexFieldData == null ? null : (ValueMap) SerializationUtils.deserialize(flexFieldData);
    }

    /**
     * @param flexFields the values of the flex fields of the artifact; stored serialized
     */
    public void setFlexFields(ValueMap flexFields) {
        // The map is serialized at once, so later changes to the caller's map do not reach the
        // entity. Null clears the column, while an empty map is stored as bytes and reads back as
        // an empty map, not as null.
        this.flexFieldData = flexFields == null ? null : SerializationUtils.serialize(flexFields);
    }
}
