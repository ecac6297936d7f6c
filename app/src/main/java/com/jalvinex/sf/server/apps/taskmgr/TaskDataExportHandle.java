/*
 * Supplies the task export query and tells the exporter to pass the task status column through
 * SquishedValueHandler.
 */
package com.jalvinex.sf.server.apps.taskmgr;

import com.jalvinex.sf.server.common.querygenerator.SearchExportQuery;
import com.jalvinex.sf.server.fields.taskmgr.TaskFields;
import com.jalvinex.sf.server.services.applicationexport.AbstractQueryBasedExportHandle;
import com.jalvinex.sf.server.services.applicationexport.DataListExportOptions;
import com.jalvinex.sf.server.services.applicationexport.SquishedValueHandler;

public class TaskDataExportHandle extends AbstractQueryBasedExportHandle {
    protected SearchExportQuery getQuery() {
        return new TaskExportQuery();
    }

    protected DataListExportOptions getDataListExportOptions() {
        // The column key is the status field name with every '.' turned into '_', so a name like
        // a.b becomes a_b.
        String statusField = new TaskFields().status().replace('.', '_');
        DataListExportOptions exportOptions = new DataListExportOptions();
        exportOptions.setColumnHandlerForColumn(statusField, new SquishedValueHandler());
        return exportOptions;
    }
}
