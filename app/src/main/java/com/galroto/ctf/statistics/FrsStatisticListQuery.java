/*
 * Builds and runs a filtered list query over frs statistics, returning one FrsStatisticList. It
 * has the same shape and columns as the document statistics query: execute checks the filter,
 * builds the base query, adds the filter and runs it into an empty list.
 */
package com.galroto.ctf.statistics;

import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.statistics.FrsStatisticFields;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.statistics.FrsStatisticList;

/** Executes a basic SQL query to get all frs statistics that match the filters. */
public class FrsStatisticListQuery {

    /**
     * Registers six frs statistic fields, selects each of them in registration order and sorts by
     * statDate then context; no filter is set here.
     */
    private static Query getBasicListQuery() {
        Query query = new Query();
        // Query fields
        FrsStatisticFields fieldz = new FrsStatisticFields();
        // Select fields and member variables
        FieldElement id = query.addMember(fieldz.id(), "id");
        FieldElement context = query.addMember(fieldz.context(), "context");
        FieldElement statDate = query.addMember(fieldz.statDate(), "statDate");
        FieldElement downloaded = query.addMember(fieldz.downloaded(), "downloaded");
        FieldElement created = query.addMember(fieldz.created(), "created");
        FieldElement edited = query.addMember(fieldz.edited(), "edited");
        // Select fields we return
        query.addSelect(id);
        query.addSelect(context);
        query.addSelect(statDate);
        query.addSelect(downloaded);
        query.addSelect(created);
        query.addSelect(edited);
        // order by statDate before project
        query.addOrderByColumn(statDate);
        query.addOrderByColumn(context);
        return query;
    }

    public static FrsStatisticList execute(Filter filters) {
        // Both a null filter and a FilterCombiner of size 0 throw QueryException before any Query
        // is built.
        if (filters == null || (filters instanceof FilterCombiner && ((FilterCombiner)filters).size() == 0)) {
            throw new QueryException("trying to execute with no filters");
        }

        Query query = getBasicListQuery();
        try {
            // A SearchQuerySyntaxException here is turned into a QueryException, which needs no
            // throws clause, so execute declares no checked exceptions.
            query.addFilter(filters);
        } catch (SearchQuerySyntaxException e) {
            // Not expected: this query takes no search filters.
            throw new QueryException("got a search query exception adding filters to a query "
                    + "that doesn't take search filters");
        }

        FrsStatisticList statList = new FrsStatisticList();
        return (FrsStatisticList)query.execute(statList);
    }
}
