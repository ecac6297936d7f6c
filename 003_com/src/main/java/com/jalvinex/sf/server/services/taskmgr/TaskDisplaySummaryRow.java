package com.jalvinex.sf.server.services.taskmgr;

import com.jalvinex.sf.server.services.core.DataRow;

// H12-WIP
public class TaskDisplaySummaryRow extends DataRow {
}
