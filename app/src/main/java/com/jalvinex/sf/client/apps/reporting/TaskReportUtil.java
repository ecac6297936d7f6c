/*
 * Turns a report's parameter map into an AND-combined task filter and runs it through the task
 * service for the current session's user. Every query entry point builds its filter with
 * createFilter and passes one user session key taken from the request. A query syntax error is
 * always rethrown as SfSystemException. When permission is denied, the list and count methods fall
 * back to a result, while the graph method lets the exception reach the caller.
 */
package com.jalvinex.sf.client.apps.reporting;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.client.apps.taskmgr.TaskFieldsUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.filter.DateFilter;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.NumericFilter;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.reporting.ReportDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.taskmgr.TaskGraphList;
import com.jalvinex.sf.server.services.taskmgr.TaskList;
import com.jalvinex.sf.server.services.taskmgr.TaskListFilter;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class TaskReportUtil {

    /**
     * With no display columns, an empty array, or "*" as the first entry, this returns the full
     * localized column map. Otherwise it returns only the requested keys in request order. A key
     * missing from the column map maps to null, and a repeated key keeps a single entry at its
     * first position.
     */
    public static Map getDisplayColumnMap(HttpServletRequest request, Map reportParameters) {
        String[] displayColumns = (String[]) reportParameters.get("displayColumn");

        Map columnMap = TaskFieldsUtil.getColumnMap(request, true);
        if ((displayColumns == null) || (displayColumns.length == 0) || "*".equals(displayColumns[0])) {
            return columnMap;
        }
        Map displayMap = new LinkedHashMap();

        for (String displayColumn : displayColumns) {
            displayMap.put(displayColumn, columnMap.get(displayColumn));
        }
        return displayMap;
    }


    public static TaskList getTaskList(HttpServletRequest request, ReportDO reportData, boolean allTaskRows) {
        Map reportParameters = reportData.getReportParameters();
        return getTaskList(request, reportParameters, allTaskRows);
    }

    public static TaskList getTaskList(HttpServletRequest request, Map reportParameters, boolean allTaskRows) {
        Filter filter = createFilter(reportParameters);
        TaskService taskMgr = ServiceUtil.getTaskService();
        TaskList taskList;
        try {
            // Besides the filter, the service is asked for project title and path, status, and end
            // and start dates. allTaskRows is passed through unchanged.
            taskList = taskMgr.getTaskList(filter, new String[]{
                    "projectTitle",
                    "projectPath",
                    "status",
                    "endDate",
                    "startDate"
            }, allTaskRows, new UserSessionKey[]{
                    SessionManager.getUserSessionKey(request)
            });
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        } catch (RBACPermissionDeniedException e) {
            // When permission is denied, the caller gets a newly constructed TaskList instead of
            // an exception.
            taskList = new TaskList();
        }

        return taskList;
    }

    public static int getTotalTaskCount(HttpServletRequest request, Map reportParameters) {
        Filter filter = createFilter(reportParameters);
        TaskService taskMgr = ServiceUtil.getTaskService();
        int count = 0;
        try {
            count = taskMgr.getTotalTaskCount(filter, new UserSessionKey[]{
                    SessionManager.getUserSessionKey(request)
            });
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        } catch (RBACPermissionDeniedException e) {
            // without permission the count stays 0
        }
        return count;
    }

    /**
     * Unlike getTaskList and getTotalTaskCount, this method does not catch a permission denial.
     * RBACPermissionDeniedException propagates to the caller.
     */
    public static TaskGraphList getTaskGraphList(HttpServletRequest request, ReportDO reportData)
        throws RBACPermissionDeniedException {
        Map reportParameters = reportData.getReportParameters();
        Filter filter = createFilter(reportParameters);
        try {
            TaskService taskMgr = ServiceUtil.getTaskService();
            return taskMgr.getTaskListSummary(filter, new UserSessionKey[]{SessionManager.getUserSessionKey(request)});
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Each criterion that is present adds one filter to the AND combiner, so a task must match all
     * of them. The project path filter is always added. The other criteria are added only when
     * their parameter is supplied.
     */
    private static Filter createFilter(Map parameterMap) {
        FilterAndCombiner filter = new FilterAndCombiner();

        filter.add(StringFilter.newInFilter(TaskListFilter.PROJECT_PATH, (String[]) parameterMap.get("projectPath")));

        String[] statuses = (String[]) parameterMap.get("status");
        // A status filter is skipped only when the array is null, empty, or exactly {"*"}.
        // {"Open"} adds a filter, while {"*","Open"} has length 2 and adds a filter containing
        // both values.
        if (statuses != null && (statuses.length > 1 || ((statuses.length == 1) && !"*".equals(statuses[0])))) {
            filter.add(StringFilter.newInFilter(TaskListFilter.STATUS, statuses));
        }

        String[] priorities = (String[]) parameterMap.get("priority");
        // The priority check follows the same rule as status, but the values are converted to
        // numbers first. A non-numeric priority makes convertToNumberArray throw
        // NumberFormatException.
        if (priorities != null && (
                priorities.length > 1 || ((priorities.length == 1) && !"*".equals(priorities[0])))) {
            filter.add(NumericFilter.newInFilter(TaskListFilter.PRIORITY, ReportingUtil.convertToNumberArray(priorities)));
        }

        String[] assignedTo = (String[]) parameterMap.get("assignedTo");
        // For assignees and creators, any non-empty array becomes a filter. "*" gets no special
        // handling here.
        if (assignedTo != null && assignedTo.length > 0) {
            filter.add(StringFilter.newInFilter(TaskListFilter.ASSIGNED_TO_USERNAME, assignedTo));
        }

        String[] createdBy = (String[]) parameterMap.get("createdBy");
        if (createdBy != null && createdBy.length > 0) {
            filter.add(StringFilter.newInFilter(TaskListFilter.CREATED_BY_USERNAME, createdBy));
        }

        // Each of the four date bounds is optional and applied on its own. "min" adds an
        // after-filter and "max" adds a before-filter, so supplying both gives a range on that
        // date.
        Date date = (Date) parameterMap.get("minStartDate");
        if (date != null) {
            filter.add(DateFilter.newAfterFilter(TaskListFilter.START_DATE, date));
        }

        date = (Date) parameterMap.get("maxStartDate");
        if (date != null) {
            filter.add(DateFilter.newBeforeFilter(TaskListFilter.START_DATE, date));
        }

        date = (Date) parameterMap.get("minEndDate");
        if (date != null) {
            filter.add(DateFilter.newAfterFilter(TaskListFilter.END_DATE, date));
        }

        date = (Date) parameterMap.get("maxEndDate");
        if (date != null) {
            filter.add(DateFilter.newBeforeFilter(TaskListFilter.END_DATE, date));
        }

        return filter;
    }


}
