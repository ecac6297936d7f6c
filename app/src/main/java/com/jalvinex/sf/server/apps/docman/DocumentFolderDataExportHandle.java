/*
 * Gives the query-based export framework a new DocumentFolderExportQuery on every getQuery call;
 * no query instance is kept or shared between calls.
 */
package com.jalvinex.sf.server.apps.docman;

import com.jalvinex.sf.server.common.querygenerator.SearchExportQuery;
import com.jalvinex.sf.server.services.applicationexport.AbstractQueryBasedExportHandle;

public class DocumentFolderDataExportHandle extends AbstractQueryBasedExportHandle {

    protected SearchExportQuery getQuery() {
        SearchExportQuery query = new DocumentFolderExportQuery();

        return query;
    }
}
