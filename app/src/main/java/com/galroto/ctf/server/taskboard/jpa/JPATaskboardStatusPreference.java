/*
 * Maps one row of taskboard_status_preference to a JPA entity that holds a task status value and a
 * link to its owning JPATaskboardPreference. The annotations on the getters put the provider on
 * property access.
 */
package com.galroto.ctf.server.taskboard.jpa;

import com.galroto.ctf.common.server.taskboard.domain.TaskboardStatusPreference;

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
@Table(name = "taskboard_status_preference")
public class JPATaskboardStatusPreference implements TaskboardStatusPreference, Serializable {

    private static final long serialVersionUID = 7767640396822544259L;

    private int surrogateId;
    private String taskStatus;
    private JPATaskboardPreference taskboardPreference;

    /**
     * Assigned from taskboard_status_key_seq on persist, in blocks of 77 reserved per sequence
     * call, so the value is 0 until the entity is persisted.
     */
    @Column(name = "surrogate_id")
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "taskboard_status_seq_gen")
    @SequenceGenerator(name = "taskboard_status_seq_gen", sequenceName = "taskboard_status_key_seq", allocationSize = 77)
    public int getSurrogateId() {
        return this.surrogateId;
    }

    public void setSurrogateId(final int surrogateId) {
        this.surrogateId = surrogateId;
    }

    @Column(name = "task_status_fv")
    @Basic
    public String getTaskStatus() {
        return this.taskStatus;
    }

    public void setTaskStatus(final String taskStatus) {
        this.taskStatus = taskStatus;
    }
    
    /**
     * This is the owning side of the link: taskboard_preference_id is written from this field, so
     * it must be set for the row to appear in its parent's status list.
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
