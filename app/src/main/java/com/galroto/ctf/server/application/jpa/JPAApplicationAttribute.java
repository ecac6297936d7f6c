/*
 * Maps one row of application_attribute, a named value attached to an application, through JPA
 * property access: the mapping annotations sit on the getters, so the provider reads and writes
 * state through these accessors. When the provider assigns or loads the surrogate key it calls
 * setSurrogateId, which also derives the string id that findApplAttrById matches on, so that id is
 * known only once the key exists. The named queries find non-deleted attributes by application, by
 * string id, or through the non-deleted folders of a project. Every update is checked against the
 * version column.
 */
package com.galroto.ctf.server.application.jpa;

import com.galroto.ctf.common.server.application.domain.ApplicationAttribute;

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
 * A name/value attribute of an application. Attributes are soft-deleted through isDeleted; the
 * lookups skip deleted attributes, and the project lookup also skips those of deleted applications.
 */
@NamedQueries({
    // Each query binds one named parameter (:applId, :applAttrId or :projectId) and adds isDeleted
    // = false, so a soft-deleted attribute never comes back from any of them. The project query is
    // a theta join with no mapped relation between the two entities: applicationId is compared
    // with the folder id as plain strings, and only folders whose project id equals :projectId
    // take part.
    @NamedQuery(name = "findApplAttrByApplId",
            query = "SELECT aa FROM JPAApplicationAttribute aa WHERE " +
                    "aa.applicationId = :applId AND " +
                    "aa.isDeleted = false"),
    @NamedQuery(name = "findApplAttrById",
            query = "SELECT aa FROM JPAApplicationAttribute aa WHERE " +
                    "aa.id = :applAttrId AND " +
                    "aa.isDeleted = false"),
    @NamedQuery(name = "getApplicationAttributesForProject",
            query = "SELECT aa FROM JPAApplicationAttribute aa, Folder f WHERE " +
                    "f.project.id = :projectId AND " +
                    "f.deleted = false AND " +
                    "aa.applicationId = f.id AND " +
                    "aa.isDeleted = false")
})
@Entity
@Cacheable
@Table(name = "application_attribute")
public class JPAApplicationAttribute implements ApplicationAttribute, Serializable {
    private static final long serialVersionUID = 1L;

    // Primary key, filled in by the provider from the sequence on persist and 0 until then.
    private int surrogateId;
    private String id;
    private String applicationId;
    private String name;
    private String value;
    private int version;
    private Date dateCreated;
    private String createdById;
    private Date dateLastModified;
    private String lastModifiedById;
    private boolean isDeleted;

    // The surrogate key comes from appl_attr_seq, one value per insert. The string id is derived
    // from it: 7 gives "applAttr7".
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "application_attr_seq_gen")
    @SequenceGenerator(name = "application_attr_seq_gen", sequenceName = "appl_attr_seq", allocationSize = 1)
    @Column(name = "surrogate_id")
    public int getSurrogateId() {
        return surrogateId;
    }

    // Runs whenever the provider sets the key, so an id passed to setId earlier is replaced by the
    // derived one.
    public void setSurrogateId(int surrogateId) {
        this.surrogateId = surrogateId;
        // Also set the id
        setId("applAttr" + surrogateId);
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
    @Column(name = "name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Basic
    @Column(name = "value")
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    // Optimistic lock counter: the provider raises it on each update and rejects an update whose
    // version no longer matches the row, so it is not meant to be set by hand on a managed entity.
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

    // Soft-delete flag. Setting it to true and committing hides the row from all three named
    // queries while the row stays in the table.
    @Column(name = "is_deleted")
    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }
}
