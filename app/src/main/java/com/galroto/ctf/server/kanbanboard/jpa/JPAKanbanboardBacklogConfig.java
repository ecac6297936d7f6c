/*
 * Links one kanban board configuration to one backlog tracker by id, one row per link in
 * kanban_config_backlog. It is the owning side of the board's backlog set: the kanban_config_id
 * foreign key is written only from this entity's kanbanboardConfig. Adding it to the board's set
 * without calling setKanbanboardConfig leaves that column null.
 */
package com.galroto.ctf.server.kanbanboard.jpa;

import com.galroto.ctf.common.server.kanbanboard.domain.KanbanboardBacklogConfig;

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
@Table(name = "kanban_config_backlog")
public class JPAKanbanboardBacklogConfig implements KanbanboardBacklogConfig, Serializable {
    private static final long serialVersionUID = 7767290396822544259L;

    private int surrogateId;
    private String backlogTrackerId;
    private JPAKanbanboardConfig kanbanboardConfig;

    /**
     * Ids are drawn from the database sequence one value per insert (allocationSize 1), which must
     * agree with the sequence's increment. surrogateId stays 0 until the entity is persisted.
     */
    @Id
    @Column(name = "surrogate_id")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "kanban_config_backlog_seq_gen")
    @SequenceGenerator(name = "kanban_config_backlog_seq_gen", sequenceName = "kanban_config_backlog_key_seq", allocationSize = 1)
    public int getSurrogateId() {
        return surrogateId;
    }

    public void setSurrogateId(int surrogateId) {
        this.surrogateId = surrogateId;
    }

    @Basic
    @Column(name = "backlog_tracker_id")
    public String getBacklogTrackerId() {
        return backlogTrackerId;
    }

    public void setBacklogTrackerId(String backlogTrackerId) {
        this.backlogTrackerId = backlogTrackerId;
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
