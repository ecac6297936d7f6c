package com.jalvinex.sf.client.apps.taskmgr;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.base.util.UnknownPropertyException;
import com.galroto.ctf.common.exceptions.ChangeApprovalException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PendingChangesConflictException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.ListNavigation;
import com.jalvinex.sf.client.util.ObjectUtil;
import com.jalvinex.sf.client.util.PendingChangesUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.changeapproval.ChangeTransactionDO;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.taskmgr.InvalidStartEndDateException;
import com.jalvinex.sf.server.services.taskmgr.InvalidStatusException;
import com.jalvinex.sf.server.services.taskmgr.InvalidWeekendDateException;
import com.jalvinex.sf.server.services.taskmgr.TaskDO;
import com.jalvinex.sf.server.services.taskmgr.TaskGroupDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.TaskMgrApplication;
import com.jalvinex.sf.server.types.TaskType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * This Class/Interface is a Action class which go through the Forms properties
 * and view the Specific Task properties .
 */
public class ViewTaskAction extends AbstractAction {

    static final String TASK_NAME = "TASK_NAME";

    static final String TASK_PRIORITY = "TASK_PRIORITY";

    static final String TASK_DESCRIPTION = "TASK_DESCRIPTION";

    /**
     * Implement the processing of the request.
     * @param actionMapping The Struts ActionMapping
     * @param actionForm the Struts ActionForm
     * @param request the Struts HttpServletRequest
     * @param response the Struts HttpServletResponse
     * @return an ActionForward instance describing where and how control should
     *         be forwarded, or null if the response has already been completed.
     * @throws UnknownPropertyException On error.
     * @throws NoSuchObjectException If no such object exists.
     * @throws ChangeApprovalException On error.
     * @throws VersionMismatchException On error.
     */
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
        HttpServletResponse response) throws UnknownPropertyException, NoSuchObjectException, ChangeApprovalException,
        VersionMismatchException {
        // Get the task service
        TaskService taskMgr = ServiceUtil.getTaskService();

        // Convert the Form object
        ViewTaskForm form = (ViewTaskForm)actionForm;

        // Initialize the data object with the object of interest
        ItemPath taskPath = getItemPath();
        // The task is loaded fresh on every request, and its own folder path, not the request's,
        // locates the task group whose title the page shows.
        TaskDO taskData = taskMgr.getTaskData(taskPath, new UserSessionKey[] {getSessionKey()});

        FolderPath folderPath = taskData.getPath().getFolderPath();
        TaskGroupDO taskGroupData = taskMgr.getTaskGroupData(folderPath, new UserSessionKey[] {getSessionKey()});

        // store the taskGroupData object on the request
        request.setAttribute("taskGroupTitle", taskGroupData.getTitle());

        // Set the action page title
        setActionPageTitle(request, taskData);

        // Collecting user permissions
        boolean editPermission = AccessControl.hasPermission(request, TaskType.CATEGORY_EDIT.EDIT);
        // Both permissions go onto the request as the strings "true" or "false", not as booleans.
        boolean changeApprovalPermission = AccessControl.hasPermission(request, TaskType.CATEGORY_EDIT.ADMINISTER_CHANGE);
        request.setAttribute("editPermission", String.valueOf(editPermission));
        request.setAttribute("changeApprovalPermission", String.valueOf(changeApprovalPermission));

        AccessControl.populatePermissionMapMonitoring(request);

        // Check for returnUrlKey param, so we know how controller should
        // behave
        request.setAttribute("returnUrlKey", (request.getParameter("returnUrlKey") == null) ? ""
            : request.getParameter("returnUrlKey"));

        // Determine if the request is in response to a submission
        if (editPermission && isSubmitted()) {
            // Determine the submission action
            String submit = getSubmittedValue();

            // Save and SaveAndView run the same save and differ only in where they forward
            // afterwards.
            if ("Save".equals(submit) || "SaveAndView".equals(submit)) {
            	// Only copy over the fields that were filled in or that already had a value
            	
            	if (!StringUtil.isEmpty(form.getIssues()) || !StringUtil.isEmpty(taskData.getIssues())) {
            		// A field is written only when the form has text or the stored task already
            		// has some. An emptied form field therefore clears a stored value, while an
            		// empty field over an empty value is left untouched.
            		taskData.setIssues(form.getIssues());
            	}
		        if (!StringUtil.isEmpty(form.getPlanned()) || !StringUtil.isEmpty(taskData.getPlanned())) {
		        	taskData.setPlanned(form.getPlanned());
		        }
		        if (!StringUtil.isEmpty(form.getAccomplished()) || !StringUtil.isEmpty(taskData.getAccomplishments())) {
		        	taskData.setAccomplishments(form.getAccomplished());
		        }
		        // Unlike the text fields, status is replaced only by a non-empty form value, so an
		        // empty status never clears the stored one.
		        if (!StringUtil.isEmpty(form.getStatus())) {
		        	taskData.setStatus(form.getStatus());
		        }
                // The version comes from the form, not from the task just loaded, so the save is
                // tied to the task state the user edited. A mismatch is not caught here and leaves
                // this method as VersionMismatchException.
                taskData.setVersion(form.getVersion());

                // Call the Service to save the values.
                try {
                    taskMgr.setTaskData(taskData, null, new UserSessionKey[] {getSessionKey()});
                } catch (InvalidWeekendDateException e) {
                    // Should never happen
                    throw new SfSystemException(e);
                } catch (InvalidStartEndDateException e) {
                    // Should never happen
                    throw new SfSystemException(e);
                } catch (FieldValueLengthException e) {
                    // should never happen
                    throw new SfSystemException(e);
                } catch (PendingChangesConflictException e) {
                    // There was a change approval error, so forward to the view screen and display
                    SessionMessages.addSessionMessage(request, "errors.change_approval_error");
                    // A pending-changes conflict is not an error page. The user is sent back to
                    // the task view with a message, and nothing is saved.
                    return findForward(actionMapping, "viewTask");
                } catch (InvalidStatusException e) {
                    throw new SfSystemException(e);
                }
                SessionMessages.addSessionMessage(request, "edit.task.message.success");
                // SaveAndView stays on the task, and plain Save returns to the folder's list.
                if ("SaveAndView".equals(submit)) {
                    return findForward(actionMapping, "viewTask");
                }
                return findForward(actionMapping, getFolderPath(), "list");

            } else if ("Edit".equals(submit)) {
                // Forward to the edit page
                return findForward(actionMapping, "edit");
            }

            // if no valid action is specified just return to the view
            SessionMessages.addSessionMessage(request, "edit.task.message.cancel");
            // Any other submitted value, including a cancel, ends here without saving. A
            // submission from a user without edit permission never enters this branch and is shown
            // the plain view.
            return findForward(actionMapping, "viewTask");
        } else {
            // Check to see if any pending changes are available
            Map trxMap = ServiceUtil.getChangeApprovalService().getPendingChanges(taskData.getId(),
                new UserSessionKey[] {getSessionKey()});
            // A null map means there are no pending changes, and the count is set to 0.
            if (trxMap != null) {
                request.setAttribute("_changeCount", new Integer(trxMap.size()));
                ActionErrors errors = new ActionErrors();
                // Keys are change transactions, and each value maps a property name to its
                // proposed value. Every pending property gets a notice under "<property>Errors",
                // and its proposed value is laid over taskData so the view shows pending values.
                // taskData is not saved here, and property names not listed below are flagged but
                // not overlaid.
                for (Iterator trxIter = trxMap.keySet().iterator(); trxIter.hasNext();) {
                    ChangeTransactionDO trxData = (ChangeTransactionDO)trxIter.next();
                    Map changeMap = (Map)trxMap.get(trxData);
                    for (Iterator iter = changeMap.keySet().iterator(); iter.hasNext();) {
                        String propertyName = (String)iter.next();
                        errors.add(propertyName + "Errors", new ActionMessage("notice.pending_change"));
                        if ("status".equals(propertyName)) {
                            taskData.setStatus((String)changeMap.get(propertyName));
                        } else if ("includeWeekends".equals(propertyName)) {
                            Boolean includeWeekends = (Boolean)changeMap.get(propertyName);
                            taskData.setIncludeWeekends(includeWeekends);

                            String renderedIncludeWeekends =
                                MessageUtil.renderString(request, TaskMgrApplication.getName(),
                                    "Task.includeWeekends.value." + includeWeekends.toString());
                            // The Boolean is applied to taskData before its entry is replaced with
                            // the rendered label. Reversing the two would cast a String to
                            // Boolean. The rewritten map is what setPendingChanges receives
                            // further down.
                            changeMap.put(propertyName, renderedIncludeWeekends);

                        } else if ("endDate".equals(propertyName)) {
                            taskData.setEndDate((Date)changeMap.get(propertyName));
                        } else if ("title".equals(propertyName)) {
                            taskData.setTitle((String)changeMap.get(propertyName));
                        } else if ("description".equals(propertyName)) {
                            taskData.setDescription((String)changeMap.get(propertyName));
                        } else if ("assignedTo".equals(propertyName)) {
                            taskData.setAssignedTo((String)changeMap.get(propertyName));
                        } else if ("estimatedHours".equals(propertyName)) {
                            taskData.setEstimatedHours((Integer)changeMap.get(propertyName));
                        } else if ("requiredHours".equals(propertyName)) {
                            taskData.setRequiredHours((Integer)changeMap.get(propertyName));
                        } else if ("priority".equals(propertyName)) {
                            taskData.setPriority((Integer)changeMap.get(propertyName));
                        } else if ("startDate".equals(propertyName)) {
                            taskData.setStartDate((Date)changeMap.get(propertyName));
                        }
                    }
                }
                // The notices are saved once, after every transaction has been walked.
                saveErrors(request, errors);
            } else {
                request.setAttribute("_changeCount", new Integer(0));
            }

            // Setup the pending change info
            PendingChangesUtil.setChangeInfo(request, new PendingTaskChange());
            try {
                PendingChangesUtil.setPendingChanges(getSessionKey(), request, trxMap);
                // This runs after the overlay, so a pending assignedTo value is the one looked up.
                setupFullNames(request, taskData);
            } catch (InvalidUsernameException e) {
                throw new SfSystemException(e);
            }

            // taskData must be on the request before form.reset below, because reset reads it from
            // this attribute to refill the form.
            request.setAttribute("taskData", taskData);
            // status value
            request.setAttribute("taskStatus", "Task.status.value." + taskData.getStatus());
            // The status and priority keys are built by appending the raw value, so a priority of
            // 3 becomes "Task.priority.value.3".
            request.setAttribute("taskStatusImage", "Task.status.image." + taskData.getStatus());
            // priority value.
            request.setAttribute("taskPriority", "Task.priority.value." + taskData.getPriority());
            // Set the count of associations with the task
            ObjectUtil.setAssociationCount(request, taskData.getId());
            // Set the count of dependencies with the task
            ObjectUtil.setDependenciesCount(request, taskData.getId());
            // Set the list navigation
            ListNavigation.prepareNavigationLinks(request);
            // Reset the form
            form.reset(actionMapping, request);
            // Go to view
            return actionMapping.findForward("view");
        }
    }

    /**
     * assignedTo is treated as a single username. Null or empty yields an empty array, so the page
     * always gets an array. The creator is always looked up, and an unknown name raises
     * InvalidUsernameException.
     */
    private void setupFullNames(HttpServletRequest httpServletRequest, TaskDO taskData) throws InvalidUsernameException {
        // Save the assigned to so that the taglib can use this to keep from having to re-query the Usernames
        String assignedUsers = taskData.getAssignedTo();
        UserDO[] assignedUserData;
        if (assignedUsers != null && !"".equals(assignedUsers)) {
            assignedUserData = new UserDO[] { getUserService().getUserData(assignedUsers,
                new UserSessionKey[] {getSessionKey()})};
        } else {
            assignedUserData = new UserDO[0];
        }
        httpServletRequest.setAttribute("assignedToUsers", assignedUserData);
        httpServletRequest.setAttribute("creator", getUserService().getUserData(taskData.getCreatedBy(),
            new UserSessionKey[] {getSessionKey()}));
    }

    /**
     * Returns true since this is a history enabled action.
     * @return true since this is a history enabled action.
     */
    protected boolean isHistoryEnabledAction() {
        return true;
    }

    /**
     * Returns true since this is a trackable action.
     * @return true since this is a trackable action.
     */
    protected boolean isTrackableAction() {
        return true;
    }

}
