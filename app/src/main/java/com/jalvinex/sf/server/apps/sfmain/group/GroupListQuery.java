package com.jalvinex.sf.server.apps.sfmain.group;

import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.GroupFields;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;

/**
 * Query of the user groups of the site that are not deleted, sorted by full name. Filters on the
 * columns of a group list (full name, description) narrow it.
 */
public class GroupListQuery {

    private final Query mQuery;

    public GroupListQuery() {
        GroupFields group = new GroupFields();
        mQuery = new Query("group list");
        mQuery.addSelect(mQuery.addMember(group.id(), "id"));
        FieldElement fullName = mQuery.addMember(group.fullName(), "fullName");
        mQuery.addSelect(fullName);
        mQuery.addSelect(mQuery.addMember(group.description(), "description"));
        mQuery.addSelect(mQuery.addMember(group.version(), "version"));
        FieldElement deleted = mQuery.addMember(group.deleted(), "deleted");
        mQuery.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        mQuery.addOrderByColumn(fullName);
    }

    /**
     * Narrows the groups found.
     *
     * @param filter the filter, or null for none
     * @throws SearchQuerySyntaxException if a search of the filter is invalid
     */
    public void addFilter(Filter filter) throws SearchQuerySyntaxException {
        if (filter != null) {
            mQuery.addFilter(filter);
        }
    }

    /**
     * @return the groups found
     */
    public GroupList executeFindGroupsQuery() {
        return (GroupList) mQuery.execute(new GroupList());
    }
}
