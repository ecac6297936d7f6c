/*
 * Maps one row of taskboard_backlog_preference to a JPA entity that holds a backlog tracker id and
 * a size field name, linked to one JPATaskboardPreference through taskboard_preference_id. The
 * mapping annotations sit on the getters, so the provider uses property access and reads and
 * writes state only through these accessors.
 */
package com.galroto.ctf.server.taskboard.jpa;

import com.galroto.ctf.common.server.taskboard.domain.TaskboardBacklogPreference;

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
@Table(name = "taskboard_backlog_preference")
public class JPATaskboardBacklogPreference implements TaskboardBacklogPreference, Serializable {

    private static final long serialVersionUID = 7767640396822544259L;

    private int surrogateId;
    private String backlogTrackerId;
    private String backlogSizeField;
    private JPATaskboardPreference taskboardPreference;

    /**
     * The provider assigns this from taskboard_backlog_key_seq when the entity is persisted, so it
     * stays 0 until then. Ids are handed out from blocks of 77 reserved per sequence call, so the
     * database sequence's increment has to agree with that size.
     */
    @Column(name = "surrogate_id")
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "taskboard_backlog_seq_gen")
    @SequenceGenerator(name = "taskboard_backlog_seq_gen", sequenceName = "taskboard_backlog_key_seq", allocationSize = 77)
    public int getSurrogateId() {
        return this.surrogateId;
    }

    public void setSurrogateId(final int surrogateId) {
        this.surrogateId = surrogateId;
    }

    @Column(name = "backlog_tracker_id")
    @Basic
    public String getBacklogTrackerId() {
        return this.backlogTrackerId;
    }

    public void setBacklogTrackerId(final String backlogTrackerId) {
        this.backlogTrackerId = backlogTrackerId;
    }

    @Column(name = "backlog_size_field")
    @Basic
    public String getBacklogSizeField() {
        return this.backlogSizeField;
    }

    public void setBacklogSizeField(final String backlogSizeField) {
        this.backlogSizeField = backlogSizeField;
    }

    /**
     * This is the owning side of the link: the foreign key taskboard_preference_id is written from
     * this field and not from the parent's collection, so a new row needs it set before it is
     * persisted.
     */
    @Override
    @ManyToOne
    @JoinColumn(name = "taskboard_preference_id")
    public JPATaskboardPreference getTaskboardPreference() {
        return this.taskboardPreference;
    }

    public void setTaskboardPreference(final JPATaskboardPreference taskboardPreference) {
        this.taskboardPreference = taskboardPreference;
    }
}
