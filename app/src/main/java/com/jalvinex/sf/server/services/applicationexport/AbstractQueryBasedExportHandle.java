package com.jalvinex.sf.server.services.applicationexport;

import com.jalvinex.sf.server.common.querygenerator.SearchExportQuery;
import com.jalvinex.sf.server.services.core.DataList;

import java.util.Map;

/**
 * Export handle that exports the rows of an export query. Subclasses give the query and, where
 * some columns need a handler, the export options.
 */
public abstract class AbstractQueryBasedExportHandle implements ApplicationExportHandle {

    /**
     * @return the query exporting the object (a new one for each export)
     */
    protected abstract SearchExportQuery getQuery();

    /**
     * @return the export options; by default none
     */
    protected DataListExportOptions getDataListExportOptions() {
        return new DataListExportOptions();
    }

    /**
     * Runs the query with the options (the id of the object is bound as "id").
     */
    public ExportResult doExport(Map options) throws CouldNotExportException {
        DataList dataList = getQuery().execute(options);
        return new DataListExportResult(dataList, getDataListExportOptions());
    }
}
