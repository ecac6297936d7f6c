/*
 * Dispatches a submitted forum-list form by its submit value. "Edit" forwards to the edit page of
 * the first selected forum. "Delete" checks the matching delete permission for each selected forum
 * and deletes it. Monitor and unmonitor submissions go through MonitoringUtil and then back to the
 * submitter URL, as does any other submitted value. An unsubmitted request, and Edit or Delete
 * without an early return, end at the "list" forward.
 */
package com.jalvinex.sf.client.apps.discussion;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.MonitoringUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ForumKey;
import com.jalvinex.sf.server.types.ForumType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Handles edit, delete and monitoring actions on the selected forums.
 */
public class SelectForumsAction extends AbstractAction {


   @Override
   public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
      HttpServletResponse response) throws RBACPermissionDeniedException, NoSuchObjectException, PermissionDeniedException {

    // Stays null until the final assignment; every earlier branch returns its own forward
    // directly.
    ActionForward actionForward = null;
    if (isSubmitted()) {
      String sfsubmit = getSubmittedValue();
      // Read up front because the monitor branches and the default branch all return to this URL.
      String submitterURL = ListSelectUtil.getSubmitterURL(request);
      if (sfsubmit.equals("Edit")) {
        String[] selectedForums = ListSelectUtil.getSelectedItems(request);
        if (selectedForums != null && selectedForums.length >= 1) { // should check against only 1
          // Only the first selected forum is opened; the returnToList parameter is added to the
          // edit forward.
          FolderPath forumPath = getCoreService().getFolderPath(new ForumKey(selectedForums[0]), new UserSessionKey[] {getSessionKey()});
          Map paramMap = new HashMap();
          paramMap.put("returnToList", "true");
          return findForward(actionMapping, forumPath, "edit", paramMap);
        }
        else {
          SessionMessages.addSessionMessage(request, "ListForumsAction.error.noForumsSelected");
        }
      }
      else if (sfsubmit.equals("Delete")) {

        // Permission check and delete each selected forum
        String[] selectedForums = ListSelectUtil.getSelectedItems(request);
        if (selectedForums != null && selectedForums.length >= 1) {
          DiscussionService discussion = ServiceUtil.getDiscussionService();

          // For each forum: resolve its path, load its data, choose the permission by the private
          // flag, then delete. If any call throws, forums deleted earlier in the loop stay deleted
          // and no success message is added.
          for (int i = 0; i < selectedForums.length; i++) {
            ForumKey forumKey = new ForumKey(selectedForums[i]);
            FolderPath forumPath = getCoreService().getFolderPath(forumKey, new UserSessionKey[] {getSessionKey()});
            // Private forums need their own delete permission
            ForumDO forumData = discussion.getForumData(forumPath, new UserSessionKey[] {getSessionKey()});
            if (forumData.getPrivateForum()) {
              AccessControl.checkPermission(request, getProjectPath(), ForumType.CATEGORY_DELETE.DELETE_PRIVATE_FORUM, forumKey);
            } else {
              AccessControl.checkPermission(request, getProjectPath(), ForumType.CATEGORY_DELETE.DELETE, forumKey);
            }

            discussion.deleteForum(forumPath, new UserSessionKey[] {getSessionKey()});
          }
          // The count is the number of selected ids, e.g. three selected gives "3".
          SessionMessages.addSessionMessage(request, "list_forums.message.delete.success",
                                            new Object[] { String.valueOf(selectedForums.length) });
        }
        else {
          SessionMessages.addSessionMessage(request, "ListForumsAction.error.noForumsSelected");
        }

      }
      else if (MonitoringUtil.isSubmittedMonitor(request)) {
        MonitoringUtil.monitorItems(request, ListSelectUtil.getSelectedItems(request));
        return findURL(submitterURL);
      }
      else if (MonitoringUtil.isSubmittedMonitorWithType(request)) {
           // A missing monitorType defaults to 0; a non-numeric value makes Integer.parseInt throw
           // NumberFormatException.
           int monitorType = (request.getParameter("monitorType") == null)? 0 : Integer.parseInt(request.getParameter("monitorType"));
           MonitoringUtil.monitorItems(request, ListSelectUtil.getSelectedItems(request), monitorType);
           return findURL(submitterURL);
      }
      else if (MonitoringUtil.isSubmittedUnMonitor(request)) {
        MonitoringUtil.unMonitorItems(request, ListSelectUtil.getSelectedItems(request));
        return findURL(submitterURL);
      }
      else {
        return findURL(submitterURL);
      }
    }

    // Show the forum list
    actionForward = findForward(actionMapping, "list");
    return actionForward;
  }
}
