package com.jalvinex.sf.server.services.user;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.sfmain.UserFields;
import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of users, as {@link UserRow}s.
 *
 * @param <T> the row class
 */
public class UserList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = -1282780856252689296L;

    /**
     * The query of a user list: the columns of the rows of the users reached through the given
     * fields (users of a table that links to users, or all users), each under the name of its row
     * property. Callers add their conditions and ordering.
     *
     * @param user the user fields of the query
     * @return the query
     */
    public static Query getBaseQuery(UserFields user) {
        Query query = new Query("user list");
        query.addSelect(query.addMember(user.id(), "id"));
        query.addSelect(query.addMember(user.surrogateId(), "surrogateId"));
        query.addSelect(query.addMember(user.username(), "username"));
        query.addSelect(query.addMember(user.fullName(), "fullName"));
        query.addSelect(query.addMember(user.email(), "email"));
        query.addSelect(query.addMember(user.alternateEmail1(), "alternateEmail1"));
        query.addSelect(query.addMember(user.alternateEmail2(), "alternateEmail2"));
        query.addSelect(query.addMember(user.alternateEmail3(), "alternateEmail3"));
        query.addSelect(query.addMember(user.companyName(), "companyName"));
        query.addSelect(query.addMember(user.status(), "status"));
        query.addSelect(query.addMember(user.isSuperUser(), "isSuperUser"));
        query.addSelect(query.addMember(user.isRestrictedUser(), "isRestrictedUser"));
        query.addSelect(query.addMember(user.isSpecialUser(), "isSpecialUser"));
        query.addSelect(query.addMember(user.locale(), "locale"));
        query.addSelect(query.addMember(user.timeZone(), "timeZone"));
        query.addSelect(query.addMember(user.version(), "version"));
        // not selected: a condition on it keeps the users holding that licence type
        query.addMember(user.license().licenseType(), "userLicenseType");
        return query;
    }
}
