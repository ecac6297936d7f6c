package com.jalvinex.sf.server.services.taskmgr;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of task counts by status, one {@link TaskCountSummaryRow} per status.
 *
 * @param <T> the row class
 */
public class TaskCountSummaryList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = -3206783669185044322L;
}
