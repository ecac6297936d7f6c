package com.jalvinex.sf.server.services.pluggable;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.pluggable.LinkPluggableComponentFields;
import com.jalvinex.sf.server.fields.pluggable.PluggableComponentFields;

/**
 * A list of the integrated applications linked to projects.
 *
 * @param <T> the row class
 */
public class LinkPluggableComponentList<T extends LinkPluggableComponentRow> extends PluggableComponentList<T> {

    private static final long serialVersionUID = 5021739127316271904L;

    /**
     * The query of the list: the columns of {@link LinkPluggableComponentRow}, and the member
     * "project" (the project id) to restrict it by.
     *
     * @param fields the table of the links of integrated applications to projects
     * @return the query
     */
    public static Query getBaseQuery(LinkPluggableComponentFields fields) {
        PluggableComponentFields application = fields.pluggableId();
        Query query = new Query();
        query.addSelect(query.addMember(fields.id(), "projIntegratedAppId"));
        query.addSelect(query.addMember(application.id(), "id"));
        query.addSelect(query.addMember(application.name(), "name"));
        query.addSelect(query.addMember(application.prefix(), "prefix"));
        query.addSelect(query.addMember(application.baseUrl(), "baseurl"));
        query.addSelect(query.addMember(application.isEnabled(), "enabled"));
        query.addSelect(query.addMember(application.searchEnabled(), "isSearchSupported"));
        query.addSelect(query.addMember(fields.project().path(), "projectPathString"));
        query.addMember(fields.project().id(), "project");
        return query;
    }
}
