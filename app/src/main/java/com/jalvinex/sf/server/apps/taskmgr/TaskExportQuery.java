/*
 * Builds the query that exports one task. It selects the task's id, its assigned user, creator and
 * last modifier (each by full name and username), status, accomplished, description, title, folder
 * title, issues and planned values. Results are restricted to the task whose id equals the "id"
 * bind variable.
 */
package com.jalvinex.sf.server.apps.taskmgr;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.common.querygenerator.AbstractSearchExportQuery;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.taskmgr.TaskFields;
import com.jalvinex.sf.server.relationships.Relationship;
import com.jalvinex.sf.server.relationships.TaskAssignmentRelationship;

public class TaskExportQuery extends AbstractSearchExportQuery {
    private static final Logger smLogger = Logger.getLogger(TaskExportQuery.class);

    protected void generateQuery() {
        try {
            TaskFields task = new TaskFields();
            // get the assignment relationship by its key
            Relationship relationship = TaskAssignmentRelationship.getRelationship();
            // The id element is kept in a variable because it is both selected and reused in the
            // where clause below.
            FieldElement idField = addMember(task.id());
            addSelect(idField);
            // The assigned user is reached through the task assignment relationship, looked up by
            // that relationship's name.
            addSelect(addMember(task.relationshipUser(relationship.getName()).fullName()));
            addSelect(addMember(task.relationshipUser(relationship.getName()).username()));
            addSelect(addMember(task.extensionItem().createdBy().fullName()));
            addSelect(addMember(task.extensionItem().createdBy().username()));
            addSelect(addMember(task.extensionItem().lastModifiedBy().fullName()));
            addSelect(addMember(task.extensionItem().lastModifiedBy().username()));
            addSelect(addMember(task.status()));
            addSelect(addMember(task.accomplished()));
            addSelect(addMember(task.description()));
            addSelect(addMember(task.extensionItem().title()));
            addSelect(addMember(task.extensionItem().folder().title()));
            addSelect(addMember(task.issues()));
            addSelect(addMember(task.planned()));
            addDeleted(task.extensionItem().deleted());
            addWhere(new EqualityClause(idField,
                    EqualityClause.EQUALS,
                    new BindVariable("id")));
        } catch (QueryException ex) {
            // A QueryException means the query could not be built at all; it is logged as fatal
            // and rethrown as an unchecked SfSystemException, so generateQuery declares no checked
            // exception.
            smLogger.fatal("Failed initializing TaskExportQuery", ex);
            throw new SfSystemException(ex);
        }
    }
}
