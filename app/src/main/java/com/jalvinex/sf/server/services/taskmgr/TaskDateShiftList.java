package com.jalvinex.sf.server.services.taskmgr;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of tasks whose dates a change shifted, one {@link TaskDateShiftRow} per task.
 *
 * @param <T> the row class
 */
public class TaskDateShiftList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = 2070245781743127895L;
}
