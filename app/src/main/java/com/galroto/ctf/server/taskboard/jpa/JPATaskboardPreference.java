/*
 * Maps a per-project taskboard setting, kept in taskboard_preference, to a JPA entity that owns
 * two child collections: backlog preferences and status preferences. Both collections are loaded
 * eagerly with the parent and follow it on persist, merge and delete. Removing a child from either
 * collection deletes its row. The two named queries look up or count preferences by project id.
 */
package com.galroto.ctf.server.taskboard.jpa;

import com.galroto.ctf.common.server.taskboard.domain.TaskboardBacklogPreference;
import com.galroto.ctf.common.server.taskboard.domain.TaskboardPreference;
import com.galroto.ctf.common.server.taskboard.domain.TaskboardStatusPreference;
import com.galroto.ctf.server.user.jpa.JPAObject;

import java.io.Serializable;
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
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Cacheable
@Table(name = "taskboard_preference")
@NamedQueries({
	// Both queries bind :projectId. The count query returns a Long, and the lookup can return
	// several rows because nothing here makes projectId unique.
	@NamedQuery(name="findByTaskboardPreferenceProjectId", query = "SELECT o FROM JPATaskboardPreference o" +
	" WHERE o.projectId = :projectId"),
	
	@NamedQuery(name = "findTaskBoardCountByProjectId", query = "SELECT count(o) FROM" +
	"         JPATaskboardPreference o WHERE" +
	"         o.projectId = :projectId")
})
public class JPATaskboardPreference extends JPAObject implements TaskboardPreference, Serializable {

    private static final long serialVersionUID = 7767640396822544259L;

    private int surrogateId;
    private String projectId;
    private String taskTrackerId;
    private String taskEffortField;
    
    // These package-private holders are read and written by the provider only through the
    // annotated getters and setters below.
    Set<JPATaskboardBacklogPreference> taskboardBacklogPreferences;
    List<JPATaskboardStatusPreference> taskboardStatusPreferences; 

    @Column(name = "surrogate_id")
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "taskboard_preference_seq_gen")
    @SequenceGenerator(name = "taskboard_preference_seq_gen", sequenceName = "taskboard_preference_key_seq", allocationSize = 77)
    public int getSurrogateId() {
        return this.surrogateId;
    }

    public void setSurrogateId(final int surrogateId) {
        this.surrogateId = surrogateId;
    }

    @Column(name = "project_id")
    @Basic
    public String getProjectId() {
        return this.projectId;
    }

    public void setProjectId(final String projectId) {
        this.projectId = projectId;
    }

    @Column(name = "task_tracker_id")
    @Basic
    public String getTaskTrackerId() {
        return this.taskTrackerId;
    }

    public void setTaskTrackerId(final String taskTrackerId) {
        this.taskTrackerId = taskTrackerId;
    }

    @Column(name = "task_effort_field")
    @Basic
    public String getTaskEffortField() {
        return this.taskEffortField;
    }

    public void setTaskEffortField(final String taskEffortField) {
        this.taskEffortField = taskEffortField;
    }
    
    // mappedBy makes the child's taskboardPreference field the owner of the link, so a child added
    // to this set also needs setTaskboardPreference called on it to store the foreign key.
    @OneToMany(mappedBy = "taskboardPreference", cascade = CascadeType.ALL,
    orphanRemoval = true, targetEntity = JPATaskboardBacklogPreference.class,
    fetch = FetchType.EAGER)
    public Set<JPATaskboardBacklogPreference> getTaskboardBacklogPreferences() {
        return this.taskboardBacklogPreferences;
    }

    // Stores the given set itself through an unchecked cast. Every element has to be a
    // JPATaskboardBacklogPreference, because the cast checks nothing when it is made and a
    // different type would only fail when an element is read as one.
    public void setTaskboardBacklogPreferences(final Set<? extends TaskboardBacklogPreference> taskboardBacklogPreferences) {
        
    	this.taskboardBacklogPreferences= (Set<JPATaskboardBacklogPreference>) taskboardBacklogPreferences;
    }
    
    // The same cascade and orphan rules apply as for the backlog set. With no ordering annotation,
    // the list order is whatever order the provider loads the rows in.
    @OneToMany(mappedBy = "taskboardPreference", cascade = CascadeType.ALL,
    orphanRemoval = true, targetEntity = JPATaskboardStatusPreference.class,
    fetch = FetchType.EAGER)
    public List<JPATaskboardStatusPreference> getTaskboardStatusPreferences() {
        return this.taskboardStatusPreferences;
    }

    public void setTaskboardStatusPreferences(final List<? extends TaskboardStatusPreference> taskboardStatusPreferences) {
        this.taskboardStatusPreferences = (List<JPATaskboardStatusPreference>) taskboardStatusPreferences;
    }
    
    
    // Transient, so no column is mapped. Returns the surrogate id as text: for example, 15 becomes
    // "15", and an unsaved instance gives "0".
    @Override
    @Transient
    public String getJPAId() {
        return String.valueOf(this.surrogateId);
    }
}
