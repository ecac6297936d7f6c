package com.jalvinex.sf.server.services.group;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.sfmain.UserFields;
import com.jalvinex.sf.server.services.user.UserList;

/**
 * A list of the members of a user group, as {@link GroupMemberRow}s.
 *
 * @param <T> the row class
 */
public class GroupMemberList<T> extends UserList<T> {

    private static final long serialVersionUID = 2649113811796794598L;

    /**
     * @param member the member fields of a group membership query
     * @return the query of the list, the query of a {@link UserList} over the members
     */
    public static Query getBaseQuery(UserFields member) {
        return UserList.getBaseQuery(member);
    }
}
