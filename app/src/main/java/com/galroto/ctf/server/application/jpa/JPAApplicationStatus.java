/*
 * Maps one row of application_status, a titled status owned by a project, through JPA property
 * access on the getters. When the provider assigns or loads the surrogate key it calls
 * setSurrogateId, which also derives the string id used by findApplStatusById. findApplStatusById
 * returns the managed entity, but the project listing returns SimpleApplStatusDO objects built
 * from chosen columns. Rows are soft-deleted through isDeleted and updates are checked against the
 * version column.
 */
package com.galroto.ctf.server.application.jpa;

import com.galroto.ctf.common.server.application.domain.ApplicationStatus;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Version;

/**
 * A status an application of a project can take. Statuses are soft-deleted through isDeleted,
 * and the lookups skip deleted ones.
 */
@NamedQueries({
    // findApplStatusesByProjectId uses a JPQL constructor expression, so each result is a new
    // SimpleApplStatusDO rather than a managed entity, and changing one writes nothing back. The
    // nine selected paths must match the order and types of a SimpleApplStatusDO constructor, or
    // the query fails. Results are sorted by title, so statuses titled Done and Open come back in
    // that order. Both queries skip rows whose isDeleted is true.
    @NamedQuery(name = "findApplStatusById",
            query = "SELECT s FROM JPAApplicationStatus s WHERE " +
                    "s.id = :applStatusId AND " +
                    "s.isDeleted = false"),
    @NamedQuery(name = "findApplStatusesByProjectId",
            query = "SELECT new com.galroto.ctf.common.server.application.domain.SimpleApplStatusDO(" +
                    "s.id, s.title, s.description, s.projectId, s.version, s.createdById, " +
                    "s.dateCreated, s.lastModifiedById, s.dateLastModified) " +
                    "FROM JPAApplicationStatus s WHERE " +
                    "s.projectId = :projectId AND " +
                    "s.isDeleted = false " +
                    "ORDER BY s.title")
})
@Entity
@Cacheable
@Table(name = "application_status")
public class JPAApplicationStatus implements ApplicationStatus, Serializable {
    private static final long serialVersionUID = 1L;

    private int surrogateId;
    private String id;
    private String projectId;
    private String title;
    private String description;
    private int version;
    private Date dateCreated;
    private String createdById;
    private Date dateLastModified;
    private String lastModifiedById;
    private boolean isDeleted;

    // The surrogate key comes from appl_status_key_seq, one value per insert. The string id is
    // derived from it: 7 gives "applStatus7".
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "application_status_seq_gen")
    @SequenceGenerator(name = "application_status_seq_gen", sequenceName = "appl_status_key_seq", allocationSize = 1)
    @Column(name = "surrogate_id")
    public int getSurrogateId() {
        return surrogateId;
    }

    // Runs whenever the provider sets the key, so an id set earlier through setId is replaced by
    // the derived one.
    public void setSurrogateId(int surrogateId) {
        this.surrogateId = surrogateId;
        // Also set the id
        setId("applStatus" + surrogateId);
    }

    @Basic
    @Column(name = "id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    // Plain string link to the owning project, with no mapped relation. It is the value matched by
    // :projectId in the listing query.
    @Basic
    @Column(name = "project_id")
    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    @Basic
    @Column(name = "title")
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Basic
    @Column(name = "description")
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    // Optimistic lock counter, raised by the provider on each update; an update from a stale copy
    // is rejected.
    @Version
    @Column(name = "version")
    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_created")
    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Column(name = "created_by_id")
    public String getCreatedById() {
        return createdById;
    }

    public void setCreatedById(String createdById) {
        this.createdById = createdById;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_last_modified")
    public Date getDateLastModified() {
        return dateLastModified;
    }

    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    @Column(name = "last_modified_by_id")
    public String getLastModifiedById() {
        return lastModifiedById;
    }

    public void setLastModifiedById(String lastModifiedById) {
        this.lastModifiedById = lastModifiedById;
    }

    // Soft-delete flag. Once true, the status no longer appears in either lookup, though the row
    // remains.
    @Column(name = "is_deleted")
    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }
}
