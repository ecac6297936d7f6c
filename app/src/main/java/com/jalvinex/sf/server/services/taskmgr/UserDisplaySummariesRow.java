package com.jalvinex.sf.server.services.taskmgr;

import com.jalvinex.sf.server.services.core.CustomDataRow;

/**
 * One row of a {@link UserDisplaySummariesList}: a user with the numbers of the tasks assigned to
 * the user by status and the hours of those tasks.
 */
public class UserDisplaySummariesRow extends CustomDataRow {

    private static final long serialVersionUID = 3859890395567547423L;

    private String mUsername;

    private String mFullName;

    private Integer mAlert;

    private Integer mWarning;

    private Integer mOk;

    private Integer mNotStarted;

    private Integer mCompleted;

    private Integer mTotal;

    private Integer mTotalIncomplete;

    private Integer mEstimatedHours;

    private Integer mRequiredHours;

    /**
     * @return the username
     */
    public String getUsername() {
        return mUsername;
    }

    /**
     * @param username the username
     */
    public void setUsername(String username) {
        mUsername = username;
    }

    /**
     * @return the full name
     */
    public String getFullName() {
        return mFullName;
    }

    /**
     * @param fullName the full name
     */
    public void setFullName(String fullName) {
        mFullName = fullName;
    }

    /**
     * @return the number of tasks in the Alert status
     */
    public Integer getAlert() {
        return mAlert;
    }

    /**
     * @param alert the number of tasks in the Alert status
     */
    public void setAlert(Integer alert) {
        mAlert = alert;
    }

    /**
     * @return the number of tasks in the Warning status
     */
    public Integer getWarning() {
        return mWarning;
    }

    /**
     * @param warning the number of tasks in the Warning status
     */
    public void setWarning(Integer warning) {
        mWarning = warning;
    }

    /**
     * @return the number of tasks in the OK status
     */
    public Integer getOk() {
        return mOk;
    }

    /**
     * @param ok the number of tasks in the OK status
     */
    public void setOk(Integer ok) {
        mOk = ok;
    }

    /**
     * @return the number of tasks not started
     */
    public Integer getNotStarted() {
        return mNotStarted;
    }

    /**
     * @param notStarted the number of tasks not started
     */
    public void setNotStarted(Integer notStarted) {
        mNotStarted = notStarted;
    }

    /**
     * @return the number of completed tasks
     */
    public Integer getCompleted() {
        return mCompleted;
    }

    /**
     * @param completed the number of completed tasks
     */
    public void setCompleted(Integer completed) {
        mCompleted = completed;
    }

    /**
     * @return the number of tasks
     */
    public Integer getTotal() {
        return mTotal;
    }

    /**
     * @param total the number of tasks
     */
    public void setTotal(Integer total) {
        mTotal = total;
    }

    /**
     * @return the number of tasks not completed
     */
    public Integer getTotalIncomplete() {
        return mTotalIncomplete;
    }

    /**
     * @param totalIncomplete the number of tasks not completed
     */
    public void setTotalIncomplete(Integer totalIncomplete) {
        mTotalIncomplete = totalIncomplete;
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
