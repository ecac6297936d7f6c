package com.jalvinex.sf.server.services.access.rbac;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.sfmain.RoleGroupFields;
import com.jalvinex.sf.server.services.group.GroupList;

/**
 * A list of groups holding roles, as {@link RoleGroupRow}s.
 *
 * @param <T> the row class
 */
public class RoleGroupList<T> extends GroupList<T> {

    private static final long serialVersionUID = -7890949848884935184L;

    /**
     * The query of the list: the group, the role and the project of each role assignment, under
     * the names of the row properties, and the role's deleted flag ("deleted"), status ("status")
     * and project path ("projectPathString").
     *
     * @param roleGroup the role group fields of the query
     * @return the query
     */
    public static Query getBaseQuery(RoleGroupFields roleGroup) {
        Query query = new Query("role groups");
        query.addSelect(query.addMember(roleGroup.group().id(), "id"));
        query.addSelect(query.addMember(roleGroup.group().fullName(), "fullName"));
        query.addSelect(query.addMember(roleGroup.group().description(), "description"));
        query.addSelect(query.addMember(roleGroup.role().id(), "role"));
        query.addSelect(query.addMember(roleGroup.role().title(), "title"));
        query.addSelect(query.addMember(roleGroup.project().path(), "scope"));
        query.addMember(roleGroup.role().deleted(), "deleted");
        query.addMember(roleGroup.role().status(), "status");
        query.addMember(roleGroup.role().createdInProject().path(), "projectPathString");
        return query;
    }
}
