/*
 * Handles an administrator's approve or reject decision on a pending repository request, then
 * redirects to the integration requests tab. Every call needs site-wide SCM view permission, and a
 * submitted form also needs SCM edit permission. The request data is loaded first so its title can
 * fill the success message, then the SCM service approves or rejects it. Failures become global
 * action errors that return the user to the request view with the request id. A success, or an
 * action matching neither branch, resets the form and redirects.
 */
package com.jalvinex.sf.client.apps.global;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.scm.CouldNotCreateRepositoryException;
import com.jalvinex.sf.server.services.scm.RepositoryRequestDO;
import com.jalvinex.sf.server.services.scm.ScmLimitationException;
import com.jalvinex.sf.server.types.IntegrationType;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class HandleRepositoryRequestAction extends AbstractAction {

    @Override
    public ActionForward protectedExecute(ActionMapping mapping,
            ActionForm actionForm,
            HttpServletRequest request,
            HttpServletResponse response)
        throws RBACPermissionDeniedException {
        RepositoryRequestForm repositoryRequestForm = 
            (RepositoryRequestForm) actionForm;
        
        ScmService scmService = ServiceUtil.getScmService();
        UserSessionKey sessionKey = getSessionKey();

        String selectedAction = repositoryRequestForm.getSelectedAction();
        ActionErrors errors = new ActionErrors();
        // Checked on every call, before any submitted data is read, so a user without SCM view
        // permission is stopped here whether or not the form was submitted.
        AccessControl.checkSiteWideGeneralPermission(request, IntegrationType.CATEGORY_VIEW.VIEW_SCM);
        // This action has been invoked and the request has been submitted.
        // The user has chosen to approve or reject the repository request.
        if (isSubmitted()) {
            // Edit permission is demanded only for a submitted form, so plain navigation to this
            // action needs view rights alone.
            AccessControl.checkSiteWideGeneralPermission(request, IntegrationType.CATEGORY_EDIT.EDIT_SCM);
            RequestKey requestKey = new RequestKey(repositoryRequestForm.getRequestId());
            String comment = repositoryRequestForm.getComment();
            RepositoryRequestDO requestData;
            try {
                // Loaded before approving or rejecting so the title is ready for the success
                // message; a missing request throws NoSuchObjectException here, and neither branch
                // runs.
                requestData = scmService.getRepositoryRequestData(requestKey, new UserSessionKey[]{sessionKey});
                // The match is exact and case-sensitive against the form's values. Any other value
                // falls through with no service call and no errors, so the form is reset and the
                // redirect follows. RepositoryRequestForm defaults to "Approve".
                if (selectedAction.equals("Approve")) {
                    try {
                        scmService.approveRepositoryRequest(requestKey, comment, new UserSessionKey[]{sessionKey});
                        SessionMessages.addSessionMessage(request,
                                new BundledActionMessage(
                                        "view_repository_request.message.approve.success",
                                        "scm",
                                        requestData.getTitle()));
                    } catch (CouldNotCreateRepositoryException e) {
                        // Both repository creation failures map to the same message key, with the
                        // exception's own error text as the argument.
                        errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("view_repository_request.error.could_not_create",
                                e.getErrorMessage()));
                    } catch (ScmLimitationException e) {
                        errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("view_repository_request.error.could_not_create",
                                e.getErrorMessage()));
                    }
                }
                else if (selectedAction.equals("Reject")) {
                    scmService.rejectRepositoryRequest(requestKey, comment, new UserSessionKey[]{sessionKey});
                    SessionMessages.addSessionMessage(request,
                            new BundledActionMessage(
                                    "view_repository_request.message.reject.success",
                                    "scm",
                                    requestData.getTitle()));
                } 
            } catch (NoSuchObjectException e) {
                // One handler covers the lookup and both branches, since getRepositoryRequestData
                // and the approve and reject calls sit in the same try block.
                errors.add(ActionErrors.GLOBAL_MESSAGE,
                    new BundledActionMessage("view_repository_request.message.noSuchObject.error", "scm"));                
            }
            // Save the errors so they will appear on the browser
            if (!errors.isEmpty()) {
                saveErrors(request, errors);
                // The guid goes on the request so the view page can show the same request again
                // next to the errors.
                request.setAttribute("requestId", requestKey.getGuid());
                return findForward(mapping, "viewRepositoryRequest");
            }
            // Reset the form data
            repositoryRequestForm.reset(mapping, request);
        }
        HashMap paramMap = new HashMap();
        // The redirect carries selectedTab=integrationRequests to the target page.
        paramMap.put("selectedTab", "integrationRequests");
        ActionForward original = mapping.findForward("success");
        // The target is the mapping's "success" forward combined with paramMap; this path is taken
        // both with and without a submit.
        return findForwardWithoutContext(original, paramMap);
    }

}
