/*
 * Approves or rejects, in bulk, repository access requests chosen on the list-systems page, then
 * returns to its SCM access requests tab. Permissions are checked first. Each selected key is then
 * sent to ScmService, and its outcome is recorded as a session message.
 */
package com.jalvinex.sf.client.apps.scm;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.client.apps.sfmain.ObjectSelectionForm;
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

/**
 * Handle the Repository Access Requests.
 */
public class HandleRepositoryAccessRequestsAction extends AbstractAction {
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                          HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
            throws RBACPermissionDeniedException {
        ScmService scm = ServiceUtil.getScmService();
        UserSessionKey sessionKey = getSessionKey();
        // This is read only after a submit; a request without one just shows the tab.
        String submitMode = null;
        ObjectSelectionForm form = (ObjectSelectionForm)actionForm;
        AccessControl.checkSiteWideGeneralPermission(httpServletRequest, IntegrationType.CATEGORY_VIEW.VIEW_SCM);

        if (isSubmitted()) {
            submitMode = getSubmittedValue();
            // Checked once, before any request in the loop is handled.
            AccessControl.checkSiteWideGeneralPermission(httpServletRequest, IntegrationType.CATEGORY_EDIT.EDIT_SCM);
            // The selection is read from the request through ListSelectUtil, not from the form,
            // although the form is still reset afterwards.
            String[] selectedRequests = ListSelectUtil.getSelectedItems(httpServletRequest);
            for (int i = 0; i < selectedRequests.length; i++) {
                RequestKey requestKey = new RequestKey(selectedRequests[i]);

                try {
                    // Constant-first equals keeps a null submit value from failing, and an
                    // unexpected value handles nothing. Approvals and rejections carry the fixed
                    // comments "Approved" and "Rejected".
                    if ("Approve".equals(submitMode)) {
                        scm.approveRepositoryAccessRequest(requestKey, "Approved", sessionKey);
                        SessionMessages.addSessionMessage(httpServletRequest,
                                "list_systems.message.approveRepositoryAccessRequest.success");
                    }
                    else if ("Reject".equals(submitMode)) {
                        scm.rejectRepositoryAccessRequest(requestKey, "Rejected", sessionKey);
                        SessionMessages.addSessionMessage(httpServletRequest,
                                "list_systems.message.rejectRepositoryAccessRequest.success");
                    }
                }
                catch (NoSuchObjectException e) {
                    // A request that no longer exists adds an error message, and the loop goes on
                    // with the next key.
                    SessionMessages.addSessionMessage(httpServletRequest,
                            "list_systems.message.noSuchRepositoryAccessRequest.error");
                }
            }
            form.reset(actionMapping, httpServletRequest);
        }
        HashMap paramMap = new HashMap();
        paramMap.put("selectedTab", "scmAccessRequests");
        return findForward(actionMapping, "listSystems", paramMap);
    }
}
