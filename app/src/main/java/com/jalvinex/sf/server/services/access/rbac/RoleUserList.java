package com.jalvinex.sf.server.services.access.rbac;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.sfmain.RoleUserFields;
import com.jalvinex.sf.server.services.user.UserList;

/**
 * A list of role holders, as {@link RoleUserRow}s.
 *
 * @param <T> the row class
 */
public class RoleUserList<T> extends UserList<T> {

    private static final long serialVersionUID = 1439672881737422330L;

    /**
     * The query of the list: the user, the role and the project of each role assignment, under
     * the names of the row properties, and the role's deleted flag ("deleted").
     *
     * @param roleUser the role user fields of the query
     * @return the query
     */
    public static Query getBaseQuery(RoleUserFields roleUser) {
        Query query = new Query("role users");
        query.addSelect(query.addMember(roleUser.user().id(), "id"));
        query.addSelect(query.addMember(roleUser.user().username(), "username"));
        query.addSelect(query.addMember(roleUser.user().fullName(), "fullName"));
        query.addSelect(query.addMember(roleUser.user().email(), "email"));
        query.addSelect(query.addMember(roleUser.user().status(), "status"));
        query.addSelect(query.addMember(roleUser.role().id(), "role"));
        query.addSelect(query.addMember(roleUser.role().title(), "title"));
        query.addSelect(query.addMember(roleUser.project().path(), "scope"));
        query.addMember(roleUser.role().deleted(), "deleted");
        return query;
    }
}
