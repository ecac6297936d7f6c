package com.jalvinex.sf.client.apps.taskmgr;

import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.taskmgr.TaskCountSummaryList;
import com.jalvinex.sf.server.services.taskmgr.TaskGroupDO;
import com.jalvinex.sf.server.services.taskmgr.TaskGroupList;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TaskGroupType;
import com.jalvinex.sf.server.types.TaskMgrApplication;
import com.jalvinex.sf.server.types.TaskType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * @see org.apache.struts.action.Action
 */
public class ListTasksAction
        extends AbstractAction {
    /** Literal -- used by controller to identify items in request object */
    public static final String TASK_LIST = "taskList";
    /** Literal -- used by controller to identify form options (e.g., export) */
    public static final String FORM_OPTION_EXPORT = "export";
    /** Literal -- used by controller to identify TaskGroup creation action */
    public static final String FORM_TASKGROUP_CREATE = "Create";
    /** Literal -- used by controller to identify TaskGroup editing action */
    public static final String FORM_TASKGROUP_EDIT = "Edit";
    /** Literal -- used by controller to identify Filter submit action */
    public static final String FORM_FILTERBOX_FILTER = "Filter";
    /** Literal -- used by controller to identify Filter reset action */
    public static final String FORM_FILTERBOX_RESET = "Reset";

    // --------------------------------------------------------- Public Methods

    /**
     * Process the specified HTTP request, and create the corresponding HTTP response (or forward to another web component
     * that will create it) with provision for handling exceptions thrown by the business logic. Return an
     * <code>ActionForward</code> instance describing where and how control should be forwarded, or <code>null</code>
     * if the response has already been completed.
     *
     * @param actionMapping The Struts ActionMapping
     * @param actionForm The Struts ActionForm
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are creating
     */
    @Override
    public ActionForward protectedExecute(
            ActionMapping actionMapping,
            ActionForm actionForm,
            HttpServletRequest request,
            HttpServletResponse response)
            throws RBACPermissionDeniedException {
        // Each permission flag below is published as the string "true" or "false", not as a
        // Boolean, so the view compares text.
        TaskService taskMgr = ServiceUtil.getTaskService();


        // Check if the user has right to Edit the tasks.
        boolean editPermission = AccessControl.hasGeneralPermission(request,
                                     TaskType.CATEGORY_EDIT.EDIT);

        // Check whether the user has permission to delete a task.
        boolean deleteTaskPermission = AccessControl.hasGeneralPermission(request,
                                           TaskType.CATEGORY_DELETE.DELETE);

        // Check if user has permission to create tasks and taskgroups.
        boolean createPermission = AccessControl.hasPermission(request,
                                       TaskGroupType.CATEGORY_CREATE.CREATE_TASK);
        // Task edit and delete use hasGeneralPermission, while task and task-group creation and
        // task-group edit and delete use hasPermission.
        boolean createTaskGroupPermission = AccessControl.hasPermission(request,
                                                TaskGroupType.CATEGORY_CREATE.CREATE_TASK_GROUP);

        // Check if user has permission to edit, delete the taskgroups.
        boolean editTaskGroupPermission = AccessControl.hasPermission(request,
                                              TaskGroupType.CATEGORY_EDIT.EDIT);
        boolean deleteTaskGroupPermission = AccessControl.hasPermission(request,
                                                TaskGroupType.CATEGORY_DELETE.DELETE);

        // Set the permissions as request attributes.
        request.setAttribute("editPermission", String.valueOf(editPermission));
        request.setAttribute("createPermission", String.valueOf(createPermission));
        request.setAttribute("deleteTaskPermission", String.valueOf(deleteTaskPermission));
        request.setAttribute("createTaskGroupPermission", String.valueOf(createTaskGroupPermission));
        request.setAttribute("editTaskGroupPermission", String.valueOf(editTaskGroupPermission));
        request.setAttribute("deleteTaskGroupPermission", String.valueOf(deleteTaskGroupPermission));

        // Runs before the session key and paths are read below, and its return value is not kept.
        getProjectData();
        UserSessionKey sessionKey = getSessionKey();
        ProjectPath projectPath = getProjectPath();
        // The project-wide calls (group list, status rollup, application folder) use projectPath;
        // group data, counts and dates use folderPath.
        FolderPath folderPath = getFolderPath();

        // This list is fetched once and reused for the child folder count at the end, so it must
        // come before that step.
        TaskGroupList taskGroupsList = taskMgr.listAllTaskGroups(projectPath,
                                           new UserSessionKey[] { sessionKey });

        request.setAttribute("allTaskGroupsList", taskGroupsList);

        // Get Taskgroup information.
        TaskGroupDO taskGroupDO = taskMgr.getTaskGroupData(folderPath,
                                      new UserSessionKey[] { sessionKey });

        request.setAttribute("taskGroupData", taskGroupDO);

        // Get the task count summary for the folder.
        TaskCountSummaryList taskCountSummaryList = taskMgr.getTaskCountSummaryList(folderPath,
                                                        new UserSessionKey[] { sessionKey });

        request.setAttribute("taskCountSummaryList", taskCountSummaryList);

        // Returns the Task status for the selected project.
        String statusRollup = taskMgr.getStatusRollup(projectPath,
                                  new UserSessionKey[] { sessionKey });

        request.setAttribute("statusRollup", statusRollup);

        // Get the FolderKey.
        ObjectKey appFolderKey = getCoreService().getObjectKey(TaskMgrApplication.getApplicationFolder(projectPath),
                                     new UserSessionKey[] { sessionKey });

        // The application folder is exposed both by id here and by path just below; the path is
        // computed again from the same projectPath.
        request.setAttribute("appFolderId", appFolderKey.getGuid());

        // Set the path of the application folder as request attribute.
        request.setAttribute("appFolderPath", TaskMgrApplication.getApplicationFolder(projectPath));

        // Get the earliest start date for the folder.
        Date startDate = taskMgr.getEarliestStartDate(folderPath,
                             new UserSessionKey[] { sessionKey });

        request.setAttribute("startDate", startDate);

        // Get the latest end date for the folder.
        Date endDate = taskMgr.getLastEndDate(folderPath,
                           new UserSessionKey[] { sessionKey });

        request.setAttribute("endDate", endDate);

        // The count comes from the project-wide group list already fetched, with no further
        // service call. It is stored as an Integer, unlike the string permission flags.
        request.setAttribute("childFolderCount",
            new Integer(TaskHelper.getChildFolderCount(getFolderPath(), taskGroupsList)));

        // Forward control to the specified success URI
        return (actionMapping.findForward("viewList"));
    }
}
