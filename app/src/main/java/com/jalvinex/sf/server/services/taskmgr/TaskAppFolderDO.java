package com.jalvinex.sf.server.services.taskmgr;

import com.jalvinex.sf.server.services.core.FolderDO;

/**
 * Data object of the task application folder of a project: the root of its task groups, with the
 * status rolled up from all of its tasks.
 */
public class TaskAppFolderDO extends FolderDO {

    private static final long serialVersionUID = -1669519087575046988L;

    private String mStatusRollup;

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
}
