/*
 * Builds the database query for exporting one category. It selects the category id and its
 * extension folder's title and description, passes the folder's deleted field to the base class,
 * and filters on an id bound at run time.
 */
package com.jalvinex.sf.server.apps.categorization;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.common.querygenerator.AbstractSearchExportQuery;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.categorization.CategoryFields;

/**
 * Query to retrieve category data for export.
 */
public class CategoryExportQuery extends AbstractSearchExportQuery {
    private static final Logger smLogger = Logger.getLogger(CategoryExportQuery.class);

    /**
     * {@inheritDoc}
     */
    protected void generateQuery() {
        try {
            CategoryFields category = new CategoryFields();

            // Choose fields/member variables to select from database
            FieldElement categoryId = addMember(category.id());
            // categoryId is both selected here and reused in the where clause, so both refer to
            // the same member element.
            addSelect(categoryId);
            addSelect(addMember(category.extensionFolder().title()));
            addSelect(addMember(category.extensionFolder().description()));
            // Hands the extension folder's deleted field to the base class rather than selecting
            // it.
            addDeleted(category.extensionFolder().deleted());

            // Restrict to the bound category id
            addWhere(new EqualityClause(categoryId, EqualityClause.EQUALS, new BindVariable("id")));

        } catch (QueryException e) {
            // Construction errors are logged as fatal and rethrown unchecked, since generateQuery
            // declares no checked exceptions.
            smLogger.fatal("Failed initializing CategoryExportQuery", e);
            throw new SfSystemException(e);
        }
    }

}
