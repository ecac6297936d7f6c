/*
 * Builds the export query for one FRS package. It selects the package id and status, its folder's
 * title, description and path, and its project's path. The result is limited to the row whose id
 * matches the bind variable "id".
 */
package com.jalvinex.sf.server.apps.frs;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.common.querygenerator.AbstractSearchExportQuery;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.frs.PackageFields;

public class PackageExportQuery extends AbstractSearchExportQuery {

    private static final Logger smLogger = Logger.getLogger(PackageExportQuery.class);

    protected void generateQuery() {
        try {
            PackageFields frsPackage = new PackageFields();

            // The id element is reused as the WHERE target, so the selection and the filter refer
            // to the same member.
            FieldElement packageId = addMember(frsPackage.id());
            addSelect(packageId);
            addSelect(addMember(frsPackage.status()));
            addSelect(addMember(frsPackage.extensionFolder().title()));
            addSelect(addMember(frsPackage.extensionFolder().description()));
            addSelect(addMember(frsPackage.extensionFolder().path()));
            addSelect(addMember(frsPackage.extensionFolder().project().path()));

            addDeleted(frsPackage.extensionFolder().deleted());

            addWhere(new EqualityClause(packageId, EqualityClause.EQUALS, new BindVariable("id")));

        } catch (QueryException e) {
            // A build failure is logged at fatal level and surfaced as the unchecked
            // SfSystemException, because generateQuery declares no checked exceptions.
            smLogger.fatal("Failed initializing PackageExportQuery", e);
            throw new SfSystemException(e);
        }
    }
}
