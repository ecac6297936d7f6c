/*
 * Approves or rejects, in bulk, the repository requests selected on the list-systems page, then
 * shows its integration requests tab. A site-wide SCM permission is checked before the tab is
 * shown, and another one before a submit is handled. Each selected key goes to ScmService on its
 * own, and every outcome becomes a session message, so one failure does not stop the others.
 */
package com.jalvinex.sf.client.apps.scm;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.client.apps.sfmain.ObjectSelectionForm;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.scm.CouldNotCreateRepositoryException;
import com.jalvinex.sf.server.services.scm.ScmLimitationException;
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
 * Handles repository requests
 */
public class HandleRepositoryRequestsAction extends AbstractAction {
    /**
     * The same fixed comment is attached to every approval and rejection from this page.
     */
    private static final String BULK_ACTION_COMMENT = "BULK_ACTION_COMMENT";

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                          HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
            throws RBACPermissionDeniedException {

        ScmService scm = ServiceUtil.getScmService();
        UserSessionKey sessionKey = getSessionKey();
        // Read before the permission checks, but used only inside the submit branch.
        String submitMode = getSubmittedValue();
        ObjectSelectionForm form = (ObjectSelectionForm)actionForm;

        AccessControl.checkSiteWideGeneralPermission(httpServletRequest, IntegrationType.CATEGORY_VIEW.VIEW_SCM);

        if (isSubmitted()) {
            // Checked once, before any selected request is approved or rejected.
            AccessControl.checkSiteWideGeneralPermission(httpServletRequest, IntegrationType.CATEGORY_EDIT.EDIT_SCM);
            String[] selectedRequests = form.getSelectedObjects();

            for (int i = 0; i < selectedRequests.length; i++) {
                RequestKey requestKey = new RequestKey(selectedRequests[i]);

                try {
                    // Any submit value other than "Approve" or "Reject" skips the key without a
                    // message.
                    if (submitMode.equals("Approve")) {
                        scm.approveRepositoryRequest(requestKey, BULK_ACTION_COMMENT, sessionKey);
                        SessionMessages.addSessionMessage(httpServletRequest,
                                "list_systems.message.approveRepositoryRequest.success");
                    }
                    else if (submitMode.equals("Reject")) {
                        scm.rejectRepositoryRequest(requestKey, BULK_ACTION_COMMENT, sessionKey);
                        SessionMessages.addSessionMessage(httpServletRequest,
                                "list_systems.message.rejectRepositoryRequest.success");
                    }
                }
                catch (NoSuchObjectException e) {
                    SessionMessages.addSessionMessage(httpServletRequest,
                            "list_systems.message.noSuchRepositoryRequest.error");
                }
                catch (CouldNotCreateRepositoryException e) {
                    // A failure to create the repository and an ScmLimitationException share one
                    // message key, each passing its own exception message.
                    SessionMessages.addSessionMessageCurrentBundle(httpServletRequest,
                            "list_systems.message.couldNotCreateRepository.error", e.getMessage());
                }
                catch (ScmLimitationException e) {
                    SessionMessages.addSessionMessageCurrentBundle(httpServletRequest,
                            "list_systems.message.couldNotCreateRepository.error", e.getMessage());
                }
            }
            // The form is reset so the processed keys are not shown as still selected.
            form.reset(actionMapping, httpServletRequest);
        }

        HashMap paramMap = new HashMap();
        // Submit or not, the action always returns to the list-systems page on this tab.
        paramMap.put("selectedTab", "integrationRequests");
        return findForward(actionMapping, "listSystems", paramMap);
    }
}
