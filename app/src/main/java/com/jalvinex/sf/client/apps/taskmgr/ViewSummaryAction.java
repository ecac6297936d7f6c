/*
 * Builds the Task Manager project summary page: one Struts action gathers task groups, status
 * rollup, counts, date range, workload and the current user's tasks from the task service and
 * stores each as a request attribute before forwarding to "viewSummary". protectedExecute reads
 * the project path and session key, then calls the private prepare methods in a fixed order; each
 * looks up the task service again and passes the session key. The three constants are base
 * attribute names handed to DataListUtil.prepareDataList, and prepareMyTasks reads one of them
 * back with the suffix "Page".
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.PendingChangesUtil;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.taskmgr.TaskCountSummaryList;
import com.jalvinex.sf.server.services.taskmgr.TaskDisplaySummaryList;
import com.jalvinex.sf.server.services.taskmgr.TaskGroupList;
import com.jalvinex.sf.server.services.taskmgr.TaskList;
import com.jalvinex.sf.server.services.taskmgr.TaskListFilter;
import com.jalvinex.sf.server.services.taskmgr.TaskRow;
import com.jalvinex.sf.server.services.taskmgr.TaskStatus;
import com.jalvinex.sf.server.services.taskmgr.UserDisplaySummariesList;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TaskAppFolderType;
import com.jalvinex.sf.server.types.TaskMgrApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * View Project Summary
 *
 */
public class ViewSummaryAction extends AbstractAction {

    /**
     * Base attribute name under which prepareTaskCountList stores the project's task summary list.
     */
    public static final String TASK_SUMMARY_LIST = "taskSummaryList";

    public static final String USER_SUMMARY_LIST = "userSummaryList";

    /**
     * prepareMyTasks reads the current page back from the attribute named by this constant plus
     * "Page".
     */
    public static final String MY_TASKS_LIST = "myTasksList";

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException {
        TaskService taskMgr = ServiceUtil.getTaskService();
        ProjectPath projectPath = getProjectPath();
        UserSessionKey sessionKey = getSessionKey();
        FolderPath rootFolderPath = TaskMgrApplication.getApplicationFolder(projectPath);
        // The full group list feeds both the root child count and the folder-list attributes
        // below.
        TaskGroupList allTaskGroupsList = taskMgr.listAllTaskGroups(projectPath, new UserSessionKey[] {sessionKey});

        request.setAttribute("allTaskGroupsList", allTaskGroupsList);
        // The child count is taken for the application root folder, as are the counts, dates
        // and workload below.
        request.setAttribute("childFolderCount", new Integer(TaskHelper.getChildFolderCount(rootFolderPath,
                allTaskGroupsList)));
        // These attributes tell the page which attribute holds the folder list and which of its
        // columns hold the path and the title; filterAction is this action's own URL.
        request.setAttribute("folderListName", "allTaskGroupsList");
        request.setAttribute("folderListPathColumn", "pathString");
        request.setAttribute("folderListTitleColumn", "title");
        request.setAttribute("filterAction", "/sf/taskmgr/do/viewSummary");

        // The rollup comes back from the service as a string and is stored unchanged.
        String statusRollup = taskMgr.getStatusRollup(projectPath, new UserSessionKey[] {sessionKey});
        request.setAttribute("statusRollup", statusRollup);

        // The application folder is resolved to its object key so the page receives its GUID as
        // appFolderId alongside the folder path itself.
        ObjectKey appFolderKey = getCoreService().getObjectKey(TaskMgrApplication.getApplicationFolder(projectPath),
                new UserSessionKey[] {sessionKey});
        request.setAttribute("appFolderId", appFolderKey.getGuid());
        request.setAttribute("appFolderPath", TaskMgrApplication.getApplicationFolder(projectPath));

        // Each prepare call only adds request attributes and uses none of the others' results; the
        // task summary list and workload are read for the project, the count summary and dates for
        // the root folder.
        preparePermissionChecks(request);
        prepareTaskCountList(request);
        prepareTaskCountSummary(request, rootFolderPath);
        prepareTaskDateRange(request, rootFolderPath);
        prepareWorkload(request, rootFolderPath);

        // Filtering is switched off after the other lists are prepared and just before the
        // my-tasks list, whose own assignee filter is built in prepareMyTasks.
        FilterManager.disableFiltering(request);
        prepareMyTasks(request, getProjectPath());
        return findForward(actionMapping, "viewSummary");
    }

    /**
     * Stores the two permission results as the strings "true" or "false": one for creating a root
     * task group, one for administering task-app folders.
     */
    private void preparePermissionChecks(HttpServletRequest httpServletRequest) {
        boolean createTaskGroupPermission = AccessControl.hasPermission(httpServletRequest,
                TaskAppFolderType.CATEGORY_CREATE.CREATE_ROOT_TASK_GROUP);
        boolean editTaskGroupPermission = AccessControl.hasPermission(httpServletRequest,
                TaskAppFolderType.CATEGORY_ADMIN.ADMIN);
        httpServletRequest.setAttribute("createTaskGroupPermission", String.valueOf(createTaskGroupPermission));
        httpServletRequest.setAttribute("editTaskGroupPermission", String.valueOf(editTaskGroupPermission));
    }

    private void prepareTaskCountList(HttpServletRequest httpServletRequest) throws RBACPermissionDeniedException {
        TaskService taskMgr = ServiceUtil.getTaskService();
        TaskDisplaySummaryList taskDisplaySummaryList = taskMgr.getTaskSummaryList(getProjectPath(),
                new UserSessionKey[] {getSessionKey()});
        // The service result is cast to DataList so the shared helper can store it under
        // TASK_SUMMARY_LIST for the "taskmgr" application.
        DataListUtil.prepareDataList(httpServletRequest, "taskmgr", TASK_SUMMARY_LIST,
                (DataList) taskDisplaySummaryList);
    }

    private void prepareTaskCountSummary(HttpServletRequest httpServletRequest, FolderPath rootFolderPath)
            throws RBACPermissionDeniedException {
        TaskService taskMgr = ServiceUtil.getTaskService();
        TaskCountSummaryList taskCountSummaryList;
        taskCountSummaryList = taskMgr.getTaskCountSummaryList(rootFolderPath, new UserSessionKey[]
                {getSessionKey()});
        httpServletRequest.setAttribute("taskCountSummaryList", taskCountSummaryList);
    }

    private void prepareTaskDateRange(HttpServletRequest httpServletRequest, FolderPath rootFolderPath)
            throws RBACPermissionDeniedException {
        TaskService taskMgr = ServiceUtil.getTaskService();

        // Both dates are stored exactly as the service returns them, with no null check.
        Date startDate = taskMgr.getEarliestStartDate(rootFolderPath, new UserSessionKey[] {getSessionKey()});
        httpServletRequest.setAttribute("startDate", startDate);

        Date endDate = taskMgr.getLastEndDate(rootFolderPath, new UserSessionKey[] {getSessionKey()});
        httpServletRequest.setAttribute("endDate", endDate);
    }

    private void prepareWorkload(HttpServletRequest httpServletRequest, FolderPath rootFolderPath)
            throws RBACPermissionDeniedException {
        TaskService taskMgr = ServiceUtil.getTaskService();
        UserDisplaySummariesList userSummariesList;
        // User summaries are listed for the whole project that contains the root folder, not for
        // the folder alone.
        userSummariesList = taskMgr.listUserSummaries(rootFolderPath.getProjectPath(),
                new UserSessionKey[] {getSessionKey()});
        DataListUtil.prepareDataList(httpServletRequest, "taskmgr", USER_SUMMARY_LIST,
                (DataList) userSummariesList);
    }

    private void prepareMyTasks(HttpServletRequest httpServletRequest, ProjectPath projectPath)
            throws RBACPermissionDeniedException {
        TaskService taskMgr = ServiceUtil.getTaskService();
        // Only tasks assigned to the current user.
        FilterCombiner filterCombiner = new FilterAndCombiner();
        // The AND combiner holds a single equality filter on the assignee username, compared with
        // getUserName().
        filterCombiner.add(StringFilter.newEqualsFilter(TaskListFilter.ASSIGNED_TO_USERNAME, getUserName()));
        TaskList taskList = null;
        try {
            taskList = taskMgr.listTasks(projectPath, filterCombiner, true, new UserSessionKey[] {getSessionKey()});
        }
        catch (SearchQuerySyntaxException e) {
            // protectedExecute passes on only RBACPermissionDeniedException, so the checked
            // SearchQuerySyntaxException is rethrown wrapped in SfSystemException.
            throw new SfSystemException(e);
        }
        DataListUtil.prepareDataList(httpServletRequest, "taskmgr", MY_TASKS_LIST, (DataList) taskList);

        // Relies on prepareDataList having stored the visible page under MY_TASKS_LIST plus
        // "Page"; the attribute must be present, as size() is called on it without a check.
        TaskList taskListPage = (TaskList) httpServletRequest.getAttribute(MY_TASKS_LIST + "Page");
        // Pending status changes of each task on the current page, keyed by task id.
        Map taskListPageChanges = new HashMap();
        // Only rows of the current page are looked up, so a page of 20 tasks yields up to 20
        // entries keyed by GUID string, each holding the pending "status" value cast to String.
        for (int i = 0; i < taskListPage.size(); i++) {
            TaskRow task = (TaskRow) taskListPage.get(i);
            String pending = (String) PendingChangesUtil.getPendingChanges(httpServletRequest, task.getId(), "status");
            taskListPageChanges.put(task.getId().getGuid(), pending);
        }
        httpServletRequest.setAttribute("changesMap", taskListPageChanges);
        httpServletRequest.setAttribute("statusArray", TaskStatus.STATUS_ARRAY);
    }

    /**
     * The page shows the project's task summary, whatever folder of the project the URL names, so it answers as
     * its mapping's type.
     */
    @Override
    protected ObjectType getRequestedObjectType() {
        return TaskAppFolderType.getType();
    }
}
