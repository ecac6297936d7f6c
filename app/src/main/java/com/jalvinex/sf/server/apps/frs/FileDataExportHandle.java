/*
 * Gives the query-based exporter a FileExportQuery for FRS file rows and routes the stored-content
 * reference column through a FileStorageIdHandler.
 */
package com.jalvinex.sf.server.apps.frs;

import com.jalvinex.sf.server.common.querygenerator.SearchExportQuery;
import com.jalvinex.sf.server.fields.frs.FrsFileFields;
import com.jalvinex.sf.server.services.applicationexport.AbstractQueryBasedExportHandle;
import com.jalvinex.sf.server.services.applicationexport.DataListExportOptions;
import com.jalvinex.sf.server.services.applicationexport.FileStorageIdHandler;

public class FileDataExportHandle extends AbstractQueryBasedExportHandle {
    protected SearchExportQuery getQuery() {
        return new FileExportQuery();
    }

    protected DataListExportOptions getDataListExportOptions() {
        FrsFileFields frsFileFields = new FrsFileFields();
        // The column key is built from the same contentId field that FileExportQuery selects, with
        // every '.' replaced by '_', so a path a.b becomes a_b.
        String storedFileReference = frsFileFields.contentId().toString().replace('.', '_');
        DataListExportOptions dataListExportOptions = new DataListExportOptions();
        dataListExportOptions.setColumnHandlerForColumn(storedFileReference, new FileStorageIdHandler());

        return dataListExportOptions;
    }

}
