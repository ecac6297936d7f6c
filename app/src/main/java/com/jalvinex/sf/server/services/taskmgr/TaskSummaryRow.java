package com.jalvinex.sf.server.services.taskmgr;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.FolderPath;

import java.util.Date;

/**
 * One row of a {@link TaskSummaryList}: the number of tasks of a status in a task group.
 */
public class TaskSummaryRow extends CustomDataRow {

    private static final long serialVersionUID = 1088763969551662322L;

    private String mProjectPath;

    private String mName;

    private String mStatus;

    private Integer mCount;

    private Date mDateCreated;

    /**
     * @return the path of the project
     */
    public String getProjectPath() {
        return mProjectPath;
    }

    /**
     * @param projectPath the path of the project
     */
    public void setProjectPath(String projectPath) {
        mProjectPath = projectPath;
    }

    /**
     * @return the path of the task group within its project
     */
    public String getName() {
        return mName;
    }

    /**
     * @param name the path of the task group within its project
     */
    public void setName(String name) {
        mName = name;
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
     * @return when the task group was created
     */
    public Date getDateCreated() {
        return mDateCreated;
    }

    /**
     * @param dateCreated when the task group was created
     */
    public void setDateCreated(Date dateCreated) {
        mDateCreated = dateCreated;
    }

    /**
     * @return the path of the task group, null if its paths were not selected
     */
    public FolderPath getFolderPath() {
        if (getProjectPath() == null || getName() == null) {
            return null;
        }
        return new FolderPath(getProjectPath(), getName());
    }
}
