/*
 * One column of a kanban board: a name and description, an optional work-in-progress limit, and
 * the set of tracker statuses mapped into it. It sits in the middle of the board tree, as a child
 * of JPAKanbanboardConfig through kanbanboardConfig and the parent of JPAKanbanboardStatusMapping
 * rows. It loads those rows eagerly and cascades all operations to them. Each mapping must have
 * its kanbanboardStatusConfig set to this column, since that back-reference writes the foreign
 * key.
 */
package com.galroto.ctf.server.kanbanboard.jpa;

import com.galroto.ctf.common.server.kanbanboard.domain.KanbanboardStatusConfig;
import com.galroto.ctf.common.server.kanbanboard.domain.KanbanboardStatusMapping;

import java.io.Serializable;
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
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Cacheable
@Table(name = "kanban_status_config")
public class JPAKanbanboardStatusConfig implements KanbanboardStatusConfig, Serializable {
    private static final long serialVersionUID = 7767640346822544259L;

    private int surrogateId;
    private String name;
    private String description;
    /**
     * isCountWip switches the limit on and the two ints hold its bounds. Because they are
     * primitives, an unset bound is stored as 0 rather than null, and no range is enforced here.
     */
    private boolean isCountWip;
    private int countWipMin;
    private int countWipMax;
    Set<JPAKanbanboardStatusMapping> kanbanboardStatusMappings;
    private JPAKanbanboardConfig kanbanboardConfig;

    /**
     * As with the other kanban entities, ids are drawn one at a time from this entity's own
     * sequence and stay 0 before persisting.
     */
    @Id
    @Column(name = "surrogate_id")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "kanban_status_config_seq_gen")
    @SequenceGenerator(name = "kanban_status_config_seq_gen", sequenceName = "kanban_status_config_key_seq", allocationSize = 1)
    public int getSurrogateId() {
        return surrogateId;
    }

    public void setSurrogateId(int surrogateId) {
        this.surrogateId = surrogateId;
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

    @Basic
    @Column(name = "is_count_wip")
    public boolean getIsCountWip() {
        return this.isCountWip;
    }

    public void setIsCountWip(boolean isCountWip) {
        this.isCountWip = isCountWip;
    }

    @Basic
    @Column(name = "count_wip_min")
    public int getCountWipMin() {
        return countWipMin;
    }

    public void setCountWipMin(int countWipMin) {
        this.countWipMin = countWipMin;
    }

    @Basic
    @Column(name = "count_wip_max")
    public int getCountWipMax() {
        return countWipMax;
    }

    public void setCountWipMax(int countWipMax) {
        this.countWipMax = countWipMax;
    }

    /**
     * Removing a mapping from this set deletes its row on flush. Since the board also loads its
     * columns eagerly, reading a board pulls in every mapping of every column.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, targetEntity = JPAKanbanboardStatusMapping.class, mappedBy = "kanbanboardStatusConfig", orphanRemoval = true)
    public Set<JPAKanbanboardStatusMapping> getKanbanboardStatusMapping() {
        return kanbanboardStatusMappings;
    }

    /**
     * The cast is unchecked, so elements must be JPAKanbanboardStatusMapping instances. The set is
     * stored by reference rather than copied.
     */
    public void setKanbanboardStatusMapping(final Set<? extends KanbanboardStatusMapping> kanbanboardStatusMapping) {
        this.kanbanboardStatusMappings = (Set<JPAKanbanboardStatusMapping>) kanbanboardStatusMapping;
    }

    @Override
    @ManyToOne
    @JoinColumn(name = "kanban_config_id")
    public JPAKanbanboardConfig getKanbanboardConfig() {
        return kanbanboardConfig;
    }

    public void setKanbanboardConfig(JPAKanbanboardConfig kanbanboardConfig) {
        this.kanbanboardConfig = kanbanboardConfig;
    }
}
