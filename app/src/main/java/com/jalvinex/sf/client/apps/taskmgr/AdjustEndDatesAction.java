/*
 * Shifts the dates of a task's successors by a number of days in two steps. The first request
 * reads dayDelta from the query, asks the task service for a preview and shows it; the submitted
 * form then either leaves everything as it is or carries out the shift. Both steps load the task
 * at the item path first and sort every list in the result map before forwarding, and both pass a
 * finishAction value on to the view.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.listing.DataListSortOrder;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListComparator;
import com.jalvinex.sf.server.services.core.DataListSorter;
import com.jalvinex.sf.server.services.taskmgr.TaskDO;
import com.jalvinex.sf.server.services.taskmgr.TaskDateShiftList;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * Previews and performs the shifting of the dates of a task's successors
 */
public class AdjustEndDatesAction extends AbstractAction {
    /**
     * Values of the submitted action field; anything else ends in SfSystemException.
     */
    private static final String IGNORE = "ignore";
    private static final String CHANGE = "change";

    public ActionForward protectedExecute(ActionMapping mapping,
                                          ActionForm form,
                                          HttpServletRequest request,
                                          HttpServletResponse response)
            throws NoSuchObjectException, VersionMismatchException, RBACPermissionDeniedException {
        TaskService taskMgr = ServiceUtil.getTaskService();

        // Loaded and exposed as taskData on every request, preview or submit.
        TaskDO taskData = taskMgr.getTaskData(getItemPath(), new UserSessionKey[]{getSessionKey()});
        request.setAttribute("taskData", taskData);

        if (isSubmitted()) {
            DynaActionForm descForm = (DynaActionForm) form;
            String action = (String) descForm.get("action");
            String dayDeltaStr = (String) descForm.get("dayDelta");
            // A missing dayDelta counts as 0; text that is not an integer makes Integer.parseInt
            // throw NumberFormatException.
            int dayDelta = dayDeltaStr == null ? 0 : Integer.parseInt(dayDeltaStr);

            // The action field is required here, since equals is called on it.
            if (action.equals(IGNORE)) {
                // Ignoring changes nothing; the submitted value only picks the task view or the
                // folder's task list.
                if ("SaveAndView".equals(getSubmittedValue())) {
                    return findForward(mapping, "view_task");
                }
                return findForward(mapping, getFolderPath(), "list_tasks");
            } else if (action.equals(CHANGE)) {
                // Zero is refused only when the shift is carried out; the ignore path never uses
                // the parsed value.
                if (dayDelta == 0) {
                    throw new SfSystemException("Invalid Day Delta: [" + dayDeltaStr + "]");
                }
                Map executeMap =
                        taskMgr.executeShiftDatesForSuccesors(taskData.key(), dayDelta, new UserSessionKey[]{getSessionKey()});
                sortMap(executeMap);
                request.setAttribute("shiftResults", executeMap);

                // Only the presence of the success key picks the message; the map is shown as
                // shiftResults either way.
                if (executeMap.containsKey("success")) {
                    SessionMessages.addSessionMessage(request, "adjust_enddates.message.success");
                } else {
                    SessionMessages.addSessionMessage(request, "adjust_enddates.message.error");
                }
                request.setAttribute("finishAction", getSubmittedValue());
                return findForward(mapping, "do_adjustment_finish");
            } else {
                throw new SfSystemException("Invalid action: " + action);
            }
        } else {
            String dayDeltaStr = request.getParameter("dayDelta");
            int dayDelta = dayDeltaStr == null ? 0 : Integer.parseInt(dayDeltaStr);
            // Both attributes are set before the zero check; absDayDelta drops the sign, so -3
            // becomes "3".
            request.setAttribute("dayDelta", dayDeltaStr);
            request.setAttribute("absDayDelta", String.valueOf(Math.abs(dayDelta)));
            if (dayDelta == 0) {
                throw new SfSystemException("Invalid Day Delta: [" + dayDeltaStr + "]");
            }
            Map previewMap =
                    taskMgr.previewShiftDatesForSuccesors(taskData.key(), dayDelta, new UserSessionKey[]{getSessionKey()});
            sortMap(previewMap);
            request.setAttribute("shiftResults", previewMap);
            request.setAttribute("finishAction", request.getParameter("finishAction"));
            return findForward(mapping, "do_adjustment");
        }
    }

    /**
     * Hands every value of the map to one sorter with a title comparator added before an id
     * comparator, both ascending; each value must be a TaskDateShiftList that is also a DataList
     * or the casts fail.
     */
    private void sortMap(Map previewMap) {
        DataListSorter sorter = new DataListSorter();
        DataListComparator titleComparator = new ColumnComparator("title", DataListSortOrder.ASCENDING);
        DataListComparator idComparator = new ColumnComparator("id", DataListSortOrder.ASCENDING);
        sorter.addComparator(titleComparator);
        sorter.addComparator(idComparator);
        for (Iterator iterator = previewMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            TaskDateShiftList list = (TaskDateShiftList) entry.getValue();
            sorter.sort((DataList) list);
        }
    }
}
