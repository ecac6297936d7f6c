/*
 * Saves progress edits (issues, planned, accomplishments and status) for a page of tasks, one row
 * per widget instance id. For each row it resolves the task's path, checks edit permission, loads
 * the stored task, copies over the values that differ and writes the task back only if something
 * changed, using the row's posted version. Version mismatches become per-row errors and processing
 * continues. Other listed service exceptions are wrapped in SfSystemException and end the request.
 * It then forwards to "summary" or "error", keeping the progress tab and, for SaveAndNext, moving
 * to the next page.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.util.UnknownPropertyException;
import com.galroto.ctf.common.exceptions.ChangeApprovalException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PendingChangesConflictException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.widget.TaskProgressWidget;
import com.jalvinex.sf.client.common.widget.Widget;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.taskmgr.InvalidStartEndDateException;
import com.jalvinex.sf.server.services.taskmgr.InvalidStatusException;
import com.jalvinex.sf.server.services.taskmgr.InvalidWeekendDateException;
import com.jalvinex.sf.server.services.taskmgr.TaskDO;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.TaskKey;
import com.jalvinex.sf.server.types.TaskType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class MyTaskProgressAction extends AbstractAction {
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping,
                                             ActionForm actionForm,
                                             HttpServletRequest httpServletRequest,
                                             HttpServletResponse httpServletResponse)
            throws RBACPermissionDeniedException, NoSuchObjectException {

        ActionErrors errors = new ActionErrors();
        TaskService taskMgr = ServiceUtil.getTaskService();
        // submitMode is only compared after isSubmitted() returns true, both here and in the page
        // step further down.
        String submitMode = getSubmittedValue();
        // updatedCount feeds the success message, and both counters feed the partial-success
        // message.
        int updatedCount = 0;
        int failedCount = 0;
        if ( isSubmitted() &&
             (submitMode.equals("Save") || submitMode.equals("SaveAndNext")) ) {
            // Each id names one row that posted a "version" field. It is used to build the
            // TaskKey, to read the row's widget values and to name the row's error.
            String[] ids = Widget.getInstanceIds(httpServletRequest, "version");
            for (int i = 0; i < ids.length; i++) {
                try {
                    TaskKey key = new TaskKey(ids[i]);
                    // The path lookup and the permission check run before any data is loaded, and
                    // no handler below catches their exceptions, so a failure there ends the
                    // request while rows already saved stay saved.
                    ItemPath itemPath = (getCoreService())
                            .getItemPath(key, new UserSessionKey[]{getSessionKey()});
                    // Progress changes the task, so it needs the task's edit permission, as on the
                    // task's own page.
                    AccessControl.checkPermission(httpServletRequest, TaskType.CATEGORY_EDIT.EDIT, itemPath);
                    // The stored task is changed in place and written back whole, so any field not
                    // touched below keeps its stored value.
                    TaskDO oldTaskData = taskMgr.getTaskData(itemPath, new UserSessionKey[]{getSessionKey()});
                    TaskProgressWidget widget = new TaskProgressWidget(httpServletRequest, ids[i]);
                    // Records whether any field differs; a row with no changes is neither saved
                    // nor counted, so it cannot raise a version error.
                    boolean flag = false;
                    // The outer test skips the field when the submitted and stored values are both
                    // null or empty. The inner test copies only a non-null submitted value that
                    // differs. For example, stored "blocked" and submitted "" clears the issue,
                    // while stored null and submitted "" changes nothing.
                    if ( (!"".equals(widget.getIssues()) && widget.getIssues() != null) || (!"".equals(oldTaskData.getIssues()) && oldTaskData.getIssues() != null) ) {
                        if (widget.getIssues() != null && !widget.getIssues().equals(oldTaskData.getIssues())) {
                            oldTaskData.setIssues(widget.getIssues());
                            flag = true;
                        }
                    }
                    // Planned uses the same rule as issues.
                    if ( (!"".equals(widget.getPlanned()) && widget.getPlanned() != null) || (!"".equals(oldTaskData.getPlanned()) && oldTaskData.getPlanned() != null) ) {
                        if (widget.getPlanned() != null && !widget.getPlanned().equals(oldTaskData.getPlanned())) {
                            oldTaskData.setPlanned(widget.getPlanned());
                            flag = true;
                        }
                    }
                    // Accomplished uses the same rule and is written to the task's accomplishments
                    // property.
                    if ( (!"".equals(widget.getAccomplished()) && widget.getAccomplished() != null) || (!"".equals(oldTaskData.getAccomplishments()) && oldTaskData.getAccomplishments() != null)) {
                        if (widget.getAccomplished() != null && !widget.getAccomplished().equals(oldTaskData.getAccomplishments())) {
                            oldTaskData.setAccomplishments(widget.getAccomplished());
                            flag = true;
                        }
                    }
                    // Status is copied only when the submitted value is non-empty, so an empty
                    // submission never clears the stored status.
                    if ( !"".equals(widget.getStatus()) && widget.getStatus() != null ) {
                        if (!oldTaskData.getStatus().equals(widget.getStatus())) {
                            oldTaskData.setStatus(widget.getStatus());
                            flag = true;
                        }
                    }
                    if (flag) {
                        // The version comes from the row rather than from the freshly loaded task,
                        // which ties the save to the version the page showed. A non-numeric value
                        // throws NumberFormatException, which no handler here catches.
                        oldTaskData.setVersion(Integer.parseInt(widget.getVersion()));
                        taskMgr.setTaskData(oldTaskData, null, new UserSessionKey[]{getSessionKey()});
                        updatedCount++;
                    }
                } catch (VersionMismatchException e) {
                    // The error is keyed by the row's parameter name so it can be shown beside
                    // that row, and the loop goes on to the next id.
                    errors.add(Widget.getParamName(ids[i], "error"), new ActionMessage("list_root_folder.my_task_progress.error.version_mismatch"));
                    failedCount++;
                } catch(PendingChangesConflictException e) {
                    // These wrapped exceptions stop the loop; rows saved before this point are not
                    // rolled back here.
                    throw new SfSystemException(e);
                } catch(UnknownPropertyException e) {
                    throw new SfSystemException(e);
                } catch(ChangeApprovalException e) {
                    throw new SfSystemException(e);
                } catch(InvalidWeekendDateException e){
                    throw new SfSystemException(e);
                } catch(InvalidStartEndDateException e){
                    throw new SfSystemException(e);
                } catch(FieldValueLengthException e){
                    throw new SfSystemException(e);
                } catch(InvalidStatusException e){
                    throw new SfSystemException(e);
                }
            }
            // The success message is added only when at least one save went through, and it is
            // added even if other rows failed.
            if ( updatedCount > 0 ) {
                SessionMessages.addSessionMessage(httpServletRequest, "taskmgr", "list_root_folder.my_task_progress.message.success", new Integer(updatedCount));
            }
        }
        // The same parameter map goes to both forwards, so either result reopens the progress tab.
        HashMap paramMap = new HashMap();
        paramMap.put("selectedTab", "myProgress");
        // A missing _pagenum counts as page 1, so "1" becomes "2" and "3" becomes "4". A
        // non-numeric value throws NumberFormatException.
        if ( isSubmitted() && submitMode.equals("SaveAndNext") ) {
            String curPage = httpServletRequest.getParameter("_pagenum");
            if ( curPage == null ) {
                curPage = "1";
            }
            paramMap.put("_pagenum", String.valueOf(Integer.parseInt(curPage)+1));
        }
        // Errors here come only from version mismatches, because every other failure has already
        // thrown.
        if ( !errors.isEmpty() ) {
            // For example, 3 saved rows and 1 mismatch add a partial-success message with 3 and 1.
            // The success session message from above is still present.
            if ( updatedCount > 0 ) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("list_root_folder.my_task_progress.message.semisuccess", new Integer(updatedCount), new Integer(failedCount)));
            }
            saveErrors(httpServletRequest, errors);
            // The tab is also set as a request attribute so the error view can select it directly.
            httpServletRequest.setAttribute("selectedTab", "myProgress");
            return findForward(actionMapping, "error", paramMap);
        } else {
            return findForward(actionMapping, "summary", paramMap);
        }
    }
}
