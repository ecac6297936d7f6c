package com.jalvinex.sf.server.services.taskmgr;

import com.jalvinex.sf.server.services.core.CustomDataRow;

/**
 * One row of a {@link TaskCountSummaryList}: the number of tasks of a status.
 */
public class TaskCountSummaryRow extends CustomDataRow {

    private static final long serialVersionUID = -893895468883756456L;

    private String mStatus;

    private Integer mCount;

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
}
