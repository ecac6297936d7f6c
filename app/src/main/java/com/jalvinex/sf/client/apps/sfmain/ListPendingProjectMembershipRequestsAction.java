package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.ProjectMembershipRequestList;
import com.jalvinex.sf.server.services.core.RoleRequestList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This action handles the display of pending project requests waiting for
 * approval...
 * 
 * 
 */
public class ListPendingProjectMembershipRequestsAction extends AbstractAction {

  /**
   * use this key to store list of "pending add" requests into request.
   */
  private static final String ADD_REQUEST_LIST = "addRequestList";

  /**
   * use this key to store list of "pending remove" requests into request.
   */
  private static final String REMOVE_REQUEST_LIST = "removeRequestList";

  /**
   * 
   * use this key to store list of pending role requests waiting for approval by
   * the user.
   */
  public static final String ROLE_REQUEST_APPROVALS_LIST = "roleRequestApprovalList";

  /**
   * Use this key to set the number of role requests awaiting the user's
   * approval.
   */
  public static final String ROLE_REQUEST_APPROVALS_LIST_COUNT = "roleRequestApprovalListCount";

  /**
   * {@inheritDoc}
   */

  public ActionForward protectedExecute(ActionMapping actionMapping,
      ActionForm actionForm,
      HttpServletRequest request,
      HttpServletResponse response)
      throws RBACPermissionDeniedException,
      NoSuchObjectException {
    RBACService rbacservice = ServiceUtil.getRBACService();
    // Membership permission is checked before any request list is fetched.
    AccessControl.checkPermission(request,
        ProjectType.CATEGORY_ADMIN.MANAGE_MEMBERSHIP);

    ProjectPath projectPath = getProjectPath();

    // A query syntax error from either membership listing is turned into a system error.
    try {
      // get pending project membership requests list.
      ProjectMembershipRequestList pendingAddRequestsList = getCoreService()
          .listPendingProjectMembershipAddRequests(getProjectKey(),
              null,
              -1,
              new UserSessionKey[] {getSessionKey() });

      DataListUtil
          .prepareDataListForMultipleListsDisplay(request,
              "sfmain",
              ADD_REQUEST_LIST,
              pendingAddRequestsList);

      // get pending role requests waiting for approval by the user.
      RoleRequestList roleRequestList = null;

      // Defaults to 0 so the page has a count even when role requests are denied or fail to load.
      request.setAttribute(ROLE_REQUEST_APPROVALS_LIST_COUNT, 0);

      try {
        // An invalid username or a missing role leaves roleRequestList null and adds a message
        // under "rbac"; the listing step below still runs with that null list.
        try {
          // the role requests are skipped when their listing is denied.
          roleRequestList = rbacservice.listRoleRequestsAwaitingApprovalByUser(
              getProjectKey().getGuid(),
              new UserSessionKey[] {getSessionKey() });
        } catch (InvalidUsernameException ine) {
          String error = "Role.request.invalid.username";

          SessionMessages.addSessionMessage(request, "rbac", error);
        } catch (RoleNotFoundException rnfe) {
          String error = "Role.request.role.notfound";

          SessionMessages.addSessionMessage(request, "rbac", error);
        }

        // set the role requests waiting for the user in the listing.
        DataListUtil
            .prepareDataListForMultipleListsDisplay(request,
                "sfmain",
                ROLE_REQUEST_APPROVALS_LIST,
                roleRequestList);

        // The count is replaced only when the role request list was loaded; otherwise it stays 0.
        if (roleRequestList != null) {
          request.setAttribute(ROLE_REQUEST_APPROVALS_LIST_COUNT,
              roleRequestList.size());
        }

        // projectPath is set only when no permission denial occurred in this block.
        request.setAttribute("projectPath", projectPath);
      } catch (RBACPermissionDeniedException rbacpde) {
        // role requests are left out of the listing when access is denied.
      }

      // Get the pending project membership remove requests.
      ProjectMembershipRequestList pendingRemoveRequestsList = getCoreService()
          .listPendingProjectMembershipRemoveRequests(getProjectKey(),
              null,
              -1,
              new UserSessionKey[] {getSessionKey() });

      DataListUtil
          .prepareDataListForMultipleListsDisplay(request,
              "sfmain",
              REMOVE_REQUEST_LIST,
              pendingRemoveRequestsList);

      // Total over add, remove and role requests, with null lists counting as zero. Example: 2
      // add, 1 remove and no role list give 3.
      int numPendingRequests = 0;

      if (pendingAddRequestsList != null) {
        numPendingRequests += pendingAddRequestsList.size();
      }

      if (pendingRemoveRequestsList != null) {
        numPendingRequests += pendingRemoveRequestsList.size();
      }

      if (roleRequestList != null) {
        numPendingRequests += roleRequestList.size();
      }

      request.setAttribute("numPendingRequests",
          new Integer(numPendingRequests));
    } catch (SearchQuerySyntaxException e) {
      throw new SfSystemException(e);
    }

    return findForward(actionMapping, "list");
  }

}
