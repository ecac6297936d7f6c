/*
 * Builds the export query for one FRS release. It selects the release id, title, description,
 * maturity value and status, the full name and username of its creator and last modifier, and the
 * paths of its parent folder and project. The result is restricted to the row whose id equals the
 * bind variable "id".
 */
package com.jalvinex.sf.server.apps.frs;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.common.querygenerator.AbstractSearchExportQuery;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.frs.ReleaseFields;

public class ReleaseExportQuery extends AbstractSearchExportQuery {


    private static final Logger smLogger = Logger.getLogger(ReleaseExportQuery.class);

    protected void generateQuery() {
        try {
            ReleaseFields releases = new ReleaseFields();

            // Held in a variable so the same id element serves as the first selected column and as
            // the left side of the equality filter.
            FieldElement releaseId = addMember(releases.id());
            addSelect(releaseId);
            addSelect(addMember(releases.extensionFolder().title()));
            addSelect(addMember(releases.extensionFolder().description()));
            addSelect(addMember(releases.maturity().value()));
            addSelect(addMember(releases.status()));
            addSelect(addMember(releases.extensionFolder().createdBy().fullName()));
            addSelect(addMember(releases.extensionFolder().createdBy().username()));
            addSelect(addMember(releases.extensionFolder().lastModifiedBy().fullName()));
            addSelect(addMember(releases.extensionFolder().lastModifiedBy().username()));
            addSelect(addMember(releases.extensionFolder().parentFolder().path()));
            addSelect(addMember(releases.extensionFolder().project().path()));

            // The deleted flag is taken from the extension folder, the same folder that supplies
            // the title, description, people and parent path.
            addDeleted(releases.extensionFolder().deleted());

            addWhere(new EqualityClause(releaseId, EqualityClause.EQUALS, new BindVariable("id")));

        } catch (QueryException e) {
            // The checked QueryException cannot leave generateQuery, so it is logged and rethrown
            // as SfSystemException.
            smLogger.fatal("Failed initializing ReleaseExportQuery", e);
            throw new SfSystemException(e);
        }
    }
}
