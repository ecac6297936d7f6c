/*
 * Lets a logged-in user ask to leave the current project. It follows the same steps as
 * JoinProjectAction but files a removal request, and it skips the hosted-mode and configuration
 * check that JoinProjectAction makes first.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LeaveProjectAction extends AbstractAction {
   /**
    * {@inheritDoc}
    */
   public ActionForward protectedExecute(ActionMapping actionMapping,
                                            ActionForm actionForm,
                                            HttpServletRequest httpServletRequest,
                                            HttpServletResponse httpServletResponse) throws InvalidUsernameException, RBACPermissionDeniedException, NoSuchObjectException {
      // Require the user to be logged in before performing operations on a project
      requireUserLoggedIn();
      UserSessionKey sessionKey = getSessionKey();

      if (isSubmitted()) {
         // On submission, the comment from the ProjectMembershipRequestForm and the username from
         // the session's user data go into the removal request.
         ProjectMembershipRequestForm form = (ProjectMembershipRequestForm) actionForm;
         UserDO userDO = SessionManager.getUserData(httpServletRequest.getSession());
         getCoreService().requestProjectMembershipRemove(getProjectKey(),
                                                         userDO.getUsername(),
                                                         form.getComment(),
                                                         new UserSessionKey[] { sessionKey });
         SessionMessages.addSessionMessage(httpServletRequest, "leaveproject.message.success");
         return findForward(actionMapping, "success");

      } else {
         String currentUsername =
            SessionManager.getUserData(httpServletRequest).getUsername();
         // A removal request already pending for this user is shown through the existingRequest
         // forward instead of the form.
         if (getCoreService().isUserPendingProjectRemoveRequest(getProjectKey(),
                                                                currentUsername,
                                                                new UserSessionKey[] {
                                                                   sessionKey })) {
            return findForward(actionMapping, "existingRequest");
         }

         // Otherwise the project is loaded into the projectDO attribute for the create forward.
         ProjectDO projectDO =
            getCoreService().getProjectData(getProjectKey(),
                                            new UserSessionKey[] { sessionKey });
         httpServletRequest.setAttribute("projectDO", projectDO);
         return findForward(actionMapping, "create");
      }
   }
}
