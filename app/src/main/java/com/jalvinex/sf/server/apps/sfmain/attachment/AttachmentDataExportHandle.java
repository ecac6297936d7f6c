/*
 * Gives the query-based export framework the query and per-column options for exporting
 * attachments. getQuery returns a new AttachmentExportQuery on each call. getDataListExportOptions
 * registers a FileStorageIdHandler on the column that holds the stored file reference.
 */
package com.jalvinex.sf.server.apps.sfmain.attachment;

import com.jalvinex.sf.server.common.querygenerator.SearchExportQuery;
import com.jalvinex.sf.server.fields.sfmain.AttachmentFields;
import com.jalvinex.sf.server.services.applicationexport.AbstractQueryBasedExportHandle;
import com.jalvinex.sf.server.services.applicationexport.DataListExportOptions;
import com.jalvinex.sf.server.services.applicationexport.FileStorageIdHandler;

/**
 * Exports the ID, objectID, attachedFileId and filename of an attachment.
 * Converts the attachedFileId column name to easily parseable format.
 */
public class AttachmentDataExportHandle extends AbstractQueryBasedExportHandle
{
    protected SearchExportQuery getQuery()
    {
        return new AttachmentExportQuery();
    }

    protected DataListExportOptions getDataListExportOptions()
    {
        AttachmentFields attachmentFields = new AttachmentFields();
        // AttachmentExportQuery selects the same attachedFileId().toString() member. The dots are
        // replaced with underscores, so a field string "a.b" becomes the key "a_b", and the
        // handler is registered under that underscore form rather than the dotted name.
        String storedFileReference = attachmentFields.attachedFileId().toString()
                .replace('.', '_');
        DataListExportOptions dataListExportOptions = new DataListExportOptions();
        dataListExportOptions.setColumnHandlerForColumn(storedFileReference,
                new FileStorageIdHandler());
        return dataListExportOptions;
    }

}
