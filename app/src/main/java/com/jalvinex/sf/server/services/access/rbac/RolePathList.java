package com.jalvinex.sf.server.services.access.rbac;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.sfmain.RolePathFields;
import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of role paths, as {@link RolePathRow}s.
 *
 * @param <T> the row class
 */
public class RolePathList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = 7797975083555075360L;

    /**
     * @param rolePath the role path fields of the query
     * @return the query of the list, with the columns of the rows under the names of the row
     *         properties
     */
    public static Query getBaseQuery(RolePathFields rolePath) {
        Query query = new Query("role paths");
        query.addSelect(query.addMember(rolePath.id(), "id"));
        query.addSelect(query.addMember(rolePath.roleId(), "roleId"));
        query.addSelect(query.addMember(rolePath.repositoryId(), "repositoryId"));
        query.addSelect(query.addMember(rolePath.type(), "type"));
        query.addSelect(query.addMember(rolePath.value(), "value"));
        return query;
    }
}
