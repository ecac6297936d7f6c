/*
 * Handles a submitted task-list form by branching on the action the user chose: create, paste,
 * export, and, when at least one task is checked, cut, copy, delete, monitor, unmonitor or edit.
 * Checked names come from ListSelectUtil and become ItemPaths inside the folder returned by
 * getFolderPath. Delete, monitor, unmonitor, unmatched submits and unsubmitted requests all reach
 * the end of protectedExecute. There it returns to the submitter's search URL when both that URL
 * and a _searchId are present, and otherwise to view_list. getSelectedObjects and
 * getSelectedObjectType give the base action the same folder-relative task paths, built from the
 * form instead of the request.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.client.common.ClipboardUtil;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.MonitoringUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.TaskGroupType;
import com.jalvinex.sf.server.types.TaskType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action which handles selection from a list of tasks.
 *
 */
public class SelectTasksAction extends AbstractAction {

    @Override
    public ActionForward protectedExecute(
            ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws RBACPermissionDeniedException, InvalidPathException, NoSuchObjectException {
        ActionErrors errors = new ActionErrors();

        TaskService taskMgr = ServiceUtil.getTaskService();
        SelectTasksForm selectForm = (SelectTasksForm) form;
        String submitMode = getSubmittedValue();
        // Selected names are read from the request, not from SelectTasksForm.getSelectedTasks. The
        // array's length is only read after create, paste and export fail to match.
        String[] taskNames = ListSelectUtil.getSelectedItems(request);

        if (isSubmitted()) {
            // Create and paste need no selection, so they are tested before the taskNames length
            // check.
            if (submitMode.equals("Create")) {
                return findForward(mapping, "create");
            } else if (ClipboardUtil.isPasteAction(request)) {
                // The paste uses the same edit and view categories that cut and copy use below,
                // plus the task group's create-task category, and it posts the result under the
                // taskmgr message module.
                ClipboardUtil.doPaste(
                        request,
                        TaskType.CATEGORY_EDIT.EDIT,
                        TaskType.CATEGORY_VIEW.VIEW,
                        TaskGroupType.CATEGORY_CREATE.CREATE_TASK,
                        "paste.task.message.success", "taskmgr", null);
                return findForward(mapping, "view_list");
            } else if (submitMode.equals("export") && errors.isEmpty()) {
                Map params = new HashMap();
                params.put("dataListKey", selectForm.getDataListKey());
                return findForward(mapping, "export", params);
            } else if (taskNames.length > 0) {
                // Cut and copy are detected by ClipboardUtil from the request, not by submitMode,
                // so they are checked before the Delete and Edit string comparisons.
                if (ClipboardUtil.isCutAction(request)) {
                    ClipboardUtil.doCut(
                            TaskType.getType(),
                            new TasksClipboardOperations(),
                            request,
                            TaskType.CATEGORY_EDIT.EDIT,
                            "cut.task.message.success",
                            "taskmgr");
                    return findForward(mapping, "view_list");
                } else if (ClipboardUtil.isCopyAction(request)) {
                    ClipboardUtil.doCopy(
                            TaskType.getType(),
                            new TasksClipboardOperations(),
                            request,
                            TaskType.CATEGORY_VIEW.VIEW,
                            "copy.task.message.success",
                            "taskmgr");
                    return findForward(mapping, "view_list");
                } else if (submitMode.equals("Delete")) {
                    // Each task is permission-checked and then deleted before the next one is
                    // checked. If three tasks are selected and the second is denied, the first is
                    // already deleted when the exception leaves the loop.
                    for (int i = 0; i < taskNames.length; i++) {
                        ItemPath itemPath = new ItemPath(getFolderPath(), taskNames[i]);
                        AccessControl.checkPermission(
                                request,
                                TaskType.CATEGORY_DELETE.DELETE,
                                itemPath);
                        taskMgr.deleteTask(itemPath, new UserSessionKey[]{getSessionKey()});
                    }

                    // The count in the message is the number of selected names, for example 3 for
                    // three checked rows. No forward is returned here, so control continues to the
                    // redirect at the end.
                    SessionMessages.addSessionMessage(
                            request,
                            "taskmgr",
                            "delete.task.message.success",
                            new Integer(taskNames.length));
                } else if (MonitoringUtil.isSubmittedMonitor(request)) {
                    // Monitoring and unmonitoring also fall through to the redirect below instead
                    // of returning.
                    MonitoringUtil.monitorItems(request, taskNames);
                } else if (MonitoringUtil.isSubmittedUnMonitor(request)) {
                    MonitoringUtil.unMonitorItems(request, taskNames);
                } else if (submitMode.equals("Edit")) {
                    // Only the first selected name is edited and any further selections are
                    // ignored. The edit permission is checked on that one path before forwarding.
                    ItemPath taskPath = new ItemPath(getFolderPath(), taskNames[0]);
                    AccessControl.checkPermission(
                            request,
                            TaskType.CATEGORY_EDIT.EDIT,
                            taskPath);

                    return findForward(mapping, taskPath, "edit");
                }
            }
        }

        // For example, a submitter URL of /search with _searchId 42 redirects to
        // /search?_searchId=42. If either value is missing, the request goes to view_list.
        String returnUrl = ListSelectUtil.getSubmitterURL(request);
        String searchId = request.getParameter("_searchId");

        if (returnUrl != null && searchId != null) {
            return findURL(
                    returnUrl + "?" + "_searchId" + "=" + searchId);
        } else {
            return findForward(mapping, "view_list");
        }
    }

    /**
     * @see com.jalvinex.sf.client.struts.AbstractAction#getSelectedObjects(org.apache.struts.action.ActionForm,
     *      javax.servlet.http.HttpServletRequest)
     */
    protected Set getSelectedObjects(ActionForm form, HttpServletRequest request) {
        // reset sets selectedTasks to an empty array, so an unsubmitted form yields an empty set.
        // The HashSet collapses any repeated names into one path.
        Set objects = new HashSet();
        SelectTasksForm selectForm = (SelectTasksForm) form;
        String[] taskNames = selectForm.getSelectedTasks();
        for (int i = 0; i < taskNames.length; i++) {
            ItemPath itemPath = new ItemPath(getFolderPath(), taskNames[i]);
            objects.add(itemPath);
        }
        return objects;
    }

    /**
     * @see com.jalvinex.sf.client.struts.AbstractAction#getSelectedObjectType()
     */
    protected ObjectType getSelectedObjectType() {
        return TaskType.getType();
    } 
}
