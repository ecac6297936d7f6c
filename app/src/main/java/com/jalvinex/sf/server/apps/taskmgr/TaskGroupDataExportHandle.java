/*
 * Supplies the task group export query to the base export handle, with no column options of its
 * own.
 */
package com.jalvinex.sf.server.apps.taskmgr;

import com.jalvinex.sf.server.common.querygenerator.SearchExportQuery;
import com.jalvinex.sf.server.services.applicationexport.AbstractQueryBasedExportHandle;

public class TaskGroupDataExportHandle extends AbstractQueryBasedExportHandle {
    protected SearchExportQuery getQuery() {
        return new TaskGroupExportQuery();
    }
}
