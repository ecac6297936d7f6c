package com.jalvinex.sf.server.services.pluggable;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.pluggable.PluggablePrefixAssociationComponentFields;
import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of the prefixes projects gave their integrated applications.
 */
public class PluggablePrefixAssociationComponentList extends CustomDataList<PluggablePrefixAssociationComponentRow> {

    private static final long serialVersionUID = 1488206081407208417L;

    /**
     * The query of the list: the prefix, and the member "prplid" (the link of the application to
     * the project) to restrict it by.
     *
     * @param fields the prefix table
     * @return the query
     */
    public static Query getBaseQuery(PluggablePrefixAssociationComponentFields fields) {
        Query query = new Query();
        query.addSelect(query.addMember(fields.prefix(), "linkprefix"));
        query.addMember(fields.linkedPluggableId().id(), "prplid");
        return query;
    }
}
