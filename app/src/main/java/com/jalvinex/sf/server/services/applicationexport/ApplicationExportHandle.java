package com.jalvinex.sf.server.services.applicationexport;

import java.util.Map;

/**
 * Exports the data of objects of an application, e.g. for the search index. Handles are declared
 * in the application descriptors and made by the export service from their class name.
 */
public interface ApplicationExportHandle {

    /**
     * @param options the export options; "id" holds the id of the object to export
     * @return the exported data, or null if there is nothing to export
     * @throws CouldNotExportException if the object cannot be exported
     */
    ExportResult doExport(Map options) throws CouldNotExportException;
}
