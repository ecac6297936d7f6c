/*
 * Builds the export query for a single forum. It selects the forum id plus the title, description,
 * creator full name and username, folder path and project path of the forum's extension folder,
 * registers that folder's deleted flag with addDeleted, and matches the id against the "id" bind
 * variable. A QueryException while building is logged as fatal and rethrown as an unchecked
 * SfSystemException.
 */
package com.jalvinex.sf.server.apps.discussion;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.common.querygenerator.AbstractSearchExportQuery;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.discussion.ForumFields;

public class ForumExportQuery extends AbstractSearchExportQuery {
    private static final Logger smLogger = Logger.getLogger(ForumExportQuery.class);

    protected void generateQuery() {
        try {
            ForumFields ff = new ForumFields();
            // The id element is kept in fe because it is both the first selected column and the
            // field the where clause compares to the "id" bind variable.
            FieldElement fe = addMember(ff.id());
            addSelect(fe);
            addSelect(addMember(ff.extensionFolder().title()));
            addSelect(addMember(ff.extensionFolder().description()));
            addSelect(addMember(ff.extensionFolder().createdBy().fullName()));
            addSelect(addMember(ff.extensionFolder().createdBy().username()));
            addSelect(addMember(ff.extensionFolder().path()));
            addSelect(addMember(ff.extensionFolder().project().path()));
            addDeleted(ff.extensionFolder().deleted());
            addWhere(new EqualityClause(fe, EqualityClause.EQUALS,
                    new BindVariable("id")));
        } catch (QueryException e) {
            smLogger.fatal("Failed initializing ForumQuery", e);
            throw new SfSystemException(e);
        }
    }
}
