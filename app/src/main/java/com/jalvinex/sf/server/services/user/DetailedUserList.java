package com.jalvinex.sf.server.services.user;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.sfmain.UserFields;

/**
 * A list of users for the user administration pages, with all columns of a {@link UserList}.
 *
 * @param <T> the row class
 */
public class DetailedUserList<T> extends UserList<T> {

    private static final long serialVersionUID = -7297917818980544861L;

    /**
     * @param user the user fields of the query
     * @return the query of the list, the query of a {@link UserList}
     */
    public static Query getBaseQuery(UserFields user) {
        return UserList.getBaseQuery(user);
    }
}
