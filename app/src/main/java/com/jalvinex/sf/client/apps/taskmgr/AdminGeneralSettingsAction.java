/*
 * Shows and saves the task status rollup thresholds of a project. Every request publishes the
 * user's license modes and checks admin permission, then loads the stored rollup preferences as
 * string name-value pairs. A submit normalizes the five percentages from the form into those pairs
 * and saves them, reporting success or an invalid preference as a session message. A first load
 * parses the stored strings into the form. Both paths forward to the admin view.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.taskmgr.InvalidRollupPreferenceException;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TaskAppFolderType;
import com.jalvinex.sf.server.types.TaskMgrApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action for the admin page
 */
public class AdminGeneralSettingsAction extends AbstractAction {
    /**
     * Stored for any percentage that is zero or negative.
     */
    private static final String ZERO = "0";

    public ActionForward protectedExecute(ActionMapping actionMapping,
                                          ActionForm actionForm,
                                          HttpServletRequest request,
                                          HttpServletResponse httpServletResponse)
            throws RBACPermissionDeniedException {
        TaskService taskMgr = ServiceUtil.getTaskService();

        // A license type absent from the map yields a null attribute value.
        Map<LicenseType, Boolean> licenseMap = getUserLicenseMap();
        request.setAttribute("almMode", licenseMap.get(LicenseType.ALM));
        request.setAttribute("scmMode", licenseMap.get(LicenseType.SCM));
        request.setAttribute("devOpsMode", licenseMap.get(LicenseType.DEVOPS));

        ProjectPath path = getProjectPath();
        // A submit is checked with checkPermission against the project's task application folder.
        // A first load uses a general check that ignores licensing and throws if it fails.
        if (isSubmitted()) {
            FolderPath taskApplication = TaskMgrApplication.getApplicationFolder(path);
            AccessControl.checkPermission(request, TaskAppFolderType.CATEGORY_ADMIN.ADMIN, taskApplication);
        } else {
            if (!AccessControl.hasGeneralPermissionIgnoringLicense(request, TaskAppFolderType.CATEGORY_ADMIN.ADMIN, path)) {
                throw new RBACPermissionDeniedException(TaskAppFolderType.CATEGORY_ADMIN.ADMIN);
            }
        }
        TaskStatusRollupPreferenceForm form = (TaskStatusRollupPreferenceForm) actionForm;

        NamedValues taskRollupPreference = taskMgr.getStatusRollupPreferences(
                getProjectPath(), new UserSessionKey[]{getSessionKey()});

        request.setAttribute("selectedLink", "task_general");
        // An empty NamedValues is used when nothing is stored, so the gets and puts below need no
        // null checks.
        if (taskRollupPreference == null) {
            taskRollupPreference = new NamedValues();
        }

        if (isSubmitted()) {

            // Each call writes its key into the loaded preferences, so any other stored keys keep
            // their values when the whole set is saved.
            validatePercentage(form, taskRollupPreference, "task_rollup_alert", form.getAlertPercentage());
            validatePercentage(form, taskRollupPreference, "task_rollup_warning", form.getWarningPercentage());
            validatePercentage(form, taskRollupPreference, "task_rollup_ok", form.getOKPercentage());
            validatePercentage(form, taskRollupPreference, "task_rollup_complete", form.getCompletePercentage());
            validatePercentage(form, taskRollupPreference, "task_rollup_not_started", form.getNotStartedPercentage());

            try {
                taskMgr.setStatusRollupPreferences(
                        getProjectPath(), taskRollupPreference, new UserSessionKey[]{getSessionKey()});
                SessionMessages.addSessionMessage(request, "admin_general_settings.success");
            } catch (InvalidRollupPreferenceException e) {
                SessionMessages.addSessionMessage(request, "admin_general_settings.error");
            }
        } else  // first load
        {
            if (taskRollupPreference.get("task_rollup_alert") != null) {
                // Stored values must be decimal integer strings, or Integer.parseInt throws
                // NumberFormatException; missing keys leave the form's own values.
                form.setAlertPercentage(Integer.parseInt(taskRollupPreference.get("task_rollup_alert")));
            }
            if (taskRollupPreference.get("task_rollup_warning") != null) {
                form.setWarningPercentage(Integer.parseInt(taskRollupPreference.get("task_rollup_warning")));
            }
            if (taskRollupPreference.get("task_rollup_ok") != null) {
                form.setOKPercentage(Integer.parseInt(taskRollupPreference.get("task_rollup_ok")));
            }
            if (taskRollupPreference.get("task_rollup_complete") != null) {
                form.setCompletePercentage(Integer.parseInt(taskRollupPreference.get("task_rollup_complete")));
            }
            if (taskRollupPreference.get("task_rollup_not_started") != null) {
                form.setNotStartedPercentage(Integer.parseInt(taskRollupPreference.get("task_rollup_not_started")));
            }

        }

        return findForward(actionMapping, "admin");
    }

    /**
     * Turns one form percentage into its stored string and writes it under taskType. A value above
     * zero is stored as is, so 40 becomes "40". Zero or below is stored as "0" and the matching
     * form field is set to 0, so -5 is shown and saved as 0.
     */
    private void validatePercentage(TaskStatusRollupPreferenceForm form, NamedValues taskRollupPreference, String taskType, int percentage) {
        String percentageStr = ZERO;

        if (percentage <= 0) {
            // The key picks which form field is zeroed; an unknown key zeroes no field but is
            // still written to the preferences.
            if ("task_rollup_alert".equals(taskType)) {
                form.setAlertPercentage(0);
            } else if ("task_rollup_warning".equals(taskType)) {
                form.setWarningPercentage(0);
            } else if ("task_rollup_ok".equals(taskType)) {
                form.setOKPercentage(0);
            } else if ("task_rollup_complete".equals(taskType)) {
                form.setCompletePercentage(0);
            } else if ("task_rollup_not_started".equals(taskType)) {
                form.setNotStartedPercentage(0);
            }
        } else {
            percentageStr = String.valueOf(percentage);
        }

        taskRollupPreference.put(taskType, percentageStr);
    }
}
