/*
 * Builds the admin user-list page: after a site-wide list-view permission check, it stores request
 * attributes for the view and forwards to "list". Only viewers who also hold the site-wide
 * activate permission get the pending user request count, and the flag the page can use to offer
 * activation.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Controller for the page that lists SourceForge users with a link to activate pending users
 */
public class ListUsersAdminAction extends AbstractAction {

    //
    // Constants
    //
    public static final String USER_LIST = "userDataList";
    public static final String USER_REQUEST_LIST = "userRequestList";

    /**
     * @see com.jalvinex.sf.client.struts.AbstractAction#protectedExecute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response)
            throws RBACPermissionDeniedException {
        // Site-wide list-view permission is checked before anything else, so nothing is placed on
        // the request for a viewer who fails it.
        checkGeneralSiteWidePermission(UserType.CATEGORY_VIEW.LIST);
        getSessionKey();
        ConfigurationDO configDO = SfConfiguration.getConfiguration();

        // The else branch still sets the flag to FALSE, so the view always finds a Boolean under
        // this name.
        if (hasGeneralSiteWidePermission(UserType.CATEGORY_EDIT.ACTIVATE)) {
            request.setAttribute("hasUserActivatePermission", Boolean.TRUE);
            // The pending count is queried with the caller's session key and converted to a
            // String, so the page gets text such as "3".
            String pendingRequestsCountString = String.valueOf(getUserService().getPendingUserRequestsCount(
                    new UserSessionKey[] {SessionManager.getUserSessionKey(request)}));
            request.setAttribute("pendingUsersCountString", pendingRequestsCountString);
        } else {
            request.setAttribute("hasUserActivatePermission", Boolean.FALSE);
        }

        request.setAttribute("config", SfConfiguration.getConfiguration());
        // The organization-field setting comes from the configuration object read at the top of
        // the method.
        request.setAttribute("includeOrganization", configDO.getIncludeOrganizationField());
        return mapping.findForward("list");
    }

}
