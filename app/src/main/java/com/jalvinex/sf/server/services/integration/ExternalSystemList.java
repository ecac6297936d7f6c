package com.jalvinex.sf.server.services.integration;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.sfmain.ExternalSystemFields;
import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of external systems.
 */
public class ExternalSystemList extends CustomDataList<ExternalSystemRow> {

    private static final long serialVersionUID = -2725549569751747138L;

    /**
     * The query of the list: the columns of {@link ExternalSystemRow}.
     *
     * @param fields the external system table
     * @return the query
     */
    public static Query getBaseQuery(ExternalSystemFields fields) {
        Query query = new Query();
        query.addSelect(query.addMember(fields.id(), "id"));
        query.addSelect(query.addMember(fields.title(), "title"));
        query.addSelect(query.addMember(fields.description(), "description"));
        query.addSelect(query.addMember(fields.adapterName(), "adapterName"));
        query.addSelect(query.addMember(fields.adapterCategory(), "adapterCategory"));
        return query;
    }
}
