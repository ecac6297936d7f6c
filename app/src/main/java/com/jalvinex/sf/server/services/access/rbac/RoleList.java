package com.jalvinex.sf.server.services.access.rbac;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.sfmain.RoleFields;
import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of roles, as {@link RoleRow}s.
 *
 * @param <T> the row class
 */
public class RoleList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = -9098629904155235766L;

    /**
     * The query of a role list: the columns of the rows, under the names of the row properties
     * (the project of a row is the project the role was created in), and the deleted flag
     * ("deleted") for the callers' conditions.
     *
     * @param role the role fields of the query
     * @return the query
     */
    public static Query getBaseQuery(RoleFields role) {
        Query query = new Query("role list");
        query.addSelect(query.addMember(role.id(), "id"));
        query.addSelect(query.addMember(role.title(), "title"));
        query.addSelect(query.addMember(role.description(), "description"));
        query.addSelect(query.addMember(role.status(), "status"));
        query.addSelect(query.addMember(role.blockRecurse(), "blockRecurse"));
        query.addSelect(query.addMember(role.type(), "type"));
        query.addSelect(query.addMember(role.requestable(), "requestable"));
        query.addSelect(query.addMember(role.createdInProject().id(), "projectId"));
        query.addSelect(query.addMember(role.createdInProject().path(), "projectPathString"));
        query.addSelect(query.addMember(role.createdInProject().title(), "projectTitle"));
        query.addSelect(query.addMember(role.createdInProject().description(), "projectDescription"));
        query.addMember(role.deleted(), "deleted");
        return query;
    }
}
