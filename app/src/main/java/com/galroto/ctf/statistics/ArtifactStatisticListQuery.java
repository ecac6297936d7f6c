/*
 * Builds and runs a filtered list query over artifact statistics, returning one
 * ArtifactStatisticList. The public execute method rejects a missing or empty filter, then takes a
 * freshly built base query from getBasicListQuery. It attaches the caller's filter and hands an
 * empty list to the query to be filled. Each call builds its own Query, so no state is shared
 * between calls.
 */
package com.galroto.ctf.statistics;

import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.statistics.ArtifactStatisticFields;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.statistics.ArtifactStatisticList;

/** Executes a basic SQL query to get all artifact statistics that match the filters. */
public class ArtifactStatisticListQuery {

    /**
     * Registers each artifact statistic field as a named member, selects all seven of them and
     * sets the sort order; the query has no filter yet, because execute adds it.
     */
    private static Query getBasicListQuery() {
        Query query = new Query();
        // Query fields
        ArtifactStatisticFields fieldz = new ArtifactStatisticFields();
        // Select fields and member variables
        FieldElement id = query.addMember(fieldz.id(), "id");
        FieldElement context = query.addMember(fieldz.context(), "context");
        FieldElement statDate = query.addMember(fieldz.statDate(), "statDate");
        FieldElement open = query.addMember(fieldz.open(), "open");
        FieldElement closed = query.addMember(fieldz.closed(), "closed");
        FieldElement created = query.addMember(fieldz.created(), "created");
        FieldElement edited = query.addMember(fieldz.edited(), "edited");
        // Select fields we return
        query.addSelect(id);
        query.addSelect(context);
        query.addSelect(statDate);
        query.addSelect(open);
        query.addSelect(closed);
        query.addSelect(created);
        query.addSelect(edited);
        // order by statDate before project
        query.addOrderByColumn(statDate);
        // Second sort key, so rows with an equal statDate are ordered by context.
        query.addOrderByColumn(context);
        return query;
    }

    public static ArtifactStatisticList execute(Filter filters) {
        // Null and a FilterCombiner holding no filters are refused; any other Filter, including a
        // single non-combiner one, goes through without its contents being checked.
        if (filters == null || (filters instanceof FilterCombiner && ((FilterCombiner)filters).size() == 0)) {
            throw new QueryException("trying to execute with no filters");
        }

        Query query = getBasicListQuery();
        try {
            query.addFilter(filters);
        } catch (SearchQuerySyntaxException e) {
            // Not expected: this query takes no search filters.
            throw new QueryException("got a search query exception adding filters to a query "
                    + "that doesn't take search filters");
        }

        ArtifactStatisticList statList = new ArtifactStatisticList();
        // The cast assumes query.execute gives back an ArtifactStatisticList, the type of the list
        // passed in.
        return (ArtifactStatisticList)query.execute(statList);
    }
}
