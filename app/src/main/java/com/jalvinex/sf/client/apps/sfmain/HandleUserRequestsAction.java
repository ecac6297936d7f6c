/*
 * Bulk approves or rejects the pending user account requests a site administrator selected, then
 * forwards back to the admin users list on its pending users tab. The caller needs the site-wide
 * user activate permission even to reach the page. Each selected request is loaded for its
 * username, then approved or rejected through the user service. Per-request failures become
 * session messages and the loop continues. A UserLimitExceededException is not caught and leaves
 * the method, after any earlier requests in the batch have already been handled.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.common.exceptions.InvalidLicenseException;
import com.galroto.ctf.common.exceptions.InvalidRequestStateException;
import com.galroto.ctf.common.exceptions.NameAlreadyExistsException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.UserLimitExceededException;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.user.UserRequestDO;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * An action for approving or rejecting user requests.
 *
 */
public class HandleUserRequestsAction extends AbstractAction {

    /**
     * Both comments are public constants with the same text, passed as the comment on each
     * approval and rejection respectively.
     */
    public static final String BULK_APPROVE_MESSAGE = "no comment";
    public static final String BULK_REJECT_MESSAGE = "no comment";

    /**
     * @see com.jalvinex.sf.client.struts.AbstractAction#protectedExecute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
                                          HttpServletResponse response) throws RBACPermissionDeniedException, UserLimitExceededException {

        UserSessionKey sessionKey = getSessionKey();
        String submitMode = getSubmittedValue();

        // Checked before the submit test, so users without this permission can neither view nor
        // use the action.
        checkGeneralSiteWidePermission(UserType.CATEGORY_EDIT.ACTIVATE);

        if (isSubmitted()) {
            // Unlike the project request action, the ids come from the unsorted selection, so they
            // are handled in the order this returns.
            String[] selectedRequests = ListSelectUtil.getSelectedItems(request);

            for (int i = 0; i < selectedRequests.length; i++) {
                RequestKey requestKey = new RequestKey(selectedRequests[i]);

                try {
                    // Loaded first so the username is available to the success message and to the
                    // error messages that follow.
                    UserRequestDO requestDO = getUserService().getUserRequestData(requestKey,
                            new UserSessionKey[]{sessionKey});

                    try {
                        // Exact, case-sensitive match against "Approve" or "Reject"; any other
                        // submitted value leaves the request untouched and queues no message.
                        if (submitMode.equals("Approve")) {
                            getUserService().approveUserRequest(requestKey,
                                    BULK_APPROVE_MESSAGE,
                                    null,
                                    new UserSessionKey[]{sessionKey});
                            SessionMessages.addSessionMessage(request, "sfmain", "list_users_admin.message.approve.success",
                                    requestDO.getUsername());

                        }
                        else if (submitMode.equals("Reject")) {
                            getUserService().rejectUserRequest(requestKey,
                                    BULK_REJECT_MESSAGE,
                                    new UserSessionKey[]{sessionKey});
                            SessionMessages.addSessionMessage(request, "sfmain", "list_users_admin.message.reject.success",
                                    requestDO.getUsername());

                        }
                    }
                    catch (InvalidRequestStateException e) {
                        // Reported with the username, and the loop continues with the next
                        // request.
                        SessionMessages.addSessionMessage(request, "sfmain", "list_users_admin.message.invalidRequestState.error",
                                requestDO.getUsername());
                    }
                    catch (NameAlreadyExistsException e) {
                        SessionMessages.addSessionMessage(request, "sfmain", "list_users_admin.message.alreadyExists.error",
                                requestDO.getUsername());
                    }
                }
                catch (NoSuchObjectException e) {
                    // Covers a missing request from either the load or the approve and reject
                    // calls, so no username is included.
                    SessionMessages.addSessionMessage(request, "sfmain", "list_users_admin.message.noSuchObject.error");
                }
                catch (InvalidLicenseException e) {
                    // A license failure from any of the calls for this request is reported
                    // generically, and the loop moves on.
                    SessionMessages.addSessionMessage(request, "sfmain", "error.invalid-licenseType");
                }
            }
        }

        // The same forward is used after a submission and on a plain view.
        HashMap paramMap = new HashMap();
        paramMap.put("selectedTab", "pendingUsers");
        return findForward(actionMapping, "listUsersAdmin", paramMap);
    }

}
