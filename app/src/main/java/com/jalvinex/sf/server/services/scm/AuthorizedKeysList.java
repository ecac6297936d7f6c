package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.scm.AuthorizedKeysFields;
import com.jalvinex.sf.server.services.core.GenericDataList;

/**
 * A list of the SSH keys of users: rows of the username and the authorized keys of each user.
 */
public class AuthorizedKeysList extends GenericDataList {

    private static final long serialVersionUID = 1965108289390140633L;

    /**
     * The query of the list: the members "id", "username" and "authorizedKeys", selected in that
     * order.
     *
     * @param fields the authorized keys table
     * @return the query
     */
    public static Query getBaseQuery(AuthorizedKeysFields fields) {
        Query query = new Query();
        query.addSelect(query.addMember(fields.id(), "id"));
        query.addSelect(query.addMember(fields.user().username(), "username"));
        query.addSelect(query.addMember(fields.authorizedKeys(), "authorizedKeys"));
        return query;
    }
}
