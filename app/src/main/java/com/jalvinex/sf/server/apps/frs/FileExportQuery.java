/*
 * Builds the export query for one FRS file. It selects the file's id and description, its stored
 * content name and reference, its item name and title, and the paths of its parent folder and
 * project. The result is limited to the row whose id equals the bind variable "id".
 */
package com.jalvinex.sf.server.apps.frs;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.common.querygenerator.AbstractSearchExportQuery;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.frs.FrsFileFields;

public class FileExportQuery extends AbstractSearchExportQuery {

    private static final Logger smLogger = Logger.getLogger(FileExportQuery.class);

    protected void generateQuery() {
        try {
            FrsFileFields file = new FrsFileFields();

            // Kept in a variable so the same element is both the first selected column and the
            // target of the WHERE clause.
            FieldElement fileId = addMember(file.id());
            addSelect(fileId);
            addSelect(addMember(file.description()));
            addSelect(addMember(file.contentId().fileName()));
            addSelect(addMember(file.contentId().toString()));
            addSelect(addMember(file.extensionItem().name()));
            addSelect(addMember(file.extensionItem().title()));
            addSelect(addMember(file.extensionItem().folder().parentFolder().path()));
            addSelect(addMember(file.extensionItem().folder().project().path()));

            // Registers the extension item's deleted flag with the builder, separately from the
            // selected columns.
            addDeleted(file.extensionItem().deleted());

            addWhere(new EqualityClause(fileId, EqualityClause.EQUALS, new BindVariable("id")));

        } catch (QueryException e) {
            // generateQuery declares no checked exceptions, so a QueryException is logged at fatal
            // level and rethrown wrapped in the unchecked SfSystemException.
            smLogger.fatal("Failed initializing FileExportQuery", e);
            throw new SfSystemException(e);
        }
    }
}
