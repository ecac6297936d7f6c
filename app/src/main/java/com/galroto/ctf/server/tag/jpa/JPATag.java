/*
 * Maps one row of the tag table to a JPA entity that implements Tag, with property access through
 * the annotated getters. Each tag belongs to a project through a plain projectId string, with no
 * join. The named queries find tags by id, by name within a project, all tags of a project, or
 * batches of ids or names. The integer key comes from a sequence, and setSurrogateId derives the
 * string id from it. The version column guards updates, and the document mappings point back at
 * the tag from their own side.
 */
package com.galroto.ctf.server.tag.jpa;

import com.galroto.ctf.common.server.tag.domain.Tag;
import com.galroto.ctf.server.user.jpa.JPAObject;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.persistence.Version;

/**
 * Domain object for TAG table. A tag belongs to one project; deleted tags keep their row and
 * carry a dateDeleted, and all lookups except findTagNamesByIds skip them.
 */
@NamedQueries({
    // The queries that select o.id and o.name return each match as an Object[] holding the id and
    // then the name, not as an entity. findTagNamesByIds also returns deleted tags, while
    // findValidTagNamesByIds is the same query limited to tags with no dateDeleted. The IN clauses
    // bind a collection parameter.
    @NamedQuery(name = "findTagById",
            query = "SELECT o FROM JPATag o WHERE o.id = :tagId AND o.dateDeleted IS NULL"),
    @NamedQuery(name = "findTagByName",
            query = "SELECT o FROM JPATag o WHERE o.projectId = :projectId AND o.name = :name AND o.dateDeleted IS NULL"),
    @NamedQuery(name = "findTagsForProjectId",
            query = "SELECT o FROM JPATag o WHERE o.projectId = :projectId AND o.dateDeleted IS NULL ORDER BY o.name"),
    @NamedQuery(name = "findTagsInProjectByIds",
            query = "SELECT o FROM JPATag o WHERE o.projectId = :projectId AND o.id IN (:tagIdList) AND o.dateDeleted IS NULL"),
    @NamedQuery(name = "findTagIdsInProjectByNames",
            query = "SELECT o.id, o.name FROM JPATag o WHERE o.projectId = :projectId AND o.name IN (:tagNamesList) AND o.dateDeleted IS NULL"),
    @NamedQuery(name = "findTagNamesByIds",
            query = "SELECT o.id, o.name FROM JPATag o WHERE o.id IN (:tagIdList)"),
    @NamedQuery(name = "findValidTagNamesByIds",
            query = "SELECT o.id, o.name FROM JPATag o WHERE o.id IN (:tagIdList) AND o.dateDeleted IS NULL")
})
@Entity
@Cacheable
@Table(name = "tag",
        uniqueConstraints = @UniqueConstraint(columnNames = { "id" }))
public class JPATag extends JPAObject implements Tag, Serializable {
    private static final long serialVersionUID = 1L;

    private int surrogateId;
    private String id;
    private String projectId;
    private String name;
    private String description;
    private int version;
    private Date dateCreated;
    private String createdById;
    private Date dateLastModified;
    private String lastModifiedById;
    private Date dateDeleted;
    private Set<JPATagDocumentMapping> documentMapping;

    /*
     * (non-Javadoc)
     *
     * @see com.galroto.ctf.server.user.jpa.JPAObject#getJPAId()
     */
    @Transient
    @Override
    public String getJPAId() {
        // Gives the key as decimal text, "0" until the sequence assigns one. @Transient keeps
        // property access from treating this getter as a column.
        return Integer.toString(this.surrogateId);
    }

    // The surrogate key comes from tag_key_seq, one value per insert. The string id is derived
    // from it: 7 gives "tag7".
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "tag_seq_gen")
    @SequenceGenerator(name = "tag_seq_gen", sequenceName = "tag_key_seq", allocationSize = 1)
    @Column(name = "surrogate_id")
    public int getSurrogateId() {
        return surrogateId;
    }

    // Any id set before this call is replaced, so setId("x") followed by setSurrogateId(12) leaves
    // "tag12"; a later setId overrides the derived value.
    public void setSurrogateId(int surrogateId) {
        this.surrogateId = surrogateId;
        // Also set the id
        setId("tag" + surrogateId);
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
    @Column(name = "project_id")
    public String getProjectId() {
        // The project queries and findTagByName filter on this string, so tag names are looked up
        // per project.
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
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
    @Column(name = "description")
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Version
    @Column(name = "version")
    public int getVersion() {
        // The provider checks and raises this number on each update, and it rejects an update made
        // from a stale copy with an optimistic lock exception.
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
        // Unlike the report entity, the creator and the last modifier are kept as strings, not
        // ints.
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

    // Set when the tag is deleted; tags stay in the table, and a tag with a date here is deleted.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_deleted")
    public Date getDateDeleted() {
        return dateDeleted;
    }

    // Setting any date hides the tag from every lookup except findTagNamesByIds. Setting null
    // again makes the tag visible, since the queries test only for null.
    public void setDateDeleted(Date dateDeleted) {
        this.dateDeleted = dateDeleted;
    }

    // Inverse side, owned by JPATagDocumentMapping.tag.
    @OneToMany(mappedBy = "tag")
    public Set<JPATagDocumentMapping> getDocumentMapping() {
        // Adding a mapping to this set stores nothing, because the link is written only through
        // the mapping's tag property. No cascade is set, so persisting or removing a tag leaves
        // its mappings as they are, and a one-to-many with no fetch setting loads lazily by
        // default.
        return documentMapping;
    }

    public void setDocumentMapping(Set<JPATagDocumentMapping> documentMapping) {
        this.documentMapping = documentMapping;
    }
}
