/*
 * Approves or rejects a pending repository replica request through the SCM service. Every request
 * needs site-wide SCM view permission; a submit also needs SCM edit permission, loads the request
 * for its name, and then approves or rejects it. Approval failures and lookup failures become
 * ActionErrors, which send the user back to viewReplicaRequest with the request id. Otherwise the
 * form is reset and control forwards to "success" on the replicaRequests tab.
 */
package com.jalvinex.sf.client.apps.global;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.apps.scm.CouldNotCreateReplicaCommandException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.scm.CouldNotCreateReplicaException;
import com.jalvinex.sf.server.services.scm.ReplicaRequestDO;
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

/**
 * Server-side action for handling a replica request.
 * The current request may be approved or rejected.
 */
public class HandleReplicaRequestAction extends AbstractAction {
	
    /**
     * Either approve or reject the current replica request
     * @param actionMapping - the action mapping object for this action
     * @param actionForm - the form object corresponding to this action
     * @param httpServletRequest - HttpServletRequest for this HTTP Request
     * @param httpServletResponse - HttpServletResponse for this HTTP POST response
     * @return ActionForward - the next page to display based on this action
     * @throws RBACPermissionDeniedException 
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, 
			HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse)  
							throws RBACPermissionDeniedException {
    	
		// The service is fetched up front and used for the lookup, the approval and the rejection.
		ScmService scm = ServiceUtil.getScmService();

    	// get the variables we may need
		RequestForm requestForm = (RequestForm)actionForm;
		UserSessionKey sessionKey = getSessionKey();
        String submitMode = requestForm.getSelectedAction();
        ActionErrors errors = new ActionErrors();
        
        // check permission
		AccessControl.checkSiteWideGeneralPermission(httpServletRequest, 
				IntegrationType.CATEGORY_VIEW.VIEW_SCM);
        
        // check the mode
		if (isSubmitted()){
			
			// Changing a request needs SCM edit permission on top of the view check done for every
			// visit.
			AccessControl.checkSiteWideGeneralPermission(httpServletRequest, 
					IntegrationType.CATEGORY_EDIT.EDIT_SCM);
			
			RequestKey requestKey = new RequestKey(requestForm.getRequestId());
			String comment = requestForm.getComment();
			try {
				ReplicaRequestDO requestDO;
				// The SCM calls take the session key as an array, here of one element. The request
				// is loaded first so its name can go into the success messages.
				requestDO = scm.getReplicaRequestData(requestKey, new UserSessionKey[]{sessionKey});
				// The modes "Approve" and "Reject" are matched case-sensitively. Any other mode
				// does nothing and then forwards to success.
				if(submitMode.equals("Approve")){
					try {
						scm.approveReplicaRequest(requestKey, comment, 
                                new UserSessionKey[]{sessionKey});
						SessionMessages.addSessionMessage(httpServletRequest, 
                                new BundledActionMessage("view_replica_request.message.approve.success", "scm", requestDO.getName()));
					} catch (CouldNotCreateReplicaException e) {
						errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(
						"view_replica_request.error.could_not_create", e.getErrorMessage()));
					} catch (CouldNotCreateReplicaCommandException e) {
						errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(
						"view_replica_request.error.could_not_create_command", e.getErrorMessage()));
					} catch (ScmLimitationException e) {
						errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(
						"view_replica_request.error.could_not_create", e.getErrorMessage()));
					}
				}
				else if(submitMode.equals("Reject")){
					// The reviewer's comment is passed along as entered; no placeholder is used
					// here.
					scm.rejectReplicaRequest(requestKey, comment,
                            new UserSessionKey[]{sessionKey});
					SessionMessages
						.addSessionMessage(httpServletRequest, 
                            new BundledActionMessage("view_replica_request.message.reject.success", "scm", requestDO.getName()));
				}
			} catch (NoSuchObjectException e) {
		        errors.add(ActionErrors.GLOBAL_MESSAGE, new BundledActionMessage(
		        "view_replica_request.message.noSuchObject.error", "scm"));
			} catch (CouldNotCreateReplicaCommandException e) {
				errors.add(ActionErrors.GLOBAL_MESSAGE, new BundledActionMessage(
				"view_replica_request.message.reject.cmderror", "scm",e.getMessage()));
			}
			
			// With any error, the errors are saved and the request id is passed on so the replica
			// request page can be shown again.
			if (!errors.isEmpty()) {
	              // go back to the requests page
	              saveErrors(httpServletRequest, errors);
					httpServletRequest.setAttribute("requestId", requestKey.getGuid());
					return findForward(actionMapping, "viewReplicaRequest");
	            }
	            else {
	                // The form is cleared only when the submit produced no errors.
	                requestForm.reset(actionMapping, httpServletRequest);
	            }
			
		}
		
		HashMap<String, String> paramMap = new HashMap<String, String>();
        // The success page opens on the replica requests tab.
        paramMap.put("selectedTab", "replicaRequests");

        // forward to next page
        return findForward(actionMapping, "success", paramMap);
    }
}
