package com.jalvinex.sf.server.services.field;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.sfmain.FieldDefaultUserFields;
import com.jalvinex.sf.server.services.core.GenericDataList;

/**
 * The default users of user fields, one generic row per field and user.
 */
public class FieldDefaultUserList extends GenericDataList {

    private static final long serialVersionUID = 3806193259452669741L;

    /**
     * The query of the list: the field ("fieldId") and its folder ("folderId"), and the user
     * ("userId", "username", "fullName").
     *
     * @param defaultUser the field default user fields of the query
     * @return the query
     */
    public static Query getBaseQuery(FieldDefaultUserFields defaultUser) {
        Query query = new Query("field default users");
        query.addSelect(query.addMember(defaultUser.id(), "id"));
        query.addSelect(query.addMember(defaultUser.field().id(), "fieldId"));
        query.addSelect(query.addMember(defaultUser.field().folder().id(), "folderId"));
        query.addSelect(query.addMember(defaultUser.user().id(), "userId"));
        query.addSelect(query.addMember(defaultUser.user().username(), "username"));
        query.addSelect(query.addMember(defaultUser.user().fullName(), "fullName"));
        return query;
    }
}
