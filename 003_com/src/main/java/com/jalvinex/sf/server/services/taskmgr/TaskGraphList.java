package com.jalvinex.sf.server.services.taskmgr;

import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.GenericDataRow;

// H12-WIP
public class TaskGraphList extends DataList<GenericDataRow> {
}
