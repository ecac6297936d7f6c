package com.jalvinex.sf.server.services.core;

import com.jalvinex.sf.server.types.ProjectKey;

import java.util.Date;

/**
 * A row of a {@link ProjectActivityList}: the activity of a project and its ranking.
 */
public class ProjectActivityRow extends CustomDataRow {

    private static final long serialVersionUID = 6839345671930256794L;

    private ProjectKey mProjectId;

    private Date mDateLastModified;

    private Float mActivityRanking;

    /**
     * @return the project
     */
    public ProjectKey getProjectId() {
        return mProjectId;
    }

    /**
     * @param projectId the project
     */
    public void setProjectId(ProjectKey projectId) {
        mProjectId = projectId;
    }

    /**
     * @return when the project was last active
     */
    public Date getDateLastModified() {
        return mDateLastModified;
    }

    /**
     * @param dateLastModified when the project was last active
     */
    public void setDateLastModified(Date dateLastModified) {
        mDateLastModified = dateLastModified;
    }

    /**
     * @return the rank of the project's activity among all projects, from 0 to 1
     */
    public Float getActivityRanking() {
        return mActivityRanking;
    }

    /**
     * @param activityRanking the rank of the project's activity among all projects, from 0 to 1
     */
    public void setActivityRanking(Float activityRanking) {
        mActivityRanking = activityRanking;
    }
}
