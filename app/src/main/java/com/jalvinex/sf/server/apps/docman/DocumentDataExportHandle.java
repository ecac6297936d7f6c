/*
 * Supplies the two pieces a query-based export needs for document data: the query that produces
 * the rows and the options that control how individual columns are written. The base class calls
 * both hooks, and the options attach a file storage handler to the stored file id column.
 */
package com.jalvinex.sf.server.apps.docman;

import com.jalvinex.sf.server.common.querygenerator.SearchExportQuery;
import com.jalvinex.sf.server.fields.docman.DocumentVersionFields;
import com.jalvinex.sf.server.services.applicationexport.AbstractQueryBasedExportHandle;
import com.jalvinex.sf.server.services.applicationexport.DataListExportOptions;
import com.jalvinex.sf.server.services.applicationexport.FileStorageIdHandler;

public class DocumentDataExportHandle extends AbstractQueryBasedExportHandle {

  protected SearchExportQuery getQuery() {
    // A new query object is returned on each call.
    return new DocumentExportQuery();
  }

  protected DataListExportOptions getDataListExportOptions() {

    DocumentVersionFields documentVersionFields = new DocumentVersionFields();

    // The handler's key is the field's string form with every '.' replaced by '_', so a name such
    // as "a.b" becomes "a_b".
    String storedFileReference =
        documentVersionFields.storedFileId().toString().replace('.', '_');

    // This sets the column handler for the stored document file.
    DataListExportOptions dataListExportOptions = new DataListExportOptions();

    dataListExportOptions.setColumnHandlerForColumn(storedFileReference,
        new FileStorageIdHandler());

    return dataListExportOptions;
  }
}
