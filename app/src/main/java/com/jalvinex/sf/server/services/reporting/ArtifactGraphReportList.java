package com.jalvinex.sf.server.services.reporting;

import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.GenericDataRow;

/**
 * The artifact counts of a tracker report graph: one row per tracker, status, priority and
 * assignee, with the number of matching artifacts in the column "count".
 */
public class ArtifactGraphReportList extends DataList<GenericDataRow> {

    private static final long serialVersionUID = 8187325106339573502L;
}
