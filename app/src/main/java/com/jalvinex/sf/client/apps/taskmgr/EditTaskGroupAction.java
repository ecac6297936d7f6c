/*
 * Struts action for editing a task group's title and description. It loads the group data for the
 * current folder path and then takes one of two paths. On submit, it copies the form values into
 * that data and saves it through the task service. Otherwise it fills the form from the stored
 * data and shows the edit page. A request without a folder path fails with InvalidUrlException
 * carrying the request URL.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.InvalidUrlException;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.taskmgr.TaskGroupDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class EditTaskGroupAction extends AbstractAction
{
  public static final String FORM_SAVE = "Save";

  public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
      HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
      throws NoSuchObjectException, VersionMismatchException, InvalidUrlException
  {
    UserSessionKey userSessionKey = getSessionKey();
    TaskService taskMgr = ServiceUtil.getTaskService();
    FolderPath taskGroupPath = getFolderPath();
    if (taskGroupPath != null)
    {
      // The group is loaded on both branches; on submit it supplies every field except title and
      // description, so those fields are saved back with their stored values.
      TaskGroupDO taskGroupData = taskMgr.getTaskGroupData(taskGroupPath,
          new UserSessionKey[] { userSessionKey });
      if (isSubmitted())
      {
        EditTaskGroupForm form = (EditTaskGroupForm) actionForm;
        taskGroupData.setTitle(form.getTitle());
        taskGroupData.setDescription(form.getDescription());
        taskMgr.setTaskGroupData(taskGroupData, new UserSessionKey[] { userSessionKey });
        // The success message goes into the session so it still shows after the success forward.
        SessionMessages.addSessionMessage(httpServletRequest, "edit.taskgroup.message.success");
        return findForward(actionMapping, "success");
      }
      else
      {
        EditTaskGroupForm editform = (EditTaskGroupForm) actionForm;
        // Filling the form after Struts has reset it makes the page show the stored values, and
        // the data object itself is also exposed as taskGroupData.
        editform.setDescription(taskGroupData.getDescription());
        editform.setTitle(taskGroupData.getTitle());
        httpServletRequest.setAttribute("taskGroupData", taskGroupData);
        return findForward(actionMapping, "editTaskGroup");
      }
    }
    else
    {
      // The full request URL is passed into the exception so the failure names the address that
      // had no folder path.
      throw new InvalidUrlException(RequestUtil.getRequestUrl(httpServletRequest));
    }
  }
}
