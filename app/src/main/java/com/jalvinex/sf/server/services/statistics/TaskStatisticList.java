package com.jalvinex.sf.server.services.statistics;

import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.GenericDataRow;

/**
 * Daily statistics of the tasks of projects. The rows hold the values of the list's columns in
 * column order.
 */
public class TaskStatisticList extends DataList<GenericDataRow> {

    private static final long serialVersionUID = 2904569148773519063L;
}
