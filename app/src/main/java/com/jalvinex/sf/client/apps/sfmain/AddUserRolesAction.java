/*
 * Adds users who were already chosen in an earlier step to the current project and gives them
 * project roles, in two passes through the same action. On a first visit it reads the chosen
 * usernames from a request attribute, looks up each user's full name, and lists the project's
 * roles sorted by title for the form. On submit it makes each username a project member, assigns
 * every chosen role to every user at the project path, records a status message and forwards
 * according to the button pressed. An abort while adding members ends the request before any role
 * is assigned.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.common.listing.DataListSortOrder;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.core.DataListComparator;
import com.jalvinex.sf.server.services.core.DataListSorter;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddUserRolesAction extends AbstractAction {

   public ActionForward protectedExecute(ActionMapping actionMapping,
                                         ActionForm actionForm,
                                         HttpServletRequest request,
                                         HttpServletResponse response)
         throws InvalidUsernameException, RoleNotFoundException, ObjectAlreadyExistsException, NoSuchObjectException, RBACPermissionDeniedException {
      RBACService rbac = ServiceUtil.getRBACService();

      if (isSubmitted()) {
         AddUserRolesForm form = (AddUserRolesForm) actionForm;
         UserSessionKey sessionKey = getSessionKey();
         ProjectPath projectPath = getProjectPath();
         String[] usernames = form.getUsernames();
         String allUsernames = "";
         try {
            // Builds the status text by appending each username followed by a comma and space; for
            // {"ann", "bob"} the loop yields "ann, bob, " and the cut at the last comma leaves
            // "ann, bob".
            for (int usernameCount = 0; usernameCount < usernames.length; usernameCount++) {
               getCoreService().addProjectMember(getProjectKey(),
                                                 usernames[usernameCount],
                                                 new UserSessionKey[] {sessionKey});
               allUsernames = allUsernames + usernames[usernameCount] + ", ";
            }

            // To chop off the last two chars comma and space.
           allUsernames = allUsernames.substring(0,allUsernames.lastIndexOf(','));
         }
           catch (AbortEventException e) {
            // An abort event from the core service becomes a common session error message and
            // sends the user to start over, so none of the roles below are assigned in this
            // request.
            String errorString = UiUtil.getErrorStringFromEventException(e);
            SessionMessages.addSessionMessage(request,
                                              "common",
                                              "error.abort-event",
                                              errorString);
            return findForward(actionMapping, "start-over");
         }
         // Each selected role key is resolved once to its RoleDO, and then every username is added
         // to that role at the current project path, so 2 roles and 3 users make 6 addUser calls.
         for (int i = 0; i < form.getRoles().length; i++) {
            String role = form.getRoles()[i];

            RoleDO roleData = rbac.getRole(new RoleKey(role),
                                             new UserSessionKey[] {sessionKey});
           for (int j = 0; j < usernames.length; j++) {
              rbac.addUser(usernames[j],
                          roleData.getId(),
                           projectPath,
                           new UserSessionKey[] {sessionKey});
           }
         }
         // The message gets the joined usernames built above, not full names, unlike the listing
         // step in AddUserAction.
         SessionMessages.addSessionMessage(request, "sfmain", "add.user.userAdded", allUsernames);

         // Forward according to the submitted button, and leave.
         String action = getSubmittedValue();
         clearSubmitted();
         // "finishandanother" starts the flow over for a new batch, "finish" leaves it, and any
         // other value, including null, returns to the form.
         if ("finishandanother".equals(action)) {
            return findForward(actionMapping, "start-over");
         } else if ("finish".equals(action)) {
            return findForward(actionMapping, "finish");
         } else {
            return findForward(actionMapping, "form");
         }
      } else {
         // A first visit expects the previous step to have left the chosen usernames as a String[]
         // request attribute; the full-name array runs parallel to it, so index i holds the name
         // for usernames[i].
         String[] usernames = (String [])request.getAttribute("selectedUsernames");
         String[] userFullNames = new String[usernames.length];
         for(int i = 0; i < usernames.length; i++) {
           UserDO user = getUserService().getUserData(usernames[i],
                                                       new UserSessionKey[] {getSessionKey()});
           userFullNames[i] = user.getFullName();
         }
         request.setAttribute("fullNames", userFullNames);

         // The roles come back in service order, so they are sorted ascending by their title
         // column before the form's select box shows them.
         RoleList roleList = rbac.listRolesByProject(getProjectPath(),
                                                      false,
                                                      new UserSessionKey[] {getSessionKey()});
         DataListSorter dataListSorter = new DataListSorter();
         DataListComparator comparator = new ColumnComparator("title", DataListSortOrder.ASCENDING);
         dataListSorter.addComparator(comparator);
         dataListSorter.sort(roleList);
         request.setAttribute("roleList", roleList);
         return findForward(actionMapping, "form");
      }
   }
}
