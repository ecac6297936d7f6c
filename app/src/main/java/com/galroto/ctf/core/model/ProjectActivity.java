/*
 * Maps a row of project_activity holding an activity count and a last-modified date for a project.
 * The project is kept as a plain id string, not a relation, and the single named query finds rows
 * by that string.
 */
package com.galroto.ctf.core.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * Entity represents an instance of a ProjectActivity. used to represent the
 * project Activity.
 */
@Entity
@Table(name = "project_activity")
@NamedQuery(name = ProjectActivity.BY_PROJECT, query = "SELECT pa FROM ProjectActivity pa WHERE pa.project = :projectId")
@SuppressWarnings("serial")
public class ProjectActivity implements Serializable {
    /**
     * Binds :projectId against the project column by plain string equality, so callers pass the id
     * itself; if several rows share that id, all of them are returned.
     */
    public static final String BY_PROJECT = "ProjectActivity.findByProject";
    private static final long serialVersionUID = -1476262822686183158L;

    /**
     * Primary key.
     */
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    /**
     * Activity Count.
     */
    @Column(name = "activity_count")
    private long activityCount;

    /**
     * date last modified.
     */
    @Column(name = "date_last_modified")
    private Date dateLastModified;

    /**
     * Stored as a raw id with no relation mapping, so loading a row never loads the Project.
     */
    @Column(name = "project_id")
    private String project;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * A long, so counts beyond the int range still fit.
     */
    public long getActivityCount() {
        return activityCount;
    }

    public void setActivityCount(long activityCount) {
        this.activityCount = activityCount;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }

    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String projectId) {
        this.project = projectId;
    }
}
