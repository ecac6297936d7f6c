/*
 * Supplies the task-manager details that a generic folder-reordering action needs: form and bundle
 * names, message keys, the task groups to reorder, the permission check, the parent folder's title
 * and status icon, and the call that saves the new order. Listing, parent lookup and saving each
 * go through the task service, and each passes the current session key in a one-element array.
 * When the current folder path is the task application's root folder, the permission and parent
 * details come from the application itself. Otherwise they come from the task group at that path.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.client.apps.sfmain.AbstractReorderFoldersAction;
import com.jalvinex.sf.client.apps.sfmain.ReorderObjectsAction;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.CustomDataList;
import com.jalvinex.sf.server.services.taskmgr.TaskGroupDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.TaskAppFolderType;
import com.jalvinex.sf.server.types.TaskGroupKey;
import com.jalvinex.sf.server.types.TaskGroupType;
import com.jalvinex.sf.server.types.TaskMgrApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;

public class ReorderTaskGroupsAction extends AbstractReorderFoldersAction {

    public String getReorderFormAction() {
            return "reorderTaskGroups";
    }

    public String getReorderModule() {
        return "taskmgr";
    }

    public String getApplicationBundle() {
        return "taskmgr";
    }

    public String getTitleKey() {
        return "reorder_task_groups.title";
    }

    public String getSelectTitleKey() {
        return "reorder_task_groups.folders";
    }

    public String getInsufficientObjectsErrorKey() {
        return "reorder_task_groups.error.insufficient_groups";
    }

    /**
     * Returns the task groups directly under the current folder path, which are the items the user
     * puts in order.
     */
    public CustomDataList getObjectList() throws RBACPermissionDeniedException {
        TaskService taskMgr = ServiceUtil.getTaskService();
        return taskMgr.listTaskGroups(getFolderPath(),
            new UserSessionKey[]{getSessionKey()});
    }

    /**
     * The branch is chosen by comparing the current folder path string with the application folder
     * name. Reordering at the application root checks the admin permission of the task application
     * folder type, while reordering inside a group checks the task group edit permission.
     */
    public void checkPermissions(HttpServletRequest request) throws RBACPermissionDeniedException {
        if (TaskMgrApplication.getApplicationFolderName().equals(getFolderPath().
            getFolderPathString())) {
            AccessControl.checkPermission(request, TaskAppFolderType.CATEGORY_ADMIN.ADMIN);
        } else {
            AccessControl.checkPermission(request, TaskGroupType.CATEGORY_EDIT.EDIT);
        }
    }

    public ReorderObjectsAction.ParentInformation getParentInformation(HttpServletRequest request) {
        String parentTitle;
        String statusRollup;
        TaskService taskMgr = ServiceUtil.getTaskService();

        // The application root has no task group record, so its title is a localized root-folder
        // message and its status rollup is computed for the whole project path.
        if (TaskMgrApplication.getApplicationFolderName().equals(getFolderPath().
            getFolderPathString())) {
            parentTitle = MessageUtil
                    .renderString(request, TaskMgrApplication.getName(),
                    "list_root_folder.rootTaskFolder");
            statusRollup = taskMgr.getStatusRollup(getProjectPath(),
                    new UserSessionKey[]{getSessionKey()});
        } else {
            // Inside a group, both the title and the status rollup are read from that one group's
            // data object.
            TaskGroupDO taskGroupData = taskMgr.getTaskGroupData(getFolderPath(), 
                    new UserSessionKey[]{getSessionKey()});
            statusRollup = taskGroupData.getStatusRollup();
            parentTitle = taskGroupData.getTitle();
        }
        // The icon path embeds the rollup value, so a rollup of "x" gives
        // /sf-images/pngs/task_group_closed_x.png.
        return new ReorderObjectsAction.ParentInformation("reorder_task_groups.parent_folder", 
                parentTitle, "/sf-images/pngs/task_group_closed_" + statusRollup + ".png", 
                21, 16);
    }

    /**
     * The array is created with the runtime type TaskGroupKey[], so the cast in
     * reorderObjectsBackEndCall succeeds for arrays made here; a plain FolderKey[] would make that
     * cast throw ClassCastException.
     */
    protected FolderKey[] createFolderKeyInstance(int size) {
        return new TaskGroupKey[size];
    }

    /**
     * Saves the new display order of the given subfolder keys under folderPath through the task
     * service.
     */
    protected void reorderObjectsBackEndCall(FolderPath folderPath, FolderKey[] subfolderKeys) {
        TaskService taskMgr = ServiceUtil.getTaskService();
        taskMgr.setTaskGroupDisplayOrder(folderPath, (TaskGroupKey[]) subfolderKeys,
                new UserSessionKey[]{getSessionKey()});
    }
}
