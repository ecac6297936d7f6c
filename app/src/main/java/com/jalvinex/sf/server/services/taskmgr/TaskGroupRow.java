package com.jalvinex.sf.server.services.taskmgr;

import com.jalvinex.sf.server.services.core.FolderRow;
import com.jalvinex.sf.server.types.FolderPath;

/**
 * One row of a {@link TaskGroupList}: a task group (a folder row, whose key is a task group key)
 * with its status and the status rolled up from its tasks.
 */
public class TaskGroupRow extends FolderRow {

    private static final long serialVersionUID = -160145151626381066L;

    private String mStatus;

    private String mStatusRollup;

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
     * @return the status rolled up from its tasks
     */
    public String getStatusRollup() {
        return mStatusRollup;
    }

    /**
     * @param statusRollup the status rolled up from its tasks
     */
    public void setStatusRollup(String statusRollup) {
        mStatusRollup = statusRollup;
    }

    /**
     * @return the path of the parent folder, null if its path was not selected
     */
    public FolderPath getParentFolderPath() {
        if (getProjectPathString() == null || getParentFolderPathString() == null) {
            return null;
        }
        return new FolderPath(getProjectPathString(), getParentFolderPathString());
    }
}
