/*
 * Builds and runs a filtered list query over task statistics, returning one TaskStatisticList.
 * getBasicListQuery registers and selects 42 columns: seven common ones, five task status counts,
 * five priority counts and 25 status-by-priority counts. execute checks that a filter is present,
 * adds it to a new base query and runs the query into an empty list. The flow matches the
 * artifact, document and frs list queries; only the column set differs.
 */
package com.galroto.ctf.statistics;

import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.statistics.TaskStatisticFields;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.statistics.TaskStatisticList;

/** Executes a basic SQL query to get all task statistics that match the filters. */
public class TaskStatisticListQuery {

    /**
     * Only builds the query, and nothing runs until execute. Each addMember result is kept in a
     * local so the same element can be passed to addSelect and addOrderByColumn.
     */
    private static Query getBasicListQuery() {
        Query query = new Query();
        // Query fields
        TaskStatisticFields fieldz = new TaskStatisticFields();
        // Select fields and member variables
        FieldElement id = query.addMember(fieldz.id(), "id");
        // id, context, statDate, open, closed, created and edited are the same seven members the
        // artifact statistics query registers, with the same names.
        FieldElement context = query.addMember(fieldz.context(), "context");
        FieldElement statDate = query.addMember(fieldz.statDate(), "statDate");
        FieldElement open = query.addMember(fieldz.open(), "open");
        FieldElement closed = query.addMember(fieldz.closed(), "closed");
        FieldElement created = query.addMember(fieldz.created(), "created");
        FieldElement edited = query.addMember(fieldz.edited(), "edited");
        // The member name passed here is statusOk with a lowercase k, while the accessor is
        // statusOK(); the five statusOKPriority members below use the same statusOk spelling.
        FieldElement statusOK = query.addMember(fieldz.statusOK(), "statusOk");
        FieldElement statusNotStarted = query.addMember(fieldz.statusNotStarted(), "statusNotStarted");
        FieldElement statusAlert = query.addMember(fieldz.statusAlert(), "statusAlert");
        FieldElement statusWarning = query.addMember(fieldz.statusWarning(), "statusWarning");
        FieldElement statusComplete = query.addMember(fieldz.statusComplete(), "statusComplete");
        // Five priority members, registered from highest to lowest.
        FieldElement priorityHighest = query.addMember(fieldz.priorityHighest(), "priorityHighest");
        FieldElement priorityHigh = query.addMember(fieldz.priorityHigh(), "priorityHigh");
        FieldElement priorityMedium = query.addMember(fieldz.priorityMedium(), "priorityMedium");
        FieldElement priorityLow = query.addMember(fieldz.priorityLow(), "priorityLow");
        FieldElement priorityLowest = query.addMember(fieldz.priorityLowest(), "priorityLowest");
        // Start of 25 status-by-priority members, five statuses times five priorities;
        // registration order varies by status, and alert runs highest to lowest.
        FieldElement statusAlertPriorityHighest = query.addMember(fieldz.statusAlertPriorityHighest(), "statusAlertPriorityHighest");
        FieldElement statusAlertPriorityHigh = query.addMember(fieldz.statusAlertPriorityHigh(), "statusAlertPriorityHigh");
        FieldElement statusAlertPriorityMedium = query.addMember(fieldz.statusAlertPriorityMedium(), "statusAlertPriorityMedium");
        FieldElement statusAlertPriorityLow = query.addMember(fieldz.statusAlertPriorityLow(), "statusAlertPriorityLow");
        FieldElement statusAlertPriorityLowest = query.addMember(fieldz.statusAlertPriorityLowest(), "statusAlertPriorityLowest");
        // Complete is registered lowest to highest, the reverse of alert above.
        FieldElement statusCompletePriorityLowest = query.addMember(fieldz.statusCompletePriorityLowest(), "statusCompletePriorityLowest");
        FieldElement statusCompletePriorityLow = query.addMember(fieldz.statusCompletePriorityLow(), "statusCompletePriorityLow");
        FieldElement statusCompletePriorityMedium = query.addMember(fieldz.statusCompletePriorityMedium(), "statusCompletePriorityMedium");
        FieldElement statusCompletePriorityHigh = query.addMember(fieldz.statusCompletePriorityHigh(), "statusCompletePriorityHigh");
        FieldElement statusCompletePriorityHighest = query.addMember(fieldz.statusCompletePriorityHighest(), "statusCompletePriorityHighest");
        // OK goes highest to lowest, like alert.
        FieldElement statusOKPriorityHighest = query.addMember(fieldz.statusOKPriorityHighest(), "statusOkPriorityHighest");
        FieldElement statusOKPriorityHigh = query.addMember(fieldz.statusOKPriorityHigh(), "statusOkPriorityHigh");
        FieldElement statusOKPriorityMedium = query.addMember(fieldz.statusOKPriorityMedium(), "statusOkPriorityMedium");
        FieldElement statusOKPriorityLow = query.addMember(fieldz.statusOKPriorityLow(), "statusOkPriorityLow");
        FieldElement statusOKPriorityLowest = query.addMember(fieldz.statusOKPriorityLowest(), "statusOkPriorityLowest");
        // Not started, and warning below it, are registered lowest to highest, like complete.
        FieldElement statusNotStartedPriorityLowest = query.addMember(fieldz.statusNotStartedPriorityLowest(), "statusNotStartedPriorityLowest");
        FieldElement statusNotStartedPriorityLow = query.addMember(fieldz.statusNotStartedPriorityLow(), "statusNotStartedPriorityLow");
        FieldElement statusNotStartedPriorityMedium = query.addMember(fieldz.statusNotStartedPriorityMedium(), "statusNotStartedPriorityMedium");
        FieldElement statusNotStartedPriorityHigh = query.addMember(fieldz.statusNotStartedPriorityHigh(), "statusNotStartedPriorityHigh");
        FieldElement statusNotStartedPriorityHighest = query.addMember(fieldz.statusNotStartedPriorityHighest(), "statusNotStartedPriorityHighest");
        FieldElement statusWarningPriorityLowest = query.addMember(fieldz.statusWarningPriorityLowest(), "statusWarningPriorityLowest");
        FieldElement statusWarningPriorityLow = query.addMember(fieldz.statusWarningPriorityLow(), "statusWarningPriorityLow");
        FieldElement statusWarningPriorityMedium = query.addMember(fieldz.statusWarningPriorityMedium(), "statusWarningPriorityMedium");
        FieldElement statusWarningPriorityHigh = query.addMember(fieldz.statusWarningPriorityHigh(), "statusWarningPriorityHigh");
        FieldElement statusWarningPriorityHighest = query.addMember(fieldz.statusWarningPriorityHighest(), "statusWarningPriorityHighest");
        // Select fields we return
        query.addSelect(id);
        // Selects follow the same group order as the members: the seven common columns, then
        // status, then priority, then the status-by-priority groups; every one of the 42
        // registered members is selected.
        query.addSelect(context);
        query.addSelect(statDate);
        query.addSelect(open);
        query.addSelect(closed);
        query.addSelect(created);
        query.addSelect(edited);
        query.addSelect(statusOK);
        query.addSelect(statusNotStarted);
        query.addSelect(statusAlert);
        query.addSelect(statusWarning);
        query.addSelect(statusComplete);
        query.addSelect(priorityHighest);
        query.addSelect(priorityHigh);
        query.addSelect(priorityMedium);
        query.addSelect(priorityLow);
        query.addSelect(priorityLowest);
        // Within each status group, selects run from lowest to highest priority for every status,
        // so for alert and OK the select order is the reverse of the member order.
        query.addSelect(statusAlertPriorityLowest);
        query.addSelect(statusAlertPriorityLow);
        query.addSelect(statusAlertPriorityMedium);
        query.addSelect(statusAlertPriorityHigh);
        query.addSelect(statusAlertPriorityHighest);
        query.addSelect(statusCompletePriorityLowest);
        query.addSelect(statusCompletePriorityLow);
        query.addSelect(statusCompletePriorityMedium);
        query.addSelect(statusCompletePriorityHigh);
        query.addSelect(statusCompletePriorityHighest);
        query.addSelect(statusOKPriorityLowest);
        query.addSelect(statusOKPriorityLow);
        query.addSelect(statusOKPriorityMedium);
        query.addSelect(statusOKPriorityHigh);
        query.addSelect(statusOKPriorityHighest);
        query.addSelect(statusNotStartedPriorityLowest);
        query.addSelect(statusNotStartedPriorityLow);
        query.addSelect(statusNotStartedPriorityMedium);
        query.addSelect(statusNotStartedPriorityHigh);
        query.addSelect(statusNotStartedPriorityHighest);
        query.addSelect(statusWarningPriorityLowest);
        query.addSelect(statusWarningPriorityLow);
        query.addSelect(statusWarningPriorityMedium);
        query.addSelect(statusWarningPriorityHigh);
        query.addSelect(statusWarningPriorityHighest);
        // order by statDate before project
        query.addOrderByColumn(statDate);
        // context breaks ties among rows with the same statDate.
        query.addOrderByColumn(context);
        return query;
    }

    public static TaskStatisticList execute(Filter filters) {
        // Null and an empty FilterCombiner both throw QueryException; a non-combiner Filter is
        // accepted without looking inside it.
        if (filters == null || (filters instanceof FilterCombiner && ((FilterCombiner)filters).size() == 0)) {
            throw new QueryException("trying to execute with no filters");
        }

        // Built fresh per call, so the 42-column query and its filter never carry over between
        // calls.
        Query query = getBasicListQuery();
        // addFilter is declared to throw SearchQuerySyntaxException; it becomes a QueryException,
        // which needs no throws clause since execute declares none.
        try {
            query.addFilter(filters);
        } catch (SearchQuerySyntaxException e) {
            // Not expected: this query takes no search filters.
            throw new QueryException("got a search query exception adding filters to a query "
                    + "that doesn't take search filters");
        }

        // The empty list is handed to execute, and the cast assumes the returned object is a
        // TaskStatisticList.
        TaskStatisticList statList = new TaskStatisticList();
        return (TaskStatisticList)query.execute(statList);
    }
}
