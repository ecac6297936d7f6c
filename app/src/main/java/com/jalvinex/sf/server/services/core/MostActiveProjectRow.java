package com.jalvinex.sf.server.services.core;

/**
 * A row of a {@link MostActiveProjectList}: a project and its activity count.
 */
public class MostActiveProjectRow extends ProjectRow {

    private static final long serialVersionUID = -8093219209312927976L;

    private Long mActivityCount;

    /**
     * @return the activity count of the project
     */
    public Long getActivityCount() {
        return mActivityCount;
    }

    /**
     * @param activityCount the activity count of the project
     */
    public void setActivityCount(Long activityCount) {
        mActivityCount = activityCount;
    }
}
