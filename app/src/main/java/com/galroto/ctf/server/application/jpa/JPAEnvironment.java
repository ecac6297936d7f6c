/*
 * Maps one row of the environment table, an ordered entry within a project that also refers to an
 * environment type, through JPA property access on the getters. When the provider assigns or loads
 * the surrogate key it calls setSurrogateId, which also derives the string environment id stored
 * in the id column. The named queries look up one environment by that id, or list a project's or a
 * type's environments in display order. Soft-deleted rows are left out of all three queries, and
 * updates are checked against the version column.
 */
package com.galroto.ctf.server.application.jpa;

import com.galroto.ctf.common.server.application.domain.Environment;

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
 * JPA representation of environments. Environments are soft-deleted through isDeleted, and the
 * lookups skip deleted ones.
 */
@NamedQueries({
    // JPQL names the property environmentId, not the column id, so a new query must use the
    // property name. The two list queries sort by displayOrder ascending, so displayOrder values
    // 2, 1, 3 come back as 1, 2, 3. Rows with equal displayOrder have no defined order among
    // themselves.
    @NamedQuery(name = "findEnvironmentById",
            query = "SELECT o FROM JPAEnvironment o WHERE o.environmentId = :envrId AND o.isDeleted = false"),
    @NamedQuery(name = "findAllEnvironmentsByProjectId",
            query = "SELECT o FROM JPAEnvironment o WHERE o.projectId = :projectId AND o.isDeleted = false ORDER BY o.displayOrder"),
    @NamedQuery(name = "findEnvironmentsByEnvrTypeId",
            query = "SELECT o FROM JPAEnvironment o WHERE o.envrTypeId = :envrTypeId AND o.isDeleted = false ORDER BY o.displayOrder")
})
@Entity
@Cacheable
@Table(name = "environment")
public class JPAEnvironment implements Environment, Serializable {
    private static final long serialVersionUID = 1L;

    private int surrogateId;
    private String environmentId;
    private String projectId;
    private String title;
    private String description;
    private int displayOrder;
    private String envrTypeId;
    private int version;
    private Date dateCreated;
    private String createdById;
    private Date dateLastModified;
    private String lastModifiedById;
    private boolean isDeleted;

    // The surrogate key comes from envr_key_seq, one value per insert. The string id is derived
    // from it: 7 gives "envr7".
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "environment_seq_gen")
    @SequenceGenerator(name = "environment_seq_gen", sequenceName = "envr_key_seq", allocationSize = 1)
    @Column(name = "surrogate_id")
    public int getSurrogateId() {
        return surrogateId;
    }

    // Unlike the other entities here, the derived id is stored in environmentId, so a value set
    // earlier through setEnvironmentId is overwritten whenever the provider sets the key.
    public void setSurrogateId(int surrogateId) {
        this.surrogateId = surrogateId;
        // Also set the id
        setEnvironmentId("envr" + surrogateId);
    }

    // The property is named environmentId but is stored in the column named id.
    @Basic
    @Column(name = "id")
    public String getEnvironmentId() {
        return environmentId;
    }

    public void setEnvironmentId(String environmentId) {
        this.environmentId = environmentId;
    }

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

    // Sort key for both list queries. Nothing here keeps it unique within a project or a type.
    @Basic
    @Column(name = "display_order")
    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    // Plain string reference to an environment type with no mapped relation;
    // findEnvironmentsByEnvrTypeId matches on it.
    @Basic
    @Column(name = "envr_type_id")
    public String getEnvrTypeId() {
        return envrTypeId;
    }

    public void setEnvrTypeId(String envrTypeId) {
        this.envrTypeId = envrTypeId;
    }

    // Optimistic lock counter, raised by the provider on each update; an update carrying a stale
    // value is rejected.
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

    // Soft-delete flag. Once true, the environment drops out of all three queries.
    @Column(name = "is_deleted")
    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }
}
