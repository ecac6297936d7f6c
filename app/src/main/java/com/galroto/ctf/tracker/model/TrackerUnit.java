/*
 * Maps one row of the tracker_unit table to a JPA entity. The named query returns a project's
 * units that are not flagged deleted, sorted by display position. The id is filled in by the
 * sequence-based generator when the row is first persisted. The other fields are plain columns
 * read and written through accessors. The @Override accessors (id, version, audit dates and users,
 * deleted flag) implement members declared by CTFObject.
 */
package com.galroto.ctf.tracker.model;

import com.galroto.ctf.common.CTFObject;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * A unit of effort of the trackers of a project, e.g. hours or days, as a multiple of a base unit.
 */
@Entity
@Table(name = "tracker_unit")
@NamedQueries({
        // Because the query filters on is_deleted, setDeleted(true) removes a unit from this list
        // while its row stays in the table. Units with equal display_position come back in no
        // fixed order among themselves.
        @NamedQuery(name = "TrackerUnit.findByProjectId", query = "SELECT u FROM TrackerUnit u WHERE u.projectId = :projectId AND u.deleted = FALSE ORDER BY u.displayPosition") })
public class TrackerUnit extends CTFObject implements Serializable {
    // Fixed value, so serialized instances keep the same stream identity as long as this value is
    // not changed.
    private static final long serialVersionUID = 1L;

    // The id is generated from tracker_unit_key_seq when the row is first persisted, after the prefix
    // of getPrefix.
    @Id
    @NotNull
    @GenericGenerator(name = "TRACKERUNIT_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = @Parameter(name = "sequence", value = "tracker_unit_key_seq"))
    @GeneratedValue(generator = "TRACKERUNIT_SEQ")
    @Column(name = "id")
    private String id;

    @Column(name = "project_id")
    private String projectId;

    @Column(name = "name")
    private String name;

    // The id of the unit this one is a multiple of; null for a base unit.
    @Column(name = "base_unit_id")
    private String baseUnit;

    // How many base units make one of this unit.
    @Column(name = "multiplier")
    private int multiplier;

    // Sort key for findByProjectId. The query orders ascending, so a unit at position 0 is listed
    // before one at position 1.
    @Column(name = "display_position")
    private int displayPosition;

    // Nothing in this class changes the version. It only moves when a caller uses setVersion.
    @Column(name = "version")
    private int version;

    // TIMESTAMP keeps both the date and the time of day, not just the calendar date.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_created")
    private Date dateCreated;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_last_modified")
    private Date dateLastModified;

    @Column(name = "created_by_id")
    private String createdBy;

    @Column(name = "last_modified_by_id")
    private String lastModifiedBy;

    // Soft-delete flag that the named query excludes. A new instance starts as false, so it is
    // visible until it is flagged.
    @Column(name = "is_deleted")
    private boolean deleted;

    @Override
    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProjectId() {
        return this.projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBaseUnit() {
        return this.baseUnit;
    }

    public void setBaseUnit(String baseUnit) {
        this.baseUnit = baseUnit;
    }

    // A new instance holds 0 until setMultiplier is called, since the field is a primitive int.
    public int getMultiplier() {
        return this.multiplier;
    }

    public void setMultiplier(int multiplier) {
        this.multiplier = multiplier;
    }

    public int getDisplayPosition() {
        return this.displayPosition;
    }

    public void setDisplayPosition(int displayPosition) {
        this.displayPosition = displayPosition;
    }

    @Override
    public int getVersion() {
        return this.version;
    }

    @Override
    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public Date getDateCreated() {
        return this.dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Override
    public Date getDateLastModified() {
        return this.dateLastModified;
    }

    @Override
    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    @Override
    public String getCreatedBy() {
        return this.createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    @Override
    public String getLastModifiedBy() {
        return this.lastModifiedBy;
    }

    @Override
    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    @Override
    public boolean getDeleted() {
        return this.deleted;
    }

    @Override
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    // Returns the same constant for every instance, whatever the fields hold.
    public String getPrefix() {
        return "unit";
    }
}
