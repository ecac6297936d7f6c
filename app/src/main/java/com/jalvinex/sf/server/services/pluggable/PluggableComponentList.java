package com.jalvinex.sf.server.services.pluggable;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.pluggable.PluggableComponentFields;
import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of integrated applications.
 *
 * @param <T> the row class
 */
public class PluggableComponentList<T extends PluggableComponentRow> extends CustomDataList<T> {

    private static final long serialVersionUID = -4549837632524808812L;

    /**
     * The query of the list: the columns of {@link PluggableComponentRow}, and the members
     * "category" (the category's name) and "isBaseApp" to restrict it by.
     *
     * @param fields the integrated application table
     * @return the query
     */
    public static Query getBaseQuery(PluggableComponentFields fields) {
        Query query = new Query();
        query.addSelect(query.addMember(fields.id(), "id"));
        query.addSelect(query.addMember(fields.name(), "name"));
        query.addSelect(query.addMember(fields.prefix(), "prefix"));
        query.addSelect(query.addMember(fields.baseUrl(), "baseurl"));
        query.addSelect(query.addMember(fields.isEnabled(), "enabled"));
        query.addSelect(query.addMember(fields.searchEnabled(), "isSearchSupported"));
        query.addMember(fields.category().category(), "category");
        query.addMember(fields.isBaseApp(), "isBaseApp");
        return query;
    }
}
