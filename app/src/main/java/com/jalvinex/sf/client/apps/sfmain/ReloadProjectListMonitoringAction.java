package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Reloads the list of projects for the edit monitoring subscriptions page.
 *
 */
public class ReloadProjectListMonitoringAction extends AbstractAction {

    public static final String PROJECT_LIST = "projectList";

    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws RBACPermissionDeniedException {
        //require user to be logged in
        try {
            // A user who is not logged in gets reload_failed with output "failed" instead of a
            // permission error.
            requireUserLoggedIn();
        } catch (RBACPermissionDeniedException e) {
            request.setAttribute("output", "failed");
            return findForward(mapping, "reload_failed");
        }
        // The cache is cleared before the list is put into the request below.
        MyMonitoringSettingsUtil.clearProjectListCache(request);

        // Remember in the session whether all projects are to be shown
        String showAll = request.getParameter("showAll");
        // Any value other than "true", including no value, stores "false".
        if ("true".equals(showAll)) {
            request.getSession().setAttribute("showAll", "true");
        } else {
            request.getSession().setAttribute("showAll", "false");
        }

        // Put the reloaded project list into the request
        boolean selectedProjectInList = MyMonitoringSettingsUtil.setProjectListInRequest(getSessionKey(),
                request, getUserName(), !"true".equals(showAll));
        // If the selected project is not in the reloaded list, a message will be displayed.
        if (!selectedProjectInList) {
            request.setAttribute("output", MessageUtil.renderStringIfExists(request, "sfmain",
                    "edit_monitoring_subscriptions.projects.reloading"));
            // The reloading message is shown when the selected project is missing from the
            // reloaded list.
            return findForward(mapping, "reload_failed");
        }
        return findForward(mapping, "success");
    }
}
