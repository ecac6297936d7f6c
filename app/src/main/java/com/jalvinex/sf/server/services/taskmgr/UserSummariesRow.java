package com.jalvinex.sf.server.services.taskmgr;

import com.jalvinex.sf.server.services.core.CustomDataRow;

/**
 * One row of a {@link UserSummariesList}: the number and the hours of the tasks of a status
 * assigned to a user.
 */
public class UserSummariesRow extends CustomDataRow {

    private static final long serialVersionUID = -4039303286773104835L;

    private String mUsername;

    private String mFullName;

    private String mStatus;

    private Integer mCount;

    private Integer mEstimatedHours;

    private Integer mRequiredHours;

    /**
     * @return the username of the assignee
     */
    public String getUsername() {
        return mUsername;
    }

    /**
     * @param username the username of the assignee
     */
    public void setUsername(String username) {
        mUsername = username;
    }

    /**
     * @return the full name of the assignee
     */
    public String getFullName() {
        return mFullName;
    }

    /**
     * @param fullName the full name of the assignee
     */
    public void setFullName(String fullName) {
        mFullName = fullName;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * @param status the status
     */
    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * @return the number of tasks
     */
    public Integer getCount() {
        return mCount;
    }

    /**
     * @param count the number of tasks
     */
    public void setCount(Integer count) {
        mCount = count;
    }

    /**
     * @return the sum of the estimated hours
     */
    public Integer getEstimatedHours() {
        return mEstimatedHours;
    }

    /**
     * @param estimatedHours the sum of the estimated hours
     */
    public void setEstimatedHours(Integer estimatedHours) {
        mEstimatedHours = estimatedHours;
    }

    /**
     * @return the sum of the required hours
     */
    public Integer getRequiredHours() {
        return mRequiredHours;
    }

    /**
     * @param requiredHours the sum of the required hours
     */
    public void setRequiredHours(Integer requiredHours) {
        mRequiredHours = requiredHours;
    }
}
