/*
 * Handles the notification tab of the project's task administration page. Only users with the
 * admin general permission get through, and a first load just forwards to the admin page. On
 * submit it loads the project's stored alert preferences or starts a new object, overwrites each
 * setting from AdminAlertForm, saves the result and picks a success or error session message from
 * the collected errors.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.taskmgr.TaskAlertPreferenceDO;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.TaskAppFolderType;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AdminAlertAction extends AbstractAction {

    /**
     * Saves the submitted preferences built from the form, even when some user ids were rejected.
     * Those errors reach the user only as the general error session message.
     */
    public ActionForward protectedExecute(ActionMapping mapping,
                                          ActionForm form,
                                          HttpServletRequest request,
                                          HttpServletResponse response) throws InvalidPathException, RBACPermissionDeniedException {
        // Checked before anything else, so even the first load is refused without admin
        // permission.
        if (!AccessControl.hasGeneralPermission(request, TaskAppFolderType.CATEGORY_ADMIN.ADMIN)) {
            throw new RBACPermissionDeniedException();
        }
        // Both forwards use this map, so the admin page always reopens on the notify tab.
        Map paramMap = new HashMap();
        paramMap.put("selectedTab", "notify");
        // Nothing is saved on first load; the page shows the stored settings (AdminAlertController).
        if (!isSubmitted()) {
            return findForward(mapping, "admin", paramMap);
        }
        TaskService taskMgr = ServiceUtil.getTaskService();
        ActionErrors errors = new ActionErrors();
        TaskAlertPreferenceDO taskAlertPreferences =
                taskMgr.getAlertPreferences(getProjectPath(), new UserSessionKey[]{getSessionKey()});
        // With no stored preferences the fields below are filled on a fresh object.
        if (taskAlertPreferences == null) {
            taskAlertPreferences = new TaskAlertPreferenceDO();
        }

        AdminAlertForm adminForm = (AdminAlertForm) form;

        taskAlertPreferences.setProjectPath(getProjectPath());
        taskAlertPreferences.setSendAlerts(adminForm.isSendAlerts());
        taskAlertPreferences.setDaysOverdue(adminForm.getDaysOverdue());
        taskAlertPreferences.setSendToUsers(adminForm.isSendToUsers());
        // The list is split on commas only, so "u1,u2" gives two entries and spaces around an id
        // stay in it. If any id is unknown the exception skips setUserIds, so the user list loaded
        // from storage is saved unchanged.
        if (!StringUtil.isEmpty(adminForm.getUsers())) {
            String unparsedUserids = adminForm.getUsers();
            try {
                UserKey[] userKeyValues =
                        getUserService().assertAndConvertToUserKey(unparsedUserids.split(","), new UserSessionKey[]{getSessionKey()});
                taskAlertPreferences.setUserIds(userKeyValues);
            } catch (NoSuchObjectException e) {
                errors.add("username",
                        new ActionError("error.invalid_user", e.getErrorMessage()));
            }
        } else {
            taskAlertPreferences.setUserIds(null);
        }
        taskAlertPreferences.setSendToRole(adminForm.isSendToRole());
        // A null role id clears the stored role; any other value replaces it.
        if (adminForm.getRoleId() != null) {
            taskAlertPreferences.setRoleId(new RoleKey(adminForm.getRoleId()));
        } else {
            taskAlertPreferences.setRoleId(null);
        }
        taskAlertPreferences.setSendToCreator(adminForm.isSendToCreator());

        taskMgr.setAlertPreferences(taskAlertPreferences, new UserSessionKey[]{getSessionKey()});

        if (errors.isEmpty()) {
            SessionMessages.addSessionMessage(request, "admin_general_settings.alert.success");
        } else {
            SessionMessages.addSessionMessage(request, "admin_general_settings.alert.error");
        }
        return findForward(mapping, "admin", paramMap);
    }
}
