/*
 * Builds the export query for a topic, selecting its id, its folder's title, description, creator
 * name and username, and project path, and filtering by the "id" bind variable; any query build
 * failure becomes an unchecked system error.
 */
package com.jalvinex.sf.server.apps.discussion;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.common.querygenerator.AbstractSearchExportQuery;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.discussion.TopicFields;

/**
 * Export query for one topic, selected by the bound "id" value.
 */
public class TopicExportQuery extends AbstractSearchExportQuery {
    private static final Logger smLogger = Logger.getLogger(TopicExportQuery.class);

    protected void generateQuery() {
        try {
            TopicFields tf = new TopicFields();
            // The id element is kept in a variable because it is both selected and used as the
            // left side of the where clause.
            FieldElement fe = addMember(tf.id());
            addSelect(fe);
            addSelect(addMember(tf.extensionFolder().title()));
            addSelect(addMember(tf.extensionFolder().description()));
            addSelect(addMember(tf.extensionFolder().createdBy().fullName()));
            addSelect(addMember(tf.extensionFolder().createdBy().username()));
            // Exports the parent folder's path, not the topic folder's own path.
            addSelect(addMember(tf.extensionFolder().parentFolder().path()));
            addSelect(addMember(tf.extensionFolder().project().path()));
            // Hands the folder's deleted flag to the base class instead of adding a filter here.
            addDeleted(tf.extensionFolder().deleted());
            addWhere(new EqualityClause(fe, EqualityClause.EQUALS,
                    new BindVariable("id")));
        } catch (QueryException e) {
            // The failure is logged and then rethrown unchecked, so callers see it as a system
            // error.
            smLogger.fatal("Failed initializing TopicExportQuery", e);
            throw new SfSystemException(e);
        }
    }
}
