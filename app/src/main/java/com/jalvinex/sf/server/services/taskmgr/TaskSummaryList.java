package com.jalvinex.sf.server.services.taskmgr;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of task counts by task group and status, one {@link TaskSummaryRow} per task group and
 * status.
 *
 * @param <T> the row class
 */
public class TaskSummaryList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = -610587038246757825L;
}
