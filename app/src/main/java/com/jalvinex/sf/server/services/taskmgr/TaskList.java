package com.jalvinex.sf.server.services.taskmgr;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of tasks, one {@link TaskRow} per task.
 *
 * @param <T> the row class
 */
public class TaskList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = 4347651754497029325L;
}
