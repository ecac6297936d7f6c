/*
 * Builds the export query for a single user: six user fields are registered as members, all six
 * are selected, and rows are limited to the user whose id equals the "id" bind variable. Query
 * building failures are logged as fatal and rethrown unchecked.
 */
package com.jalvinex.sf.server.apps.sfmain.user;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.common.querygenerator.AbstractSearchExportQuery;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.UserFields;

public class UserExportQuery extends AbstractSearchExportQuery {

    private static final Logger smLogger = Logger.getLogger(UserExportQuery.class);

    protected void generateQuery() {

        try {
            UserFields user = new UserFields();
            // addMember returns the element that both the select list and the where clause refer
            // to.
            FieldElement userId = addMember(user.id());
            FieldElement username = addMember(user.username());
            FieldElement fullName = addMember(user.fullName());
            FieldElement email = addMember(user.email());
            FieldElement status = addMember(user.status());
            FieldElement detail = addMember(user.detail());

            addSelect(userId);
            addSelect(username);
            addSelect(fullName);
            addSelect(email);
            addSelect(status);
            addSelect(detail);

            // Callers must bind a value for "id"; the equality clause makes the query return at
            // most the rows for that one user id.
            addWhere(new EqualityClause(userId, EqualityClause.EQUALS, new BindVariable("id")));
        } catch (QueryException e) {
            smLogger.fatal("Failed initializing UserExportQuery", e);
            throw new SfSystemException(e);
        }

    }

}
