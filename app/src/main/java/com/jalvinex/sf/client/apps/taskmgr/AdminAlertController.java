/*
 * Prepares the task alert admin tile. It loads the project's roles and the stored task alert
 * preferences through the RBAC and task services, using the current user's session key. It copies
 * those preferences into an AdminAlertForm and publishes several request attributes for the page:
 * the form's state map, the role list, any selected users and the task view operation. When no
 * preferences are stored, only the roles and the view operation are published.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.taskmgr.TaskAlertPreferenceDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserListFilter;
import com.jalvinex.sf.server.types.TaskType;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class AdminAlertController implements Controller {

    public void perform(ComponentContext tileContext,
                        HttpServletRequest request,
                        HttpServletResponse response,
                        ServletContext servletContext)
            throws ServletException {
        RBACService rbac = ServiceUtil.getRBACService();
        TaskService taskMgr = ServiceUtil.getTaskService();

        // Roles are fetched before the preference check, so the role list is published even when
        // no preferences exist.
        RoleList roleList = rbac.listRolesByProject(RequestUtil.getProjectPath(request),
                false,
                new UserSessionKey[]{SessionManager.getUserSessionKey(request)});

        TaskAlertPreferenceDO taskAlertPreferences =
                taskMgr.getAlertPreferences(RequestUtil.getProjectPath(request), new UserSessionKey[]{SessionManager.getUserSessionKey(request)});
        if (taskAlertPreferences != null) {
            AdminAlertForm form = new AdminAlertForm();
            // A reset with a null mapping clears every field and then restores any state map
            // already in the request; the setters below then overwrite the fields with the stored
            // values.
            form.reset(null, request);

            form.setSendAlerts(taskAlertPreferences.getSendAlerts());
            form.setDaysOverdue(taskAlertPreferences.getDaysOverdue());
            form.setSendToRole(taskAlertPreferences.getSendToRole());
            // A missing role key leaves the role id null rather than failing on getGuid.
            if (taskAlertPreferences.getRoleId() != null) {
                form.setRoleId(taskAlertPreferences.getRoleId().getGuid());
            } else {
                form.setRoleId(null);
            }
            form.setSendToUsers(taskAlertPreferences.getSendToUsers());
            // User keys become their GUID strings to feed an ID in-filter. The form's users field
            // is not filled here; the matching users go out as the userList attribute instead.
            UserKey[] ids = taskAlertPreferences.getUserIds();
            if (ids != null) {
                String[] userIds = new String[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    UserKey id = ids[i];
                    userIds[i] = id.getGuid();
                }

                UserList userList = null;
                try {
                    userList = ServiceUtil.getUserService().listUsers(
                            StringFilter.newInFilter(UserListFilter.ID, userIds), false,
                            new UserSessionKey[]{SessionManager.getUserSessionKey(request)});
                } catch (SearchQuerySyntaxException e) {
                    // A search syntax error from the in-filter is rethrown unchecked as
                    // SfSystemException.
                    throw new SfSystemException(e);
                }
                request.setAttribute("userList", userList);
            }
            form.setSendToCreator(taskAlertPreferences.getSendToCreator());

            // Publishing the state map lets a later reset of an AdminAlertForm during this request
            // restore these values.
            request.setAttribute(AdminAlertForm.FORM_STATE_ATTRIBUTE, form.getState());
        }
        request.setAttribute("roles", roleList);
        request.setAttribute("taskViewOperation", TaskType.CATEGORY_VIEW.VIEW);
    }
}
