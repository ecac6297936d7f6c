package com.jalvinex.sf.server.services.taskmgr;

import com.jalvinex.sf.server.services.core.FolderDO;

/**
 * Data object of a task group: a folder holding tasks and other task groups. Besides the folder
 * properties it has its status, the status rolled up from its tasks and whether it holds overdue
 * tasks.
 */
public class TaskGroupDO extends FolderDO {

    private static final long serialVersionUID = -248144503143231839L;

    private String mStatus;

    private String mStatusRollup;

    private boolean mOverdueTasks;

    /**
     * @return the status of the task group
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * @param status the status of the task group
     */
    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * @return the status rolled up from the tasks, one of the {@link TaskStatus} values
     */
    public String getStatusRollup() {
        return mStatusRollup;
    }

    /**
     * @param statusRollup the status rolled up from the tasks, one of the {@link TaskStatus} values
     */
    public void setStatusRollup(String statusRollup) {
        mStatusRollup = statusRollup;
    }

    /**
     * @return true if the task group holds overdue tasks
     */
    public boolean getOverdueTasks() {
        return mOverdueTasks;
    }

    /**
     * @param overdueTasks true if the task group holds overdue tasks
     */
    public void setOverdueTasks(boolean overdueTasks) {
        mOverdueTasks = overdueTasks;
    }
}
