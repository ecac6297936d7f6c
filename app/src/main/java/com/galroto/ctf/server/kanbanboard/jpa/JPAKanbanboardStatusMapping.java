/*
 * Maps one tracker status, by its id, into one kanban board column, one row per pair in
 * kanban_status_mapping. It owns the kanban_status_id foreign key to JPAKanbanboardStatusConfig,
 * so it is saved through that column's cascade. It is linked only once setKanbanboardStatusConfig
 * has been called.
 */
package com.galroto.ctf.server.kanbanboard.jpa;

import com.galroto.ctf.common.server.kanbanboard.domain.KanbanboardStatusMapping;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Cacheable
@Table(name = "kanban_status_mapping")
public class JPAKanbanboardStatusMapping implements KanbanboardStatusMapping, Serializable {
    private final static long serialVersionUID = 7267640396822544259L;

    private int surrogateId;
    private String trackerStatusId;
    private JPAKanbanboardStatusConfig kanbanboardStatusConfig;

    /**
     * Ids come from kanban_status_mapping_key_seq one value per insert; the allocationSize of 1
     * must agree with that sequence's increment.
     */
    @Id
    @Column(name = "surrogate_id")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "kanban_status_mapping_seq_gen")
    @SequenceGenerator(name = "kanban_status_mapping_seq_gen", sequenceName = "kanban_status_mapping_key_seq", allocationSize = 1)
    public int getSurrogateId() {
        return surrogateId;
    }

    public void setSurrogateId(int surrogateId) {
        this.surrogateId = surrogateId;
    }

    @Basic
    @Column(name = "tracker_status_id")
    public String getTrackerStatusId() {
        return trackerStatusId;
    }

    public void setTrackerStatusId(String trackerStatusId) {
        this.trackerStatusId = trackerStatusId;
    }

    /**
     * The join column is nullable by default, so a mapping saved without its column gets a null
     * kanban_status_id and is not reached from any column's set.
     */
    @Override
    @ManyToOne
    @JoinColumn(name = "kanban_status_id")
    public JPAKanbanboardStatusConfig getKanbanboardStatusConfig() {
        return kanbanboardStatusConfig;
    }

    public void setKanbanboardStatusConfig(JPAKanbanboardStatusConfig kanbanboardStatusConfig) {
        this.kanbanboardStatusConfig = kanbanboardStatusConfig;
    }
}
