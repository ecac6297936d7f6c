/*
 * Builds the query that exports one task group: its id and the title and description of the folder
 * it extends, restricted to the group whose id equals the "id" bind variable. A query-building
 * failure is logged as fatal and rethrown as an unchecked SfSystemException.
 */
package com.jalvinex.sf.server.apps.taskmgr;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.common.querygenerator.AbstractSearchExportQuery;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.taskmgr.TaskGroupFields;

public class TaskGroupExportQuery extends AbstractSearchExportQuery {
    private static final Logger smLogger = Logger.getLogger(TaskGroupExportQuery.class);

    protected void generateQuery() {
        try {
            TaskGroupFields folder = new TaskGroupFields();
            // Kept as a variable so the same id element serves as both a selected column and the
            // filter in the where clause.
            FieldElement idField = addMember(folder.id());
            addSelect(idField);
            addSelect(addMember(folder.extensionFolder().title()));
            addSelect(addMember(folder.extensionFolder().description()));
            addDeleted(folder.extensionFolder().deleted());
            addWhere(new EqualityClause(idField,
                    EqualityClause.EQUALS,
                    new BindVariable("id")));
        } catch (QueryException ex) {
            smLogger.fatal("Failed initializing TaskExportQuery", ex);
            throw new SfSystemException(ex);
        }
    }
}
