/*
 * Adapts the shared paste action to tasks by supplying the task permissions and an assignee lookup
 * through the task service. The paste itself is delegated to ClipboardUtil with task edit, view
 * and create operations.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.client.apps.sfmain.PasteInterProjectAction;
import com.jalvinex.sf.client.common.ClipboardUtil;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.taskmgr.TaskDO;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.TaskGroupType;
import com.jalvinex.sf.server.types.TaskKey;
import com.jalvinex.sf.server.types.TaskType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;

public class PasteTasksAction extends PasteInterProjectAction {

    @Override
    protected Operation getCreateItemPermission() {
        // Pasting creates tasks inside a task group, so the group's create-task operation is
        // required.
        return TaskGroupType.CATEGORY_CREATE.CREATE_TASK;
    }

    @Override
    protected Operation getAssignedToPermission() {
        return TaskType.CATEGORY_EDIT.EDIT;
    }

    /**
     * Returns the user the task is assigned to
     *
     * @param key Object Key for the Task
     * @return String value of the name of the assignee
     */
    @Override
    protected String getItemAssignedTo(ObjectKey key) {
        TaskService taskMgr = ServiceUtil.getTaskService();
        // The cast requires that the key is a TaskKey; any other ObjectKey throws
        // ClassCastException.
        TaskDO taskData =  taskMgr.getTaskData((TaskKey) key, new UserSessionKey[]{getSessionKey()});
        return taskData.getAssignedTo();

    }

    @Override
    protected void doPaste(HttpServletRequest request) {
        // Passes edit, view and the create permission in that order, along with the success
        // message key and the application name; the final argument is null.
        ClipboardUtil.doPaste(request, TaskType.CATEGORY_EDIT.EDIT, TaskType.CATEGORY_VIEW.VIEW, getCreateItemPermission(), "paste.task.message.success", "taskmgr", null);
    }
}
