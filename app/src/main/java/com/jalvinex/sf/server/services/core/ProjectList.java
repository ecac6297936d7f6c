package com.jalvinex.sf.server.services.core;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.sfmain.ProjectFields;

/**
 * A list of projects, as {@link ProjectRow}s.
 *
 * @param <T> the row class
 */
public class ProjectList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = -6132647171137938863L;

    /**
     * The query of a project list: the columns of the rows, under the names of the row
     * properties, and the deleted flag ("deleted") for the callers' conditions.
     *
     * @param project the project fields of the query
     * @return the query
     */
    public static Query getBaseQuery(ProjectFields project) {
        Query query = new Query("project list");
        query.addSelect(query.addMember(project.id(), "id"));
        query.addSelect(query.addMember(project.path(), "projectPathString"));
        query.addSelect(query.addMember(project.title(), "title"));
        query.addSelect(query.addMember(project.description(), "description"));
        query.addSelect(query.addMember(project.status(), "status"));
        query.addSelect(query.addMember(project.templateId(), "templateId"));
        query.addSelect(query.addMember(project.locked(), "locked"));
        query.addSelect(query.addMember(project.dateCreated(), "dateCreated"));
        query.addSelect(query.addMember(project.dateLastModified(), "dateLastModified"));
        query.addSelect(query.addMember(project.createdBy().username(), "createdByUsername"));
        query.addSelect(query.addMember(project.lastModifiedBy().username(), "lastModifiedByUsername"));
        query.addMember(project.deleted(), "deleted");
        return query;
    }
}
