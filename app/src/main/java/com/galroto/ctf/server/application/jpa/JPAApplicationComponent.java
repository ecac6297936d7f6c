/*
 * Maps one row of application_component, a named component of an application with a source and a
 * description, through JPA property access on the getters. When the provider assigns or loads the
 * surrogate key it calls setSurrogateId, which also derives the string id that
 * findApplComponentById matches on. The first three named queries return non-deleted components by
 * application, by string id, or through the non-deleted folders of a project. The fourth query
 * looks outward to package components and items, so it can tell whether a component is still
 * referenced before it is flagged as deleted.
 */
package com.galroto.ctf.server.application.jpa;

import com.galroto.ctf.common.server.application.domain.ApplicationComponent;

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
 * A component of an application. Components are soft-deleted through isDeleted; the lookups
 * skip deleted components, and the project lookup also skips components of deleted applications.
 */
@NamedQueries({
    // Each query adds isDeleted = false for the component, so flagged rows never return.
    // isApplicationComponentUsedForPackage returns package-component links, not components: a link
    // counts only when it is not deleted, its package id matches a package, and that package's id
    // matches an Item that is not deleted. An empty result therefore means no live package uses
    // the component; for example, a link whose item has deleted = true is ignored. The project
    // query compares applicationId with the folder id as plain strings, because no relation is
    // mapped.
    @NamedQuery(name = "findApplComponentsByApplId",
            query = "SELECT ac FROM JPAApplicationComponent ac WHERE " +
                    "ac.applicationId = :applId AND " +
                    "ac.isDeleted = false"),
    @NamedQuery(name = "findApplComponentById",
            query = "SELECT ac FROM JPAApplicationComponent ac WHERE " +
                    "ac.id = :applCompId AND " +
                    "ac.isDeleted = false"),
    @NamedQuery(name = "getApplicationComponentsForProject",
            query = "SELECT ac FROM JPAApplicationComponent ac, Folder f WHERE " +
                    "f.project.id = :projectId AND " +
                    "f.deleted = false AND " +
                    "ac.applicationId = f.id AND " +
                    "ac.isDeleted = false"),
    @NamedQuery(name = "isApplicationComponentUsedForPackage",
            query = "SELECT apc FROM JPAApplPackageComponent apc, JPAApplPackage ap, " +
                    "Item item WHERE " +
                    "apc.applCompId = :applCompId AND " +
                    "apc.isDeleted = false AND " +
                    "apc.applPackageId = ap.id AND " +
                    "ap.id = item.id AND " +
                    "item.deleted = false")
})
@Entity
@Cacheable
@Table(name = "application_component")
public class JPAApplicationComponent implements ApplicationComponent, Serializable {
    private static final long serialVersionUID = 1L;

    // Primary key from the sequence, 0 until the entity is persisted.
    private int surrogateId;
    private String id;
    private String applicationId;
    private String componentName;
    private String componentSource;
    private String description;
    private int version;
    private Date dateCreated;
    private String createdById;
    private Date dateLastModified;
    private String lastModifiedById;
    private boolean isDeleted;

    // The surrogate key comes from appl_comp_seq, one value per insert. The string id is derived
    // from it: 7 gives "applComp7".
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "application_comp_seq_gen")
    @SequenceGenerator(name = "application_comp_seq_gen", sequenceName = "appl_comp_seq", allocationSize = 1)
    @Column(name = "surrogate_id")
    public int getSurrogateId() {
        return surrogateId;
    }

    // Runs whenever the provider sets the key, so an id set earlier through setId is replaced by
    // the derived one.
    public void setSurrogateId(int surrogateId) {
        this.surrogateId = surrogateId;
        // Also set the id
        setId("applComp" + surrogateId);
    }

    @Basic
    @Column(name = "id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Basic
    @Column(name = "application_id")
    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    @Basic
    @Column(name = "component_name")
    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    @Basic
    @Column(name = "component_source")
    public String getComponentSource() {
        return componentSource;
    }

    public void setComponentSource(String componentSource) {
        this.componentSource = componentSource;
    }

    @Basic
    @Column(name = "description")
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    // Optimistic lock counter, raised by the provider on each update; an update carrying a stale
    // value is rejected instead of overwriting a newer row.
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

    // Soft-delete flag. Once true, the row drops out of every component lookup, and links from
    // package components to it are judged by their own flags.
    @Column(name = "is_deleted")
    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }
}
