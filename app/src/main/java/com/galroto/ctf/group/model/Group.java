/*
 * Maps a user group to the sfgroup table as a CTFObject with full audit columns: version, creation
 * and modification timestamps, creator and modifier ids, and a deleted flag. The creator, modifier
 * and deleted values can be reached under this class's own accessor names and under the CTFObject
 * names. Both sets read and write the same fields, so either pair can be used. The id prefix comes
 * from GroupType rather than a literal.
 */
package com.galroto.ctf.group.model;

import com.galroto.ctf.common.CTFObject;
import com.jalvinex.sf.server.types.GroupType;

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
 * A group of users. Deleted groups keep their row with the deleted flag set.
 */
@Entity
@Table(name = "sfgroup")
@NamedQueries({
        // Matches only rows whose deleted flag is false, so a lookup by name never returns a
        // deleted group.
        @NamedQuery(name = "Group.findByGroupFullName", query = "SELECT g FROM Group g WHERE g.fullName = :fullName AND g.isDeleted = FALSE") })
public class Group extends CTFObject implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is generated from sfgroup_key_seq when the row is first persisted, after the prefix of
    // getPrefix.
    @Id
    @NotNull
    @GenericGenerator(name = "GROUP_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = @Parameter(name = "sequence", value = "sfgroup_key_seq"))
    @GeneratedValue(generator = "GROUP_SEQ")
    @Column(name = "id")
    private String id;

    // The unique name of the group. A deleted group gets its id put in front of its name.
    @Column(name = "full_name")
    private String fullName;

    @Column(name = "description")
    private String description;

    // Read and written through the CTFObject getVersion and setVersion pair, unlike StoredFile and
    // GroupMembership, which store no version.
    @Column(name = "version")
    private int version;

    // TemporalType.TIMESTAMP keeps the date and the time of day, not the date alone.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_created")
    private Date dateCreated;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_last_modified")
    private Date dateLastModified;

    // Holds a user id; getCreatedBy returns this same value.
    @Column(name = "created_by_id")
    private String createdById;

    // Holds a user id; getLastModifiedBy and setLastModifiedBy share this field with the ById
    // accessors.
    @Column(name = "last_modified_by_id")
    private String lastModifiedById;

    @Column(name = "is_deleted")
    private boolean isDeleted;

    @Override
    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFullName() {
        return this.fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public String getCreatedById() {
        return this.createdById;
    }

    public void setCreatedById(String createdById) {
        this.createdById = createdById;
    }

    public String getLastModifiedById() {
        return this.lastModifiedById;
    }

    public void setLastModifiedById(String lastModifiedById) {
        this.lastModifiedById = lastModifiedById;
    }

    // getIsDeleted and getDeleted read the same field, and setIsDeleted and setDeleted write it.
    public boolean getIsDeleted() {
        return this.isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    // The audit columns are exposed under the names CTFObject uses.
    @Override
    public String getCreatedBy() {
        return this.createdById;
    }

    // Not marked @Override, unlike setLastModifiedBy; it writes the same field as setCreatedById.
    public void setCreatedBy(String createdById) {
        this.createdById = createdById;
    }

    @Override
    public String getLastModifiedBy() {
        return this.lastModifiedById;
    }

    @Override
    public void setLastModifiedBy(String lastModifiedById) {
        this.lastModifiedById = lastModifiedById;
    }

    @Override
    public boolean getDeleted() {
        return this.isDeleted;
    }

    @Override
    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    // The prefix comes from GroupType, while StoredFile and GroupMembership return fixed strings.
    public String getPrefix() {
        return GroupType.getType().getPrefix();
    }
}
