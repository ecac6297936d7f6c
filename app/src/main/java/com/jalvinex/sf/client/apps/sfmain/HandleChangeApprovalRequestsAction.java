/*
 * Approves or rejects, in bulk, the pending change transactions a user selected in a list, then
 * sends the user back to the page that submitted the list. The return URL and selected ids come
 * from the request. The change administration permission is checked on every selected change's
 * target before any change is touched. The task service is then called once per id with the
 * caller's session key, and a single success message is queued for the whole batch.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.ChangeApprovalException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.ChangeTransactionKey;
import com.jalvinex.sf.server.types.TaskType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * An action for change approvals
 *
 */
public class HandleChangeApprovalRequestsAction extends AbstractAction {

    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest httpServletRequest,
                                          HttpServletResponse httpServletResponse)
            throws ChangeApprovalException, VersionMismatchException, RBACPermissionDeniedException, NoSuchObjectException {
        // The return URL is required because every outcome, including an empty selection,
        // redirects to it; without one the request fails with a system exception.
        String returnUrl = ListSelectUtil.getSubmitterURL(httpServletRequest);
        if (StringUtil.isEmpty(returnUrl)) {
            throw new SfSystemException();
        }

        TaskService taskMgr = ServiceUtil.getTaskService();
        String[] selected = ListSelectUtil.getSelectedItems(httpServletRequest);
        // An empty selection only queues an error message and redirects, whether or not the form
        // was submitted.
        if (selected.length == 0) {
            SessionMessages.addCommonSessionMessage(httpServletRequest, "empty.list.error");
            return findURL(returnUrl);
        }

        // When not submitted, nothing is checked or changed and the user is simply sent back.
        if (isSubmitted()) {
            // Approving or rejecting a change needs the change approval permission on its task, as
            // on the task's own page.
            for (String selectedId : selected) {
                // The checks run in their own loop ahead of the approve and reject loops, so a
                // denial on, say, the third of three ids throws before any of the three is
                // changed.
                AccessControl.checkPermission(httpServletRequest, TaskType.CATEGORY_EDIT.ADMINISTER_CHANGE,
                        ServiceUtil.getChangeApprovalService().getTargetId(new ChangeTransactionKey(selectedId),
                                new UserSessionKey[]{getSessionKey()}));
            }
            // The submitted value must be exactly "approve" or "reject"; any other value changes
            // nothing and queues no message.
            if ("approve".equals(getSubmittedValue())) {
                for (int i = 0; i < selected.length; i++) {
                    String selectedId = selected[i];
                    ChangeTransactionKey changeTransactionKey = new ChangeTransactionKey(selectedId);
                    // Each id is handled by a separate call, so an exception on a later id leaves
                    // earlier ones approved and skips the success message.
                    taskMgr.approvePendingChanges(changeTransactionKey,
                            null,
                            new com.jalvinex.sf.server.types.UserSessionKey[]{getSessionKey()});
                }
                // One message covers the whole batch and is added only after every call has
                // returned.
                SessionMessages.addCommonSessionMessage(httpServletRequest, "change.request.approved.success");
            }
            else if ("reject".equals(getSubmittedValue())) {
                for (int i = 0; i < selected.length; i++) {
                    String selectedId = selected[i];
                    ChangeTransactionKey changeTransactionKey = new ChangeTransactionKey(selectedId);
                    taskMgr.rejectPendingChanges(changeTransactionKey,
                            null,
                            new com.jalvinex.sf.server.types.UserSessionKey[]{getSessionKey()});
                }
                SessionMessages.addCommonSessionMessage(httpServletRequest, "change.request.rejected.success");
            }
        }

        return findURL(returnUrl);
    }

}
