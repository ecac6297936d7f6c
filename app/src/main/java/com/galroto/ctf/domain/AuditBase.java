package com.galroto.ctf.domain;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Base of the entities that carry the audit columns: version, creation and modification date
 * and user, and the deleted flag. The columns are mapped in the table of each subclass.
 */
@MappedSuperclass
public abstract class AuditBase extends Base {

    // A plain column: the creator sets the first version and the modifiers count it up.
    @Column(name = "VERSION")
    private int version;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "DATE_CREATED")
    private Date creationDate;

    @Column(name = "CREATED_BY_ID")
    private String createdById;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "DATE_LAST_MODIFIED")
    private Date modificationDate;

    @Column(name = "LAST_MODIFIED_BY_ID")
    private String modifiedById;

    // Deleted rows stay in the table with this flag set.
    @Column(name = "IS_DELETED")
    private boolean deleted;

    public int getVersion() {
        return this.version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public Date getCreationDate() {
        return this.creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public String getCreatedById() {
        return this.createdById;
    }

    public void setCreatedById(String createdById) {
        this.createdById = createdById;
    }

    public Date getModificationDate() {
        return this.modificationDate;
    }

    public void setModificationDate(Date modificationDate) {
        this.modificationDate = modificationDate;
    }

    public String getModifiedById() {
        return this.modifiedById;
    }

    public void setModifiedById(String modifiedById) {
        this.modifiedById = modifiedById;
    }

    public boolean getDeleted() {
        return this.deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
