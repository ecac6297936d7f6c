/*
 * Supplies the task-specific reject and approve steps for the shared change-approval flow.
 * Rejection hands the transaction to the task service and returns to the item's view. Approval
 * reads the transaction to find its target task, records the task's end date, approves, and then
 * rereads the task. If the end date changed and the task has successors, it forwards to
 * adjust_enddates with the day difference. Otherwise it returns to the task view. Version
 * conflicts restart the whole read-and-approve sequence, up to a fixed number of attempts.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.ChangeApprovalException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.client.apps.sfmain.ChangeApprovalAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.changeapproval.ChangeTransactionDO;
import com.jalvinex.sf.server.services.taskmgr.TaskDO;
import com.jalvinex.sf.server.services.taskmgr.TaskList;
import com.jalvinex.sf.server.types.ChangeTransactionKey;
import com.jalvinex.sf.server.types.TaskKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 *  Controller action for viewing/approving/rejecting pending changes to tasks
 *
 */
public class TaskApprovalAction extends ChangeApprovalAction {

    public TaskApprovalAction() {
        super();
    }
    
    protected ActionForward rejectChangeTransaction(
            HttpServletRequest request,
            ActionMapping mapping,
            ChangeTransactionKey trxId,
            String comment)
            throws ChangeApprovalException {
        TaskService taskMgr = ServiceUtil.getTaskService();
        // Nothing is reread after rejecting, because no successor adjustment is offered for a
        // rejected change.
        taskMgr.rejectPendingChanges(trxId, comment,
                        new UserSessionKey[] { getSessionKey() });
        SessionMessages.addSessionMessage(request, "change.reject.message.success");
        return findForward(mapping, getItemPath(), "view");
    }

    protected ActionForward approveChangeTransaction(
            HttpServletRequest request,
            ActionMapping mapping,
            ChangeTransactionKey trxId,
            String comment)
            throws ChangeApprovalException {
        TaskService taskMgr = ServiceUtil.getTaskService();
        ChangeTransactionDO changeData;
        TaskDO taskData;
        TaskDO newTaskData;
        
        // The counter is decremented before the test. The first and second
        // VersionMismatchException loop again, and the third throws ChangeApprovalException, so
        // there are at most three attempts.
        int retryCount = 3;
        while (true) {
	        try {
	            // The transaction and the task are fetched again on every attempt, so a retry
	            // works from current data rather than the versions that caused the conflict.
	            changeData =
	                ServiceUtil.getChangeApprovalService().
	                    getChangeTransactionData(
	                        trxId,
	                        new UserSessionKey[] {getSessionKey()});
	
	            // This read happens before approval, so taskData holds the pre-change end date
	            // that is compared with the new one below.
	            taskData = taskMgr.getTaskData(
	                    (TaskKey) changeData.getTargetId(),
	                    new UserSessionKey[] { getSessionKey() }
	            );
	            
	            taskMgr.approvePendingChanges(trxId, comment,
                        new UserSessionKey[] { getSessionKey() });
	            SessionMessages.addSessionMessage(request, "change.approve.message.success");
		        
                // A task with no end date before approval skips the successor check and goes
                // straight to the view.
                Date endDate = taskData.getEndDate();
                if (endDate != null) {
    	            newTaskData = taskMgr.getTaskData(
	                    (TaskKey) changeData.getTargetId(),
	                    new UserSessionKey[] { getSessionKey() }
    	            );
    	            Date newEndDate = newTaskData.getEndDate();
	
	                // Determine if the task has any successors, and thus if we need to
	                // ask the user if they want to adjust the successor tasks.
                    if (newEndDate != null) {
    	                try {
		                    TaskList successors = taskMgr.listSuccessorTasks(
		                            taskData.getId(), new UserSessionKey[] { getSessionKey() });
		                    
		                    // The forward happens only when the end date really moved and at least
		                    // one successor exists. dayDelta is computed from the old and new
		                    // dates using the task's include-weekends flag and is passed as a
		                    // string parameter.
		                    if (!newEndDate.equals(endDate) && successors.size() > 0) {
		                         int dayDelta = DateUtil.calcDifferenceInDays(
		                                taskData.getIncludeWeekends(), endDate, newEndDate);
		                        Map params = new HashMap();
		                        params.put("dayDelta", Integer.toString(dayDelta));
		                        return findForward(mapping, getPath(), "adjust_enddates", params);
		                    }
		                } catch (RBACPermissionDeniedException ex) {
		                    // Failures while listing successors are wrapped as SfSystemException
		                    // because the method declares only ChangeApprovalException.
		                    throw new SfSystemException(ex);
		                } catch (NoSuchObjectException ex) {
		                    throw new SfSystemException(ex);
		                }
                    }
                }
	            return findForward(mapping, getItemPath(), "view");
	
	           
	        } catch (VersionMismatchException ex) {
	        	// After a conflict the loop repeats from the transaction read. Only the third
	        	// consecutive conflict ends the approval.
	        	if (--retryCount == 0) {
	        		throw new ChangeApprovalException(ex);
	        	}
	        } catch (NoSuchObjectException ex) {
	            throw new SfSystemException(ex);
	        }
        }
    }
}
