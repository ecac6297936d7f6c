package com.jalvinex.sf.server.common.querygenerator;

import com.jalvinex.sf.server.services.core.DataList;

import java.util.Map;

/**
 * A query exporting one object, and what belongs to it, for the search index.
 */
public interface SearchExportQuery {

    /**
     * @param options the export options; "id" holds the id of the object to export
     * @return the exported rows
     */
    DataList execute(Map options);
}
