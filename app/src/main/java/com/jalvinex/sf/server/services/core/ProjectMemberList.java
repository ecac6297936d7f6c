package com.jalvinex.sf.server.services.core;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.sfmain.UserFields;
import com.jalvinex.sf.server.services.user.UserList;

/**
 * A list of the members of a project, as {@link ProjectMemberRow}s.
 *
 * @param <T> the row class
 */
public class ProjectMemberList<T> extends UserList<T> {

    private static final long serialVersionUID = -4030338273095825410L;

    /**
     * @param member the member fields of a project membership query
     * @return the query of the list, the query of a {@link UserList} over the members
     */
    public static Query getBaseQuery(UserFields member) {
        return UserList.getBaseQuery(member);
    }
}
