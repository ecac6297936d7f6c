/*
 * Handles the form that sets a project's default access level, either showing the current level or
 * applying a submitted one. A request is refused unless it passes three checks in turn: in hosted
 * mode only a logged-in super user may continue, the caller must have project admin permission,
 * and a non-super user is stopped when the configuration makes project access non-editable. The
 * current level is read once and used in both branches. A submit compares it with the form value
 * and calls the access control service only when the two differ, and a plain view loads it into
 * the form.
 */
package com.jalvinex.sf.client.apps.rbac;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.access.rbac.RBACConstants;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.access.rbac.CannotEditProjectAccessException;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * Configures default access permissions for a project.
 * 
 */
public class EditDefaultAccessPermissionsAction extends AbstractAction {

    /**
     * Returns the "success" forward after a submit and the "edit" forward for a plain view; both
     * paths work on the project and session key of the current request.
     */
    public ActionForward protectedExecute(ActionMapping actionMapping,
            ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) throws RBACPermissionDeniedException,
            CannotEditProjectAccessException {

        ProjectKey projectKey = getProjectData().key();
        DynaActionForm form = (DynaActionForm)actionForm;
        UserSessionKey clsKey = getSessionKey();

        // Read once because both the hosted-mode check and the editability check depend on it; a
        // super user passes the editability check even when project access is configured as
        // non-editable.
        boolean isSuperUser =
                SessionManager.getUserData(request).getIsSuperUser();
        ConfigurationDO config = SfConfiguration.getConfiguration();

        // in hosted mode, only logged-in super users have permission
        if (config.getIsHostedMode()
                && (!SessionManager.isLoggedIn(request.getSession()) || (!isSuperUser))) {
            throw new RBACPermissionDeniedException();
        }

        // Runs after the hosted-mode check, so in hosted mode a non-super user is refused before
        // the admin permission is looked up.
        AccessControl.checkPermission(request, ProjectType.CATEGORY_ADMIN.ADMIN);

        // check if editable
        if (!isSuperUser && !config.getProjectAccessEditable()) {
            throw new CannotEditProjectAccessException();
        }

        // Get the current access of the project.
        Integer currentAccessLevel = getAccessControlService()
                .getProjectAccessLevel(projectKey, new UserSessionKey[] {clsKey});

        // Process the user's update of the access permissions, if necessary.
        if (isSubmitted()) {
            // Passed to the "success" forward so the page it leads to carries the tab name
            // "defaultAccessPermissions" with it.
            Map parameters = new HashMap();
            parameters.put("selectedTab", "defaultAccessPermissions");

            // The same form field that the view branch fills with the current level, so an
            // unchanged submission compares equal and only gets the "unchanged" message.
            Integer accessLevel = (Integer)form.get("Project_view_view");
            if (accessLevel.equals(currentAccessLevel)) {
                // Access level has not changed.
                SessionMessages
                        .addSessionMessage(request,
                                "edit_default_access_permissions.access_level_unchanged.success");
            }
            else {
                // Only the three constants lead to a service call: the "all" class makes the
                // project public, the "member" class makes it private, and the "unrestricted"
                // class makes it a gated community.
                try {
                    // Check to see what the new access level is.
                    if (accessLevel
                            .equals(RBACConstants.DEFAULT_USER_CLASS_ALL)) {
                        // Set class level to public access.
                        getAccessControlService().makeProjectPublic(projectKey, new UserSessionKey[] {clsKey});
                    }
                    else if (accessLevel
                            .equals(RBACConstants.DEFAULT_USER_CLASS_MEMBER)) {
                        // Set class level to private access.
                        getAccessControlService().makeProjectPrivate(projectKey, new UserSessionKey[] {clsKey});
                    }
                    else if (accessLevel
                            .equals(RBACConstants.DEFAULT_USER_CLASS_UNRESTRICTED)) {
                        // Set class level to gated community access.
                        getAccessControlService().makeProjectGatedCommunity(projectKey, new UserSessionKey[] {clsKey});
                    }
                }
                catch (NoSuchObjectException e) {
                    // A missing project or object at this point is rethrown as a system error
                    // instead of a permission or edit exception.
                    throw new SfSystemException(e);
                }

                SessionMessages
                        .addSessionMessage(request,
                                "edit_default_access_permissions.access_level_changed.success");
            }
            return findForward(actionMapping, "success", parameters);
        }
        else {
            // Display the view.
            form.set("Project_view_view", currentAccessLevel);
            // The view branch writes currentAccessLevel into the form before forwarding, so the
            // page opens with the level the service reports now.
            return findForward(actionMapping, "edit");
        }
    }
}
