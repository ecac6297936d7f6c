/*
 * Approves or rejects, in bulk, the replica requests selected on the list-systems page, then
 * returns to its replica requests tab. protectedExecute checks permissions and passes each
 * selected key to processSelectedRequest. That method calls ScmService and turns each outcome into
 * a session message, so one failed request does not stop the rest.
 */
package com.jalvinex.sf.client.apps.scm;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.client.apps.sfmain.ObjectSelectionForm;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.apps.scm.CouldNotCreateReplicaCommandException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.scm.CouldNotCreateReplicaException;
import com.jalvinex.sf.server.services.scm.ScmLimitationException;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class HandleReplicaRequestsAction extends AbstractAction {
    /**
     * A fixed comment sent with every approval or rejection made from this bulk page.
     */
    private static final String BULK_ACTION_COMMENT = "BULK_ACTION_COMMENT";

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
            throws RBACPermissionDeniedException {

        UserSessionKey sessionKey = getSessionKey();
        String submitMode = getSubmittedValue();
        ObjectSelectionForm form = (ObjectSelectionForm)actionForm;

        // requireGlobalViewPerm runs on every call, even just to show the list.
        // requireGlobalEditPermExceptExpired runs only on a submit, before any request is touched.
        requireGlobalViewPerm();
        if (isSubmitted()) {
            requireGlobalEditPermExceptExpired();
            String[] selectedRequests = form.getSelectedObjects();
            // Keys are handled one at a time, each adding its own success or error message, so
            // five selected requests can give five messages.
            for (int i = 0; i < selectedRequests.length; i++) {
                processSelectedRequest(selectedRequests[i], submitMode, sessionKey, ServiceUtil.getScmService(),
                        httpServletRequest);
            }
            // Resetting the form keeps the handled keys from staying selected on the list shown
            // next.
            form.reset(actionMapping, httpServletRequest);
        }

        // Every path, submit or not, ends on the list-systems page with this tab opened.
        HashMap paramMap = new HashMap();
        paramMap.put("selectedTab", "replicaRequests");
        return findForward(actionMapping, "listSystems", paramMap);
    }

    /**
     * Process a selected request.
     * 
     * @param requestKeyParam The key of the selected request
     * @param submitMode Whether it should be approved or rejected
     */
    private void processSelectedRequest(String requestKeyParam, String submitMode, UserSessionKey sessionKey,
            ScmService scm, HttpServletRequest httpServletRequest) {
        RequestKey requestKey = new RequestKey(requestKeyParam);

        try {
            // A submit value other than "Approve" or "Reject" does nothing for the key and adds no
            // message.
            if (submitMode.equals("Approve")) {
                scm.approveReplicaRequest(requestKey, BULK_ACTION_COMMENT, sessionKey);
                SessionMessages.addSessionMessage(httpServletRequest,
                        "list_systems.message.approveReplicaRequest.success");
            }
            else if (submitMode.equals("Reject")) {
                scm.rejectReplicaRequest(requestKey, BULK_ACTION_COMMENT, sessionKey);
                SessionMessages.addSessionMessage(httpServletRequest,
                        "list_systems.message.rejectReplicaRequest.success");
            }
        }
        catch (NoSuchObjectException e) {
            SessionMessages.addSessionMessage(httpServletRequest, "list_systems.message.noSuchReplicaRequest.error");
        }
        catch (CouldNotCreateReplicaException e) {
            // A failed replica creation and an ScmLimitationException share one message key, and
            // each fills it with its own exception message.
            SessionMessages.addSessionMessageCurrentBundle(httpServletRequest,
                    "list_systems.message.couldNotCreateReplica.error", e.getMessage());
        }
        catch (CouldNotCreateReplicaCommandException commandFailed) {
            SessionMessages.addSessionMessageCurrentBundle(httpServletRequest,
                    "view_replica_request.error.could_not_create_command",
                    commandFailed.getMessage());
        }
        catch (ScmLimitationException e) {
            SessionMessages.addSessionMessageCurrentBundle(httpServletRequest,
                    "list_systems.message.couldNotCreateReplica.error", e.getMessage());
        }
    }
}
