/*
 * Builds and runs a filtered list query over document statistics, returning one
 * DocumentStatisticList. execute refuses a null or empty filter, gets a new base query from
 * getBasicListQuery, adds the filter and runs the query into an empty list. Unlike the artifact
 * query, the counted column is downloaded rather than open and closed.
 */
package com.galroto.ctf.statistics;

import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.statistics.DocumentStatisticFields;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.statistics.DocumentStatisticList;

/** Executes a basic SQL query to get all document statistics that match the filters. */
public class DocumentStatisticListQuery {

    /**
     * Builds an unfiltered query of six named members, all of which are selected, sorted by
     * statDate and then context.
     */
    private static Query getBasicListQuery() {
        Query query = new Query();
        // Query fields
        DocumentStatisticFields fieldz = new DocumentStatisticFields();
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

    public static DocumentStatisticList execute(Filter filters) {
        // Rejects null and an empty FilterCombiner with QueryException; a non-empty combiner or
        // any single Filter is passed on as is.
        if (filters == null || (filters instanceof FilterCombiner && ((FilterCombiner)filters).size() == 0)) {
            throw new QueryException("trying to execute with no filters");
        }

        // A new Query per call keeps the filters of one call out of the next.
        Query query = getBasicListQuery();
        try {
            query.addFilter(filters);
        } catch (SearchQuerySyntaxException e) {
            // Not expected: this query takes no search filters.
            throw new QueryException("got a search query exception adding filters to a query "
                    + "that doesn't take search filters");
        }

        DocumentStatisticList statList = new DocumentStatisticList();
        // Casts the result to the type of the list handed in.
        return (DocumentStatisticList)query.execute(statList);
    }
}
