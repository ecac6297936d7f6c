/*
 * Builds two attachment queries up front, one for all attachments of an object and one also
 * restricted to a transaction. On execute it picks one based on the options map and attaches a
 * fresh post processor. It runs the query, passes the result through checkIfDeleted, and then
 * widens the column names by three to match the values the post processor appends. Both queries
 * are built on the builder state inherited from AbstractSearchExportQuery, which is why
 * generateQuery stores and resets between them.
 */
package com.jalvinex.sf.server.apps.sfmain.attachment;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.common.querygenerator.AbstractSearchExportQuery;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.AttachmentFields;
import com.jalvinex.sf.server.services.core.DataList;

import java.util.Map;

/**
 * Export query which selects all attachments and corresponding object details
 * for generating csv. attachment download links.
 */
public class AttachmentExportQuery extends AbstractSearchExportQuery
{

    private final static Logger smLogger = Logger
        .getLogger(AttachmentExportQuery.class);

    private Query mAttachmentsQuery;
    private Query mAllAttachmentsQuery;

    /**
     * The all-attachments query is stored before resetQuery is called, and the transaction query
     * is built only after that. This keeps the selects and where clauses added for the first query
     * off the second.
     */
    protected void generateQuery()
    {
        generateQuery(true);
        setAllAttachmentsQuery(getQuery());
        resetQuery();
        generateQuery(false);
        setAttachmentsQuery(getQuery());
    }

    protected void generateQuery(boolean allAttachments)
    {
        try
        {
            AttachmentFields attachment = new AttachmentFields();

            // This select order fixes the column positions: 0 id, 1 objectId, 2 file id, 3 file
            // name. The post processor reads index 1 as the object key.
            FieldElement id = addMember(attachment.id());
            FieldElement objectId = addMember(attachment.objectId());

            FieldElement fileId = addMember(attachment.attachedFileId()
                .toString());
            FieldElement fileName = addMember(attachment.attachedFileId()
                .fileName());

            addSelect(id);
            addSelect(objectId);
            addSelect(fileId);
            addSelect(fileName);

            // Set the where clause
            addWhere(new EqualityClause(objectId, EqualityClause.EQUALS,
                new BindVariable("id")));

            // If the query is for index attachments, setup clause
            if (!allAttachments)
            {
                // Only the transaction-scoped variant adds this second clause, bound to
                // indexParam1.
                FieldElement transactionId = addMember(attachment
                    .transactionId());
                addWhere(new EqualityClause(transactionId,
                    EqualityClause.EQUALS, new BindVariable("indexParam1")));
            }
        }
        catch (QueryException e)
        {
            // A failure while building is logged as fatal and rethrown unchecked, so a partly
            // built query is never used.
            smLogger.fatal("Failed initializing AttachmentExportQuery", e);
            throw new SfSystemException(e);
        }
    }

    private void setAttachmentsQuery(Query query)
    {
        this.mAttachmentsQuery = query;
    }

    private Query getAttachmentsQuery()
    {
        return this.mAttachmentsQuery;
    }

    private void setAllAttachmentsQuery(Query query)
    {
        this.mAllAttachmentsQuery = query;
    }

    private Query getAllAttachmentsQuery()
    {
        return this.mAllAttachmentsQuery;
    }

    public DataList execute(Map options)
    {
        Query query = null;
        // If there are any additional parameters in the options map, they must
        // have been added during transaction close, use index query
        Map additionalIndexParameters = (Map) options
            .get("additionalIndexParameters");
        // The transaction query is chosen only when the nested map exists and contains the key
        // attachmentExists. Its value is never read; a present key with any value selects this
        // path.
        if (additionalIndexParameters != null
            && additionalIndexParameters.containsKey("attachmentExists"))
        {
            String transactionId = (String) additionalIndexParameters
                .get("transactionId");
            smLogger.debug("Querying attachments in transaction : "
                    + transactionId);
            // add query the transaction attachments
            query = getAttachmentsQuery();
            // This writes into the caller's options map, so indexParam1 stays in it after the
            // call.
            options.put("indexParam1", transactionId);
        }
        else
        {
            smLogger.debug("Querying all attachments");
            query = getAllAttachmentsQuery();
        }
        // The same two Query objects serve every call, so clearing first keeps a processor from an
        // earlier execution from staying attached.
        query.clearPostProcessor();
        AttachmentExportListPostProcessor postProcessor = new AttachmentExportListPostProcessor();
        query.addPostProcessor(postProcessor);
        DataList dataList = query.execute(options);
        // do the check to see if the object has been deleted
        dataList = checkIfDeleted(dataList);
        // add 3 columns for project path, folder path and object prefix
        String[] columnNames = dataList.getColumnNames();
        // With four selected columns the new array has seven entries. The copy loop leaves i at 4,
        // so the pp_ names land at indexes 4, 5 and 6, matching the order the post processor
        // appends.
        String[] updatedColumnNames = new String[columnNames.length + 3];
        int i;
        for (i = 0; i < columnNames.length; i++)
        {
            updatedColumnNames[i] = columnNames[i];
        }
        // add project_name, folder_path and prefix to the columns
        updatedColumnNames[i++] = "pp_projectPath";
        updatedColumnNames[i++] = "pp_folderPath";
        updatedColumnNames[i++] = "pp_objectPrefix";

        dataList.setColumnNames(updatedColumnNames);
        return dataList;
    }

}
