/*
 * Struts popup action that either shows the create-task-group page or, on submit, creates a group
 * in the current folder. On first display it tells the page whether the new group sits at the
 * application's root folder or under another folder. On submit it turns the title into a name,
 * makes that name unique within the folder, and creates the group through the task service. It
 * then records a success message and the new group's id in the session and forwards to success.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.client.struts.AbstractPopupAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.taskmgr.TaskGroupDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.SfNameHandler;
import com.jalvinex.sf.server.types.TaskMgrApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Create a TaskGroup
 */
public class CreateTaskGroupAction extends AbstractPopupAction
{
  public ActionForward executePopup(ActionMapping actionMapping, ActionForm actionForm,
      HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
      throws ObjectAlreadyExistsException, InvalidNameException, NoSuchObjectException
  {
    ProjectPath projectPath = getProjectPath();
    FolderPath folderPath = getFolderPath();
    FolderKey folderId = getFolderKey();

    if (isSubmitted())
    {
      TaskService taskMgr = ServiceUtil.getTaskService();
      CreateTaskGroupForm form = (CreateTaskGroupForm) actionForm;
      // When the title cannot be converted and null comes back, the uniqueness step is skipped and
      // null is passed on as the name to createTaskGroup.
      String taskGroupName = SfNameHandler.convertToValidSfName(form.getTitle());
      if (taskGroupName != null)
      {
        // Uniqueness is checked against the folder identified by its key, while creation below
        // uses the folder path, so both must refer to the same folder.
        taskGroupName = getCoreService().makeUniqueFolderName(folderId, taskGroupName,
            new UserSessionKey[] { getSessionKey() });
      }
      // The unconverted title is passed separately from the derived name, and the fourth argument
      // is null.
      TaskGroupDO taskGroupDO = taskMgr.createTaskGroup(folderPath, taskGroupName, form.getTitle(),
          null, new UserSessionKey[] { getSessionKey() });
      SessionMessages.addSessionMessage(httpServletRequest, "create.taskgroup.message.success");
      // The new group's id is stored as the session result so the page reached after the success
      // forward can use it.
      SessionMessages.addSessionResult(httpServletRequest, taskGroupDO.getId());

      return findForward(actionMapping, "success");
    }
    else
    {
      FolderPath appFolderPath = TaskMgrApplication.getApplicationFolder(projectPath);

      // Comparing with the application folder selects createRootTaskGroup for a top-level group
      // and createTaskGroup otherwise; the page reads the choice from the createAction attribute.
      String createAction = appFolderPath.equals(folderPath)
          ? "createRootTaskGroup"
          : "createTaskGroup";
      httpServletRequest.setAttribute("createAction", createAction);

      return findForward(actionMapping, "createTaskGroup");
    }
  }
}
