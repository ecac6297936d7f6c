package com.jalvinex.sf.server.apps.taskmgr;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.QueryUtils;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.taskmgr.TaskFields;
import com.jalvinex.sf.server.relationships.Relationship;
import com.jalvinex.sf.server.relationships.TaskAssignmentRelationship;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.taskmgr.TaskGraphList;
import com.jalvinex.sf.server.services.taskmgr.TaskList;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TaskType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides queries specific to Task Management Application
 *
 */
public class TaskListQuery {

    /**
     * Parameter names as used in the queries
     */
    private static final String PROJECT_PATH = "projectPath";
    /**
     * These names serve three roles: member aliases in getQuery, bind variable names in
     * getTaskCountsByUserQuery, and keys in the parameter map. Renaming one means changing every
     * use.
     */
    private static final String START_DATE = "startDate";
    private static final String END_DATE = "endDate";

    private static Query getQuery(ProjectPath projectPath, boolean addPermissionCheck)
            throws RBACPermissionDeniedException {
        ProjectPath[] projectPaths = new ProjectPath[1];
        projectPaths[0] = projectPath;
        // A single path is wrapped in a one-element array. A null path gives an array holding one
        // null. Group privileges are always included on this route.
        return getQuery(projectPaths, true, addPermissionCheck);
    }

    private static Query getQuery(ProjectPath[] projectPaths, boolean includeGroupPrivileges,
                                  boolean addPermissionCheck) throws RBACPermissionDeniedException {
        // Create Query Object
        Query query = new Query();
        TaskFields task = new TaskFields();

        // The aliases given here are looked up by name elsewhere through getFieldElement ("id",
        // "folderPath", "folderId", "projectId", "priority", "assignedToUsername", PROJECT_PATH)
        // and may be named as sort columns. Renaming an alias breaks those lookups.
        FieldElement taskId = query.addMember(task.id(), "id");
        FieldElement projectPathField = query.addMember(task.extensionItem().folder().project().path(), PROJECT_PATH);
        FieldElement projectTitle = query.addMember(task.extensionItem().folder().project().title(), "projectTitle");
        FieldElement projectId = query.addMember(task.extensionItem().folder().project().id(), "projectId");
        FieldElement folderId = query.addMember(task.extensionItem().folder().id(), "folderId");
        FieldElement folderPath = query.addMember(task.extensionItem().folder().path(), "folderPath");
        FieldElement folderTitle = query.addMember(task.extensionItem().folder().title(), "folderTitle");
        FieldElement folderDeleted = query.addMember(task.extensionItem().folder().deleted(), "folderDeleted");
        FieldElement parentFolderId = query.addMember(task.extensionItem().folder().parentFolder().id(), "parentFolderId");
        FieldElement createdByUsername = query.addMember(task.extensionItem().createdBy().username(), "createdByUsername");
        FieldElement createdByFullName = query.addMember(task.extensionItem().createdBy().fullName(), "createdByFullName");
        FieldElement name = query.addMember(task.extensionItem().name(), "name");
        FieldElement title = query.addMember(task.extensionItem().title(), "title");
        FieldElement description = query.addMember(task.description(), "description");
        FieldElement status = query.addMember(task.status(), "status");
        FieldElement priority = query.addMember(task.priority(), "priority");
        FieldElement requiredHours = query.addMember(task.requiredHours(), "requiredHours");
        FieldElement estimatedHours = query.addMember(task.estimatedHours(), "estimatedHours");
        FieldElement startDate = query.addMember(task.startDate(), START_DATE);
        FieldElement endDate = query.addMember(task.endDate(), END_DATE);
        Relationship assignmentRelationship = com.jalvinex.sf.server.relationships.
                TaskAssignmentRelationship.getRelationship();
        FieldElement assignedToUsername = query.addMember(task.relationshipUser(assignmentRelationship.
                getName()).username(), "assignedToUsername");
        FieldElement assignedToFullName = query.addMember(task.relationshipUser(assignmentRelationship.
                getName()).fullName(), "assignedToFullName");
        FieldElement accomplished = query.addMember(task.accomplished(), "accomplished");
        FieldElement planned = query.addMember(task.planned(), "planned");
        FieldElement issues = query.addMember(task.issues(), "issues");
        FieldElement version = query.addMember(task.extensionItem().version(), "version");
        FieldElement includeWeekends = query.addMember(task.includeWeekends(), "includeWeekends");
        FieldElement isDeleted = query.addMember(task.extensionItem().deleted(), "deleted");

        // Set monitoring data
        QueryUtils.addMonitoringToQuery(query, "monitoringUserId", "taskmgr_task.id");

        // Tasks are returned only when both the task and its folder are not marked deleted.
        query.addWhere(new EqualityClause(isDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(folderDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addSelect(taskId);
        query.addSelect(projectPathField);
        query.addSelect(projectTitle);
        query.addSelect(projectId);
        // Output Data
        query.addSelect(folderId);
        query.addSelect(folderPath);
        query.addSelect(folderTitle);
        query.addSelect(parentFolderId);
        query.addSelect(createdByUsername);
        query.addSelect(createdByFullName);
        query.addSelect(name);
        query.addSelect(title);
        query.addSelect(description);
        query.addSelect(status);
        query.addSelect(priority);
        query.addSelect(estimatedHours);
        query.addSelect(requiredHours);
        query.addSelect(startDate);
        query.addSelect(endDate);
        query.addSelect(assignedToUsername);
        query.addSelect(assignedToFullName);
        query.addSelect(accomplished);
        query.addSelect(planned);
        query.addSelect(issues);
        query.addSelect(version);
        query.addSelect(includeWeekends);
        if (addPermissionCheck) {

            // Add necessary privileges checks
            AccessControlService access = ServiceUtil.getAccessControlService();
            String userName = ServiceUtil.getAuthenticationService().getCurrentUserData(false,
                new UserSessionKey[0]).getUsername();
            // The check is attached to the field registered under PROJECT_PATH, so that member
            // must be added before this point. The user name is read when the query is built, not
            // when it runs.
            access.addPermissionCheckToQuery(query, task, query.getFieldElement(PROJECT_PATH),
                    projectPaths, userName, TaskType.CATEGORY_VIEW.VIEW, includeGroupPrivileges);
        }
        return query;
    }

    private static Query getTaskCountsByUserQuery() {
        TaskFields task = new TaskFields();
        Query query = new Query();

        FieldElement taskId = query.addMember(task.id(), "id");
        FieldElement taskCount = query.addOperator(Aggregators.COUNT, taskId, "task_count");

        // Relationship data
        Relationship assignmentRelationship = com.jalvinex.sf.server.relationships.
                TaskAssignmentRelationship.getRelationship();

        FieldElement username = query.addMember(task.relationshipUser(assignmentRelationship.
                getName()).username(), "username");
        FieldElement projectPath = query.addMember(task.extensionItem().folder().project().path(), "project_path");
        FieldElement startDate = query.addMember(task.extensionItem().dateCreated(), "created_after");
        // dateCreated is registered twice under two aliases so that each can carry its own bind
        // variable. One bounds the start of the range and the other the end.
        FieldElement endDate = query.addMember(task.extensionItem().dateCreated(), "created_before");

        // Add Where Clause
        query.addWhere(new EqualityClause(projectPath, EqualityClause.LIKE, new BindVariable(PROJECT_PATH)));
        // The bind names START_DATE and END_DATE must match the keys put into paramMap in
        // executeTaskCountsByUserQuery, or the values will not reach the query.
        query.addWhere(new EqualityClause(startDate, EqualityClause.GREATER_THAN, new BindVariable(START_DATE)));
        query.addWhere(new EqualityClause(endDate, EqualityClause.LESS_THAN, new BindVariable(END_DATE)));

        // Add Output Data
        query.addSelect(taskCount);
        query.addSelect(username);

        // Add Group By Column
        query.addGroupByColumn(username);
        return query;
    }

    /**
     * Executes the given filter
     *
     * @param filter         search term
     * @param sortColumns the names of the columns by which to sort
     * @param allTaskRows whether or not to return all rows for the task list
     * @return TaskList a list of tasks matching the given filter
     * @throws SearchQuerySyntaxException query syntax exception
     */
    public static TaskList executeFilterListQuery(Filter filter, String[] sortColumns, boolean allTaskRows)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException {
        return executeFilterListQuery(filter, sortColumns, true, allTaskRows);
    }

    /**
     * Returns the count of total rows for the given filter. No max row limit is applied.
     *
     * @param filter search term
     * @return the count of total rows for the given filter
     * @throws SearchQuerySyntaxException query syntax exception
     * @throws RBACPermissionDeniedException
     */
    public static int getTotalTaskCount(Filter filter)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException {
        Query query = getQuery((ProjectPath) null, true);
        query.addFilter(filter);

        // No limit is set, so the row count covers every matching task. The count is obtained by
        // fetching those rows.
        TaskList list = (TaskList) query.execute(new TaskList());
        return list.getRowCount();
    }

    /**
     * Executes the given filter. Since the only use of TaskList returned by this method is to generate
     * a "copy" message, it is not needed to apply privilege check.
     *
     * @param filter         search term
     * @param sortColumns the names of the columns by which to sort
     * @return TaskList a list of tasks matching the given filter
     * @throws SearchQuerySyntaxException query syntax exception
     */
    public static TaskList executeFilterListQueryToCopy(Filter filter, String[] sortColumns)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException {
        // The permission check is off and the row limit stays on. Each call builds a fresh query.
        return executeFilterListQuery(filter, sortColumns, false, false);
    }

    /**
     * Executes the given filter
     *
     * @param filter         search term
     * @return a list of statuses
     * @throws SearchQuerySyntaxException query syntax exception
     */
    public static TaskGraphList executeFilterListQueryForSummary(Filter filter)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException {
        Query querySummary = getFilterListQueryForSummary(filter);
        return (TaskGraphList) querySummary.execute(new TaskGraphList());
    }

    /**
     * Executes the given filter
     *
     * @param filter         search term
     * @param sortColumns the names of the columns by which to sort
     * @param addPermissionCheck whether or not to apply the RBAC permission check
     * @param allTaskRows whether or not to return all rows for the task list
     * @return TaskList a list of tasks matching the given filter
     * @throws SearchQuerySyntaxException query syntax exception
     */
    private static TaskList executeFilterListQuery(Filter filter, String[] sortColumns,
                                                   boolean addPermissionCheck, boolean allTaskRows)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException {
        Query query = getQuery((ProjectPath) null, addPermissionCheck);
        query.addFilter(filter);

        // Each name must be one of the member aliases registered in getQuery. Columns are added in
        // the array's order, and a null array throws a NullPointerException.
        for (int i = 0; i < sortColumns.length; i++) {
            String sortColumn = sortColumns[i];
            FieldElement sortField = query.getFieldElement(sortColumn);
            query.addOrderByColumn(sortField);
        }

        // The configured maximum report row count applies only when all rows are not requested.
        // The copy path passes false here, so it is limited as well.
        if (!allTaskRows) {
            ConfigurationDO configDO = SfConfiguration.getConfiguration();
            query.setLimit(configDO.getMaxReportRows());
        }

        return (TaskList) query.execute(new TaskList());
    }

    /**
     * Executes the given filter on the tasks of a folder.
     *
     * @param folderPath of the folder to search
     * @param filters   to filter the result
     * @param recursive from the given <code>folderPath</code>
     * @throws SearchQuerySyntaxException
     */
    public static TaskList executeFilterListQuery(FolderPath folderPath, Filter filters, Boolean recursive)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException {

        ObjectKey folderKey;

        try {
            CoreService coreService = ServiceUtil.getCoreService();
            folderKey = coreService.getObjectKey(folderPath);
        } catch (InvalidPathException e) {
            // Not error - there was no such folder - so we'll return an empty list (but not null!)
            return new TaskList();
        }

        // The explicit project path clause is added alongside the permission check, which is
        // scoped to the same project.
        Query query = getQuery(folderPath.getProjectPath(), true);
        query.addWhere(new EqualityClause(query.getFieldElement(PROJECT_PATH), EqualityClause.EQUALS,
                folderPath.getProjectPathString()));

        // Clause matching exactly the given folder path
        EqualityClause equalityClauseFolderPath = new EqualityClause(
                query.getFieldElement("folderPath"), EqualityClause.EQUALS, folderPath.getFolderPathString());

        // The recursive branch matches only on path. The non-recursive branch also pins the
        // folder's GUID.
        if (recursive) {

            // The given folder path must EITHER be exactly the given folder OR whose parent folder path is the given folder path
            OrCombiner orCombiner = new OrCombiner();

            orCombiner.add(equalityClauseFolderPath);
            // The value built here is the folder path plus ".%", so "proj.tasks" gives
            // "proj.tasks.%". The dot is part of the value, so the string for "proj.tasks" is not
            // a prefix of the path "proj.tasksold", which keeps that sibling out of the recursive
            // results.
            orCombiner.add(
                    new EqualityClause(query.getFieldElement("folderPath"),
                            EqualityClause.LIKE, folderPath.
                            getFolderPathString() + "." +
                            "%"));

            query.addWhere(orCombiner);
        } else {
            query.addWhere(equalityClauseFolderPath);
            // The GUID comes from the object key resolved above, so the rows must belong to that
            // exact folder as well as match its path string.
            query.addWhere(new EqualityClause(query.getFieldElement("folderId"), EqualityClause.EQUALS, folderKey.getGuid()));
        }

        // Add Order By Column
        FieldElement idField = query.getFieldElement("id");

        query.addOrderByColumn(idField, 0);

        query.addFilter(filters);

        return (TaskList) query.execute(new TaskList());
    }


    /**
     * @param projectPath projectPath
     * @param filters    to filter the result
     * @param recursive   to search recursively
     * @throws SearchQuerySyntaxException
     */
    public static TaskList executeFilterListQuery(ProjectPath projectPath, Filter filters, boolean recursive)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException {
        // Project paths are taken from the filter and the given path, and the permission check is
        // scoped to them.
        ProjectPath[] projectPaths = QueryUtils.getProjectPathsSelected(filters, projectPath);
        Query query = getQuery(projectPaths, true, true);

        // Without a project path, only the filter and the permission check restrict the results.
        if (projectPath != null) {
            query.addProjectOrSubprojectCondition(PROJECT_PATH, projectPath.getProjectPathString(), recursive, true);
        }

        // Add Order By Column
        FieldElement projectIdField = query.getFieldElement("projectId");
        FieldElement idField = query.getFieldElement("id");
        query.addOrderByColumn(projectIdField, 0);
        query.addOrderByColumn(idField, 0);
        query.addFilter(filters);
        return (TaskList) query.execute(new TaskList());
    }

    private static Query getFilterListQueryForSummary(Filter filter)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException {
        // Create Query Object
        Query query = new Query();
        TaskFields task = new TaskFields();

        FieldElement taskId = query.addMember(task.id(), "id");

        FieldElement projectPathField = query.addMember(task.extensionItem().folder().project().path(), PROJECT_PATH);

        FieldElement folderId = query.addMember(task.extensionItem().folder().id(), "folderId");

        FieldElement folderDeleted = query.addMember(task.extensionItem().folder().deleted(), "folderDeleted");

        FieldElement parentFolderId = query.addMember(task.extensionItem().folder().parentFolder().id(), "parentFolderId");

        FieldElement status = query.addMember(task.status(), "status");

        FieldElement priority = query.addMember(task.priority(), "priority");

        Relationship assignmentRelationship = com.jalvinex.sf.server.relationships.
                TaskAssignmentRelationship.getRelationship();
        FieldElement assignedToUsername = query.addMember(task.relationshipUser(assignmentRelationship.
                getName()).username(), "assignedToUsername");
        FieldElement assignedToFullName = query.addMember(task.relationshipUser(assignmentRelationship.
                getName()).fullName(), "assignedToFullName");

        FieldElement isDeleted = query.addMember(task.extensionItem().deleted(), "deleted");

        // The count is taken over task ids and grouped by the columns added further down.
        FieldElement taskCount = query.addOperator(Aggregators.COUNT, taskId, "count");

        FieldElement startDate = query.addMember(task.startDate(), START_DATE);

        FieldElement endDate = query.addMember(task.endDate(), END_DATE);

        FieldElement createdByUsername = query.addMember(task.extensionItem().createdBy().username(), "createdByUsername");

        query.addWhere(new EqualityClause(isDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(folderDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addSelect(taskCount);
        query.addSelect(status);
        query.addSelect(priority);
        query.addSelect(assignedToUsername);
        query.addSelect(assignedToFullName);

        query.addFilter(filter);
        // Every non-aggregate column selected above is also a group-by column, so each row holds
        // one count per assignee, priority and status combination.
        query.addGroupByColumn(assignedToUsername);
        query.addGroupByColumn(assignedToFullName);
        query.addGroupByColumn(priority);
        query.addGroupByColumn(status);

        AccessControlService access = ServiceUtil.getAccessControlService();
        String userName = ServiceUtil.getAuthenticationService().getCurrentUserData(false,
            new UserSessionKey[0]).getUsername();
        // The array holds a single null path, the same shape getQuery receives when it is called
        // with a null project path.
        ProjectPath[] projectPaths = new ProjectPath[1];
        access.addPermissionCheckToQuery(query, task, projectPathField,
                projectPaths, userName, TaskType.CATEGORY_VIEW.VIEW, true);

        return query;
    }

    /**
     * Executes the given filter
     *
     * @param projectPath
     * @param filters    a filter
     * @return a list of tasks
     * @throws SearchQuerySyntaxException query syntax exception
     */
    public static TaskList executeSummaryQuery(ProjectPath projectPath, Filter filters, int numRows)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException {

        //it won't be of much use to just generate a list with zero elements
        if (numRows == 0) {
            return new TaskList();
        }

        // search only tasks from a certain project
        Query query = getQuery(projectPath, true);

        if (projectPath != null) {
            query.addProjectOrSubprojectCondition(PROJECT_PATH, projectPath.getProjectPathString(), true, true);

        }

        // Rows are sorted by end date first and then by priority, so the first numRows rows follow
        // that order.
        query.addOrderByColumn(query.getFieldElement(END_DATE), 1);
        query.addOrderByColumn(query.getFieldElement("priority"), 0);

        // Add any filtering options selected
        query.addFilter(filters);

        // The last argument is numRows minus one, so numRows 10 passes 0 and 9. A value of zero
        // returns earlier, so -1 is never passed. Negative values are not checked.
        return (TaskList) query.execute(new TaskList(), 0, numRows -1);
    }

    /**
     * Executes the basic query to populate a task list.
     *
     * @param folderPath path of the folder
     * @return a task list.
     */
    public static TaskList executeBasicListQuery(FolderPath folderPath)
            throws RBACPermissionDeniedException {

        ObjectKey folderKey;

        try {
            CoreService coreService = ServiceUtil.getCoreService();
            folderKey = coreService.getObjectKey(folderPath);
        } catch (InvalidPathException e) {
            // Not error - there was no such folder - so we'll return an empty list (but not null!)
            return new TaskList();
        }

        Query query = getQuery(folderPath.getProjectPath(), true);
        query.addWhere(new EqualityClause(query.getFieldElement(PROJECT_PATH), EqualityClause.EQUALS,
                folderPath.getProjectPathString()));

        // Add additional where clause to filter on folder path
        query.addWhere(new EqualityClause(query.getFieldElement("folderPath"), EqualityClause.EQUALS, folderPath.getFolderPathString()));

        // Add Order By Column
        FieldElement idField = query.getFieldElement("id");
        query.addOrderByColumn(idField, 0);
        // Add additional where clause to filter on given folder
        query.addWhere(new EqualityClause(query.getFieldElement("folderId"), EqualityClause.EQUALS, folderKey.getGuid()));
        // The rows must match the folder path string and the resolved folder GUID. Subfolders are
        // never included.
        return (TaskList) query.execute(new TaskList());
    }

    /**
     * Executes the query to populate task list for project detail list report.
     *
     * @param projectPath project path
     * @return a task list
     */
    public static TaskList executeProjectTaskDetailListQuery(ProjectPath projectPath)
            throws RBACPermissionDeniedException {
        return executeProjectTaskDetailListQuery(projectPath, true);
    }

    /**
     * Executes the query to populate task list for project detail list report. Since there is no need to apply
     * privilege check for the copy message of the TaskList returned, privilege checking is switched off in this
     * method.
     *
     * @param projectPath project path
     * @return a task list
     */
    public static TaskList executeProjectTaskDetailListQueryToCopy(ProjectPath projectPath)
            throws RBACPermissionDeniedException {
        return executeProjectTaskDetailListQuery(projectPath, false);
    }

    private static TaskList executeProjectTaskDetailListQuery(ProjectPath projectPath,
                                                              boolean addPermissionCheck)
            throws RBACPermissionDeniedException {
        Query query = getQuery(projectPath, addPermissionCheck);

        // projectPath must be non-null here. The permission flag is also passed into the project
        // condition.
        query.addProjectOrSubprojectCondition(PROJECT_PATH, projectPath.getProjectPathString(), true,
                addPermissionCheck);

        return (TaskList) query.execute(new TaskList());
    }

    /**
     * Executes the query to populate task list for user task status report.
     *
     * @param username   username
     * @param filters a filter
     * @return the task list
     * @throws SearchQuerySyntaxException syntax error
     */
    public static TaskList executeUserTaskStatusListQuery(String username, Filter filters)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException {
        Query query = getQuery((ProjectPath) null, true);

        // The match is on the user named by the assignment relationship, not on the task's
        // creator.
        query.addWhere(new EqualityClause(query.getFieldElement("assignedToUsername"), EqualityClause.EQUALS, username));

        // Restrict the result to tasks that belong to a project
        query.addIsProjectCondition(PROJECT_PATH, true);

        query.addFilter(filters);
        return (TaskList) query.execute(new TaskList());
    }

    /**
     * Executes the query to populate task list for user task detail report.
     *
     * @param username   username
     * @param filters a filter
     * @return the task list
     * @throws SearchQuerySyntaxException syntax error
     */
    public static TaskList executeUserTaskDetailListQuery(String username, Filter filters)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException {
        // The detail report returns exactly the same rows as the status report.
        return executeUserTaskStatusListQuery(username, filters);
    }

    /**
     * Executes the query to populate the list of all task counts per user
     *
     * @param dateRange 0 for all time, 1 for the last year, 2 for the last month, 3 for the last week,
     *                  4 for the last day
     * @return the data list containing the task counts
     */
    public static DataList executeTaskCountsByUserQuery(ProjectPath projectPath, int dateRange) {
        Query query = getTaskCountsByUserQuery();
        // Create Start Date and End Date
        Date now = new Date();
        Date startDate;
        Date endDate;
        Calendar cal = Calendar.getInstance();

        cal.setTime(now);
        endDate = new Date();

        switch (dateRange) {
            case 0:
                // Date(0) is the start of the epoch, so every task created since 1970 falls inside
                // the range.
                startDate = new Date(0);
                break;
            case 1:
                int thisYear = cal.get(Calendar.YEAR);
                cal.set(Calendar.YEAR, thisYear - 1);
                startDate = cal.getTime();
                break;
            case 2:
                int thisMonth = cal.get(Calendar.MONTH);
                // On January the month becomes -1, which the lenient Calendar turns into December
                // of the previous year.
                cal.set(Calendar.MONTH, thisMonth - 1);
                startDate = cal.getTime();
                break;
            case 3:
                int thisDay = cal.get(Calendar.DAY_OF_MONTH);
                // Calendar is lenient unless told otherwise, so a day below 1 rolls back into the
                // previous month. On March 3 of a non-leap year, 3 - 7 = -4 normalizes to February
                // 24, exactly seven days earlier.
                cal.set(Calendar.DAY_OF_MONTH, thisDay - 7);
                startDate = cal.getTime();
                break;
            case 4:
                thisDay = cal.get(Calendar.DAY_OF_MONTH);
                cal.set(Calendar.DAY_OF_MONTH, thisDay - 1);
                startDate = cal.getTime();
                break;
            default:
                // Any dateRange outside 0 to 4 fails here instead of running an unbounded query.
                throw new SfSystemException();
        }
        Map paramMap = new HashMap();
        // projectPath must not be null here, or dereferencing it throws a NullPointerException.
        paramMap.put(PROJECT_PATH, projectPath.toStringProjectPath());
        paramMap.put(START_DATE, startDate);
        paramMap.put(END_DATE, endDate);
        return query.execute(paramMap);
    }
}
