package com.jalvinex.sf.server.services.taskmgr;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of task counts of the top task groups of a project, one {@link TaskDisplaySummaryRow} per
 * task group.
 *
 * @param <T> the row class
 */
public class TaskDisplaySummaryList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = 113543743628022295L;
}
