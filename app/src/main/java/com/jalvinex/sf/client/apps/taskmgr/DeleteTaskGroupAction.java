/*
 * Deletes the task group at the current folder path through the task service. It then sends the
 * user to the task manager summary page of the project's application folder, with a success
 * message taken from the taskmgr bundle.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TaskMgrApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Delete a TaskGroup
 */
public class DeleteTaskGroupAction extends AbstractAction
{
  public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
      HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
      throws InvalidPathException
  {
    ProjectPath projectPath = getProjectPath();
    FolderPath folderPath = getFolderPath();
    TaskService taskMgr = ServiceUtil.getTaskService();
    // Deletion runs before the message and the forward are built, so if deleteTaskGroup throws,
    // neither is reached.
    taskMgr.deleteTaskGroup(folderPath, new UserSessionKey[] { getSessionKey() });

    // return to task manager home page with message
    FolderPath appFolderPath = TaskMgrApplication.getApplicationFolder(projectPath);
    // The message key is looked up in the taskmgr bundle and stored in the session so it is still
    // there after the forward.
    SessionMessages.addSessionMessage(httpServletRequest,
        new BundledActionMessage("DeleteTaskGroupAction.success", "taskmgr"));
    // The forward is resolved against the application folder, not the deleted group's path, so the
    // user lands on a page that still exists.
    return findForward(actionMapping, appFolderPath, "viewSummary");
  }
}
