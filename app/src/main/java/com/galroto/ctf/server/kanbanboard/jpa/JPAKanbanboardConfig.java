/*
 * Holds one kanban board configuration for a project: its name, default flag, audit fields and an
 * optimistic-lock version. It owns two child collections, backlog tracker links and status
 * columns, and each status column owns its own tracker status mappings. Loading a board eagerly
 * loads that whole tree, and persist, merge and remove cascade down it, with children dropped from
 * a collection deleted as orphans. The children hold the foreign keys, so each child's
 * back-reference must point at this board before saving.
 */
package com.galroto.ctf.server.kanbanboard.jpa;

import com.galroto.ctf.common.server.kanbanboard.domain.KanbanboardBacklogConfig;
import com.galroto.ctf.common.server.kanbanboard.domain.KanbanboardConfig;
import com.galroto.ctf.common.server.kanbanboard.domain.KanbanboardStatusConfig;
import com.galroto.ctf.server.user.jpa.JPAObject;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Cacheable;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.Version;

@Entity
@Cacheable
@Table(name = "kanban_config")
@NamedQueries({
        // findAllBoardNames returns the names of a project's boards other than the one whose id is
        // passed. findDefaultByProjectId can match more than one row if several boards are flagged
        // default. The count query yields a Long.
        @NamedQuery(name = "findByKanbanboardConfig", query = "SELECT o FROM JPAKanbanboardConfig o WHERE o.surrogateId = :boardConfigId"),
        @NamedQuery(name = "findByProjectId", query = "SELECT o FROM JPAKanbanboardConfig o WHERE o.projectId = :projectId order by o.surrogateId"),
        @NamedQuery(name = "findDefaultByProjectId", query = "SELECT o FROM JPAKanbanboardConfig o WHERE o.projectId = :projectId and o.isDefault = true"),
        @NamedQuery(name = "findAllBoardNames", query = "SELECT o.name FROM JPAKanbanboardConfig o WHERE o.projectId = :projectId and o.surrogateId != :boardConfigId"),
        @NamedQuery(name = "findKanbanBoardCountByProjectId", query = "SELECT count(o) FROM " +
                "        JPAKanbanboardConfig o WHERE " +
                "        o.projectId = :projectId")
})
public class JPAKanbanboardConfig extends JPAObject implements KanbanboardConfig, Serializable {
    private static final long serialVersionUID = 7767640396822567259L;

    private int surrogateId;
    private String projectId;
    private String name;
    private boolean isDefault;
    private int version;
    private Date dateCreated;
    private String createdById;
    private Date dateLastModified;
    private String lastModifiedById;
    // Package-private and unannotated; JPA reads and writes these only through the annotated
    // getters and setters below.
    Set<JPAKanbanboardBacklogConfig> kanbanboardBacklogConfigs;
    List<JPAKanbanboardStatusConfig> kanbanboardStatusConfigs;

    @Id
    @Column(name = "surrogate_id")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "kanban_config_seq_gen")
    @SequenceGenerator(name = "kanban_config_seq_gen", sequenceName = "kanban_config_key_seq", allocationSize = 1)
    public int getSurrogateId() {
        return surrogateId;
    }

    public void setSurrogateId(int surrogateId) {
        this.surrogateId = surrogateId;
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
    @Column(name = "name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // The getter is named getIsDefault, so the property, and the name the queries above use, is
    // isDefault.
    @Basic
    @Column(name = "is_default")
    public boolean getIsDefault() {
        return this.isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    // Optimistic lock: the provider increments this on each update and rejects a write whose
    // version no longer matches the row with an OptimisticLockException.
    @Basic
    @Version
    @Column(name = "version")
    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Basic
    @Column(name = "date_created")
    @Temporal(TemporalType.TIMESTAMP)
    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Basic
    @Column(name = "created_by_id")
    public String getCreatedById() {
        return createdById;
    }

    public void setCreatedById(String createdById) {
        this.createdById = createdById;
    }

    @Basic
    @Column(name = "date_last_modified")
    @Temporal(TemporalType.TIMESTAMP)
    public Date getDateLastModified() {
        return dateLastModified;
    }

    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    @Basic
    @Column(name = "last_modified_by_id")
    public String getLastModifiedById() {
        return lastModifiedById;
    }

    public void setLastModifiedById(String lastModifiedById) {
        this.lastModifiedById = lastModifiedById;
    }

    // Removing an element from this set deletes its row on flush. The set never writes the foreign
    // key; that comes from each element's kanbanboardConfig.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, targetEntity = JPAKanbanboardBacklogConfig.class, mappedBy = "kanbanboardConfig", orphanRemoval = true)
    public Set<JPAKanbanboardBacklogConfig> getKanbanboardBacklogConfig() {
        return kanbanboardBacklogConfigs;
    }

    // The cast is unchecked, so the elements must already be JPAKanbanboardBacklogConfig
    // instances. The given set is stored by reference, not copied.
    public void setKanbanboardBacklogConfig(final Set<? extends KanbanboardBacklogConfig> kanbanboardBacklogConfig) {
        this.kanbanboardBacklogConfigs = (Set<JPAKanbanboardBacklogConfig>) kanbanboardBacklogConfig;
    }

    // An @OrderBy with no value sorts by primary key, so status columns come back in ascending
    // surrogateId order.
    @OrderBy
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, targetEntity = JPAKanbanboardStatusConfig.class, mappedBy = "kanbanboardConfig", orphanRemoval = true)
    public List<JPAKanbanboardStatusConfig> getKanbanboardStatusConfig() {
        return kanbanboardStatusConfigs;
    }

    // Same unchecked cast as the backlog setter: the list must hold JPAKanbanboardStatusConfig
    // instances, and it is kept by reference.
    public void setKanbanboardStatusConfig(final List<? extends KanbanboardStatusConfig> kanbanboardStatusConfig) {
        this.kanbanboardStatusConfigs = (List<JPAKanbanboardStatusConfig>) kanbanboardStatusConfig;
    }

    // Not mapped; it gives the numeric key as text, so surrogateId 42 yields "42" and an unsaved
    // board yields "0".
    @Override
    @Transient
    public String getJPAId() {
        return String.valueOf(surrogateId);
    }
}
