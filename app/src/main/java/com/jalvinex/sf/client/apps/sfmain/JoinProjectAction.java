/*
 * Lets a logged-in user ask to join the current project. A first visit either reports a pending
 * request or shows the project with a request form, and a submission files the membership request
 * with the user's comment. In hosted mode, or when joining is restricted by configuration, every
 * request gets the "404" forward instead.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class JoinProjectAction extends AbstractAction {
   /**
    * {@inheritDoc}
    */
   public ActionForward protectedExecute(ActionMapping actionMapping,
                                            ActionForm actionForm,
                                            HttpServletRequest httpServletRequest,
                                            HttpServletResponse httpServletResponse) throws InvalidUsernameException, RBACPermissionDeniedException, NoSuchObjectException {
      HttpSession session = httpServletRequest.getSession();
      ConfigurationDO config = SfConfiguration.getConfiguration();
      // Not all of the join project screens should be accessible when in a multi-client environment
      if (config.getIsHostedMode() || config.getRestrictJoinProject())
      {
         // This return comes before requireUserLoggedIn, so users who are not logged in also get
         // the 404 forward.
         return findForward(actionMapping, "404");
      }

      // Configured to allow join project screens
      // Require the user to be logged in before performing operations on a project
      requireUserLoggedIn();
      UserSessionKey sessionKey = getSessionKey();
      
      if (isSubmitted()) {

         // The form must be a ProjectMembershipRequestForm. Its comment is sent with the request,
         // while the username comes from the session's user data, not from the form.
         ProjectMembershipRequestForm form = (ProjectMembershipRequestForm) actionForm;
         UserDO userDO = SessionManager.getUserData(session);
         getCoreService().requestProjectMembershipAdd(getProjectKey(),
                                                      userDO.getUsername(),
                                                      form.getComment(),
                                                      new UserSessionKey[] { sessionKey });
         SessionMessages.addSessionMessage(httpServletRequest, "join_project.message.success");
         return findForward(actionMapping, "success");

      } else {
         // On a first visit, an add request already pending for this user leads to the
         // existingRequest forward instead of a second form.
         String currentUsername =
            SessionManager.getUserData(httpServletRequest).getUsername();
         if (getCoreService().isUserPendingProjectAddRequest(getProjectKey(),
                                                             currentUsername,
                                                             new UserSessionKey[] {
                                                                sessionKey })) {
            return findForward(actionMapping, "existingRequest");
         }

         // Otherwise the project data is loaded for the form page under the projectDO attribute.
         ProjectDO projectDO =
            getCoreService().getProjectData(getProjectKey(),
                                            new UserSessionKey[] { sessionKey });
         httpServletRequest.setAttribute("projectDO", projectDO);
         return findForward(actionMapping, "create");
      }
   }
}
