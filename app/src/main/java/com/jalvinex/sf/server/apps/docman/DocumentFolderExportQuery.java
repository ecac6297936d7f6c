/*
 * Builds the export query for a single document folder, chosen by the "id" bind variable. It
 * selects the folder id, then the extension folder's title, description, path and project path,
 * and registers the folder's deleted flag through addDeleted. A QueryException during the build is
 * logged as fatal and rethrown wrapped in SfSystemException.
 */
package com.jalvinex.sf.server.apps.docman;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.common.querygenerator.AbstractSearchExportQuery;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.docman.DocumentFolderFields;

public class DocumentFolderExportQuery extends AbstractSearchExportQuery {
    private static final Logger smLogger = Logger.getLogger(DocumentFolderExportQuery.class);

    protected void generateQuery() {
        try {
            DocumentFolderFields documentFolder = new DocumentFolderFields();
            FieldElement documentFolderId = addMember(documentFolder.id());
            // The folder id is kept in a variable because it is both the first selected column and
            // the subject of the where clause.
            addSelect(documentFolderId);

            addSelect(addMember(documentFolder.extensionFolder().title()));
            addSelect(addMember(documentFolder.extensionFolder().description()));
            addSelect(addMember(documentFolder.extensionFolder().path()));
            addSelect(addMember(documentFolder.extensionFolder().project().path()));

            // add deleted
            addDeleted(documentFolder.extensionFolder().deleted());

            // The caller's parameter map must supply "id".
            addWhere(new EqualityClause(documentFolderId, EqualityClause.EQUALS, new BindVariable("id")));
        } catch (QueryException e) {
            smLogger.fatal("Failed initializing DocumentFolderExportQuery", e);
            throw new SfSystemException(e);
        }
    }
}
