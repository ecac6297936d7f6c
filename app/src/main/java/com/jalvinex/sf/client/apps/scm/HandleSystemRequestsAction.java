/*
 * Approves or rejects a batch of selected SCM system requests, based on which button was
 * submitted, then reports how many succeeded and how many failed through session messages and
 * forwards back to the systems list. The site-wide SCM view permission is checked on every call. A
 * submission must also pass the edit check before any request is touched. Each selected id is sent
 * to the SCM service on its own, so a request that no longer exists only raises the failure count
 * and the loop goes on with the rest.
 */
package com.jalvinex.sf.client.apps.scm;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.IntegrationType;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class HandleSystemRequestsAction extends AbstractAction {

    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                          HttpServletRequest httpServletRequest,
                                          HttpServletResponse httpServletResponse)
    throws RBACPermissionDeniedException
    {
        ScmService scm = ServiceUtil.getScmService();
        UserSessionKey sessionKey = getSessionKey();
        String actionName = null;
        // Both counters stay zero when the form was not submitted, so a plain view adds no session
        // messages and simply forwards to the list.
        int successCount = 0, failCount = 0;

        // viewing the requests requires the site-wide SCM view permission
        AccessControl.checkSiteWideGeneralPermission(httpServletRequest, IntegrationType.CATEGORY_VIEW.VIEW_SCM);

        if (isSubmitted()) {
            actionName = getSubmittedValue();
            // The edit check runs before the loop, so a denied user gets
            // RBACPermissionDeniedException and no request is approved or rejected.
            AccessControl.checkSiteWideGeneralPermission(httpServletRequest,
                                                         IntegrationType.CATEGORY_EDIT.EDIT_SCM);
            String[] selectedRequests = ListSelectUtil.getSelectedItems(httpServletRequest);
            for (int i=0; i < selectedRequests.length; ++i) {
                RequestKey requestKey = new RequestKey(selectedRequests[i]);
                // NoSuchObjectException is caught per item; with three requests selected and one
                // already gone, successCount ends at 2 and failCount at 1, and both messages are
                // added.
                try {
                    if ("Approve".equals(actionName)) {
                        // The caller's session key is passed as a one-element array, and a fixed
                        // "Approved" or "Rejected" note goes with each decision.
                        scm.approveSystemRequest(requestKey, "Approved", new UserSessionKey[]{sessionKey});
                    } else if ("Reject".equals(actionName)) {
                        scm.rejectSystemRequest(requestKey, "Rejected", new UserSessionKey[]{sessionKey});
                    }
                    successCount++;
                } catch (NoSuchObjectException e) {
                    failCount++;
                }
            }
        }
        // The success message is chosen by the submitted action name, and the count is passed as a
        // string argument for the message text.
        if (successCount > 0 && "Approve".equals(actionName))
            SessionMessages.addSessionMessage(httpServletRequest,
                                              "list_systems.message.approveSystemRequest.success",
                                              new Object[] {String.valueOf(successCount)});
        else if (successCount > 0 && "Reject".equals(actionName))
            SessionMessages.addSessionMessage(httpServletRequest,
                                              "list_systems.message.rejectSystemRequest.success",
                                              new Object[] {String.valueOf(successCount)});

        // The error message does not depend on the action, so it can appear alongside a success
        // message.
        if (failCount > 0)
            SessionMessages.addSessionMessage(httpServletRequest,
                                              "list_systems.message.noSuchSystemRequest.error",
                                              new Object[] {String.valueOf(failCount)});

        HashMap<String, String> paramMap = new HashMap<String, String>();
        // The selectedTab parameter makes the systems list reopen on its scmAccessRequests tab.
        paramMap.put("selectedTab", "scmAccessRequests");

        return findForward(actionMapping, "listSystems", paramMap);
    }
}
