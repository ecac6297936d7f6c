/*
 * Defines an export query for one commit, chosen through an id bind variable. It returns the
 * commit's id, name, title and commit message, plus the creator's full name and username.
 * generateQuery adds each field as a member and selects it in that order, and registers the
 * deleted flag through addDeleted. Any QueryException is logged as fatal and rethrown as an
 * SfSystemException.
 */
package com.jalvinex.sf.server.apps.scm;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.common.querygenerator.AbstractSearchExportQuery;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.scm.CommitFields;

/**
 * Export query for a single commit, used by CommitDataExportHandle.
 */
public class CommitExportQuery extends AbstractSearchExportQuery {
    private static final Logger smLogger = Logger.getLogger(CommitExportQuery.class);

    protected void generateQuery() {
        try {
            CommitFields commit = new CommitFields();

            FieldElement id = addMember(commit.id());
            addSelect(id);

            addSelect(addMember(commit.extensionItem().name()));
            addSelect(addMember(commit.extensionItem().title()));
            addSelect(addMember(commit.commitMessage()));
            addSelect(addMember(commit.extensionItem().createdBy().fullName()));
            addSelect(addMember(commit.extensionItem().createdBy().username()));
            addDeleted(commit.extensionItem().deleted());
            // The id is left as a bind variable named "id", so a value must be bound for each
            // commit when the query runs.
            addWhere(new EqualityClause(id, EqualityClause.EQUALS, new BindVariable("id")));
        } catch (QueryException ex) {
            smLogger.fatal("Failed initializing CommitExportQuery", ex);
            throw new SfSystemException(ex);
        }
    }
}
