/*
 * Handles the default-calendar tab of the task admin page. After an admin permission check it
 * either just shows the page or, on submit, stores whether weekends are included by default for
 * the project and queues a success message. Both paths forward to the admin view with the calendar
 * tab selected.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.TaskAppFolderType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action for the admin page
 *
 */
public class AdminCalendarAction extends AbstractAction {
    public ActionForward protectedExecute(ActionMapping actionMapping,
                                          ActionForm actionForm,
                                          HttpServletRequest request,
                                          HttpServletResponse response)
            throws RBACPermissionDeniedException {
        // Users without the general task admin permission get RBACPermissionDeniedException before
        // anything is read or written.
        if (!AccessControl.hasGeneralPermission(request, TaskAppFolderType.CATEGORY_ADMIN.ADMIN)) {
            throw new RBACPermissionDeniedException();
        }

        Map paramMap = new HashMap();
        // The selectedTab parameter keeps the admin page on the calendar tab after the forward.
        paramMap.put("selectedTab", "task_calendar");
        if (!isSubmitted()) //first load
        {
            return findForward(actionMapping, "admin", paramMap);
        } else {
            TaskService taskMgr = ServiceUtil.getTaskService();
            AdminCalendarForm form = (AdminCalendarForm) actionForm;

            // The flag comes from the bound form, whose reset preloads the stored project default.
            taskMgr.setIncludeWeekendsByDefault(
                    getProjectPath(),
                    form.isIncludeWeekends(), new UserSessionKey[]{getSessionKey()});

            SessionMessages.addSessionMessage(request, "success.admin_general_settings.defaultCalendar");

            return findForward(actionMapping, "admin", paramMap);
        }
    }
}
