/*
 * Defines the project export query. generateQuery registers the id, title, description, creator
 * full name, creator username and status as members and selects them. It applies the deleted
 * filter through addDeleted and restricts rows to one project through an "id" bind variable, which
 * whoever runs the query must supply. Any QueryException during building is logged as fatal and
 * rethrown as the unchecked SfSystemException, so generateQuery never returns with a partly built
 * query.
 */
package com.jalvinex.sf.server.apps.sfmain.core;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.common.querygenerator.AbstractSearchExportQuery;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.ProjectFields;

/**
 * Export Query class for projects. This just selects all the data we want to export
 * from projects.
 *
 */
public class ProjectExportQuery extends AbstractSearchExportQuery
{
    private static final Logger smLogger = Logger.getLogger(ProjectExportQuery.class);

    protected void generateQuery()
    {
        try
        {
            final ProjectFields project = new ProjectFields();

            // SELECTION FIELDS

            final FieldElement projectId = addMember(project.id());
            final FieldElement title = addMember(project.title());
            final FieldElement description = addMember(project.description());
            // Both creator fields are reached through the createdBy() relation rather than stored
            // on the project row itself.
            final FieldElement creatorFullName = addMember(project.createdBy().fullName());
            final FieldElement creatorUsername = addMember(project.createdBy().username());			
            final FieldElement status = addMember(project.status());

            // SELECT CLAUSES

            addSelect(projectId);
            addSelect(title);
            addSelect(description);
            addSelect(creatorFullName);
            addSelect(creatorUsername);
            addSelect(status);

            // WHERE CLAUSES

            addDeleted(project.deleted());	
            // opcode 0: equality
            addWhere(new EqualityClause(projectId, EqualityClause.EQUALS, new BindVariable("id")));

        }
        catch(QueryException e)
        {
            smLogger.fatal("Failed initializing ProjectExportQuery", e);
            throw new SfSystemException(e);
        }

    }
}
