package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Controller for the datalist for all the Requestable roles grid
 *
 */
public class MyRequestableRolesController
    implements Controller {

  /**
   * Prepares the request
   *
   * @see org.apache.struts.tiles.Controller#perform
   *      (org.apache.struts.tiles.ComponentContext,
   *      javax.servlet.http.HttpServletRequest,
   *      javax.servlet.http.HttpServletResponse,
   *      javax.servlet.ServletContext)
   */
  public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response,
      ServletContext servletContext)
      throws ServletException, IOException {

    // Works out which requestable roles in the current project the user does not hold directly,
    // and which of those already await approval.
    RBACService rbac = ServiceUtil.getRBACService();
    UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request.getSession());
    ProjectPath projectPath = RequestUtil.getProjectPath(request);

    UserDO user = SessionManager.getUserData(request);
    // get all the roles that are assigned to user directly
    RoleList assignedRoles = rbac.listRolesByUser(user.getUsername(), projectPath,
        true, new UserSessionKey[] {userSessionKey});
    request.setAttribute("directRoles", assignedRoles);
    // get all the roles that can be requested in this project
    RoleList allRequestableRoles = rbac.listRequestableRolesByProject(projectPath,
        new UserSessionKey[] {userSessionKey});

    List requestedRolesPendingApproval =
        rbac.listRequestedRolesByUserAndProject(user.key().getGuid(),
        RequestUtil.getProjectKey(request).getGuid(), new UserSessionKey[] {userSessionKey});

    // Each pending role id maps to itself; only key lookups matter.
    HashMap<String, String> requestedRolesMap = new HashMap();

    // from the above two list get the requestable roles
    RoleList unAssignedRequestableRoles = (RoleList) allRequestableRoles.clone();
    // Removals go to the clone while the original is iterated, so the loop never changes the list
    // it walks.
    for (Iterator iterator = allRequestableRoles.iterator(); iterator.hasNext();) {
      RoleRow requestableRoleRow = (RoleRow) iterator.next();
      // Membership uses RoleRow equality. Roles assigned directly drop out of the requestable list
      // and are never marked pending.
      if (assignedRoles.contains(requestableRoleRow)) {
        unAssignedRequestableRoles.remove(requestableRoleRow);
      } else {
        // if the roles can be requested but hasn't been yet assigned then
        // check whether they have been requested and are pending approval
        String roleId = requestableRoleRow.getId().getGuid();
        // Pending requests are matched by role GUID string.
        if (requestedRolesPendingApproval.contains(roleId)) {
          requestedRolesMap.put(roleId, roleId);
        }
      }

    }

    request.setAttribute("requestableRoles", unAssignedRequestableRoles);
    request.setAttribute("requestedRolesMap", requestedRolesMap);
  }
}
