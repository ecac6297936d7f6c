/*
 * Builds the export query for a single discussion post. It selects the post id and content, the
 * title and creator full name and username of its extension item, the path of the folder above the
 * item's folder, and the project path, then registers the item's deleted flag with addDeleted. The
 * id is matched against the "id" bind variable, and a QueryException is logged as fatal and
 * rethrown as SfSystemException.
 */
package com.jalvinex.sf.server.apps.discussion;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.common.querygenerator.AbstractSearchExportQuery;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.discussion.PostFields;

public class PostExportQuery extends AbstractSearchExportQuery {
    private static final Logger smLogger = Logger.getLogger(PostExportQuery.class);

    protected void generateQuery() {
        try {
            PostFields pf = new PostFields();
            FieldElement fe = addMember(pf.id());
            addSelect(fe);
            addSelect(addMember(pf.extensionItem().title()));
            addSelect(addMember(pf.content()));
            addSelect(addMember(pf.extensionItem().createdBy().fullName()));
            addSelect(addMember(pf.extensionItem().createdBy().username()));
            // Uses parentFolder, so the exported path is that of the folder one level above the
            // post's own folder.
            addSelect(addMember(pf.extensionItem().folder().parentFolder().path(), pf.extensionItem().folder().parentFolder().path()));
            addSelect(addMember(pf.extensionItem().folder().project().path()));
            addDeleted(pf.extensionItem().deleted());
            addWhere(new EqualityClause(fe, EqualityClause.EQUALS,
                    new BindVariable("id")));
        } catch (QueryException e) {
            smLogger.fatal("Failed initializing PostExportQuery", e);
            throw new SfSystemException(e);
        }
    }
}
