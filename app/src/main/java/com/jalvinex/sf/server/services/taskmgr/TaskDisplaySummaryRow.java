package com.jalvinex.sf.server.services.taskmgr;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.FolderPath;

/**
 * One row of a {@link TaskDisplaySummaryList}: a top task group of a project with the numbers of
 * its tasks by status.
 */
public class TaskDisplaySummaryRow extends CustomDataRow {

    private static final long serialVersionUID = -1515001366878278553L;

    private String mTitle;

    private FolderPath mFolderPath;

    private Integer mDisplayPosition;

    private String mStatusRollup;

    private Integer mAlert;

    private Integer mWarning;

    private Integer mOk;

    private Integer mNotStarted;

    private Integer mCompleted;

    private Integer mTotal;

    /**
     * @return the title of the task group
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @param title the title of the task group
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * @return the path of the task group
     */
    public FolderPath getFolderPath() {
        return mFolderPath;
    }

    /**
     * @param folderPath the path of the task group
     */
    public void setFolderPath(FolderPath folderPath) {
        mFolderPath = folderPath;
    }

    /**
     * @return the position of the task group
     */
    public Integer getDisplayPosition() {
        return mDisplayPosition;
    }

    /**
     * @param displayPosition the position of the task group
     */
    public void setDisplayPosition(Integer displayPosition) {
        mDisplayPosition = displayPosition;
    }

    /**
     * @return the status rolled up from the tasks
     */
    public String getStatusRollup() {
        return mStatusRollup;
    }

    /**
     * @param statusRollup the status rolled up from the tasks
     */
    public void setStatusRollup(String statusRollup) {
        mStatusRollup = statusRollup;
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
}
