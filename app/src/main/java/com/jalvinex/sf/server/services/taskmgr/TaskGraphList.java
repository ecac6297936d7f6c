package com.jalvinex.sf.server.services.taskmgr;

import com.jalvinex.sf.server.services.core.GenericDataList;

/**
 * The numbers of the tasks matching a filter, by status, priority and assignee, for the charts of
 * task reports. Its rows are generic rows holding the selected values in column order.
 */
public class TaskGraphList extends GenericDataList {

    private static final long serialVersionUID = -6015934780254402874L;
}
