/*
 * Shows and saves a role's title, description, requestable, block-recurse and auto-grant settings
 * through one Struts action. A first request reads the role id from the "roleid" parameter and
 * fills the form, while a submit reads it from the bound form and writes the changes back through
 * the RBAC service. Both paths load the role and its auto-grant state, decide whether the current
 * project path is the role's home context, and call checkPermission before anything is shown or
 * saved. getAutoGrantValue turns the hidden auto-grant field into the boolean used by the save
 * step.
 */
package com.jalvinex.sf.client.apps.rbac;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NameAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.client.common.WidgetParams;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.access.rbac.RoleNotRequestableException;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.RoleType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The <code>EditRoleInformationAction</code> class displays and saves the title, description, requestable,
 * block-recurse and auto-grant settings of a role.
 */
public class EditRoleInformationAction extends AbstractAction {
    /**
     * Returns the input page on a first visit, a success forward carrying the role id after a
     * save, or the roles tab of the user membership page when the role cannot be found; permission
     * denials propagate to the caller.
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException {
        String roleId = null;
        EditRoleInformationForm form = (EditRoleInformationForm) actionForm;
        RBACService rbac = ServiceUtil.getRBACService();
        // Register the widget fields
        WidgetParams.registerParameter(request, "roleid");
        // On submit the role id comes from the form
        if (isSubmitted()) {
            roleId = form.getRoleid();
        } else {
            // retrieve the role id from the request, which is only passed in the first request
            roleId = request.getParameter("roleid");
        }
        // if we have no role id
        if (StringUtil.isEmpty(roleId)) {
            // A missing id, from either source, is reported as a session message and the user is
            // sent to the user membership page with the roles tab selected.
            SessionMessages.addSessionMessage(request, new BundledActionMessage("error.no_role_id", "rbac"));
            Map paramMap = new HashMap();
            paramMap.put("selectedTab", "roles");
            return findForward(actionMapping, "userMembership", paramMap);
        }
        RoleDO roleData = null;
        boolean isRoleAutoGranted;
        try {
            // Both lookups run before any permission check, so an id that does not resolve ends in
            // the same roles-tab forward as a missing id.
            roleData = rbac.getRole(new RoleKey(roleId), new UserSessionKey[] {getSessionKey()});

            // The auto-grant state is read for the current project key; on submit it is also the
            // default that getAutoGrantValue falls back on.
            isRoleAutoGranted = rbac.isRoleAutoGranted(roleId, getProjectKey(), new UserSessionKey[] {getSessionKey()});

            // set the role into the request
            request.setAttribute("role", roleData);
            request.setAttribute("isProjectGroup", RequestUtil.isProjectGroup(request));
            request.setAttribute("roleAutoGrant", isRoleAutoGranted);
        } catch (RoleNotFoundException e) {
            SessionMessages.addSessionMessage(request, new BundledActionMessage("error.no_role_id", "rbac"));
            Map paramMap = new HashMap();
            paramMap.put("selectedTab", "roles");
            return findForward(actionMapping, "userMembership", paramMap);
        }
        // check if scope is top-level project
        boolean isAdminPage = getProjectPath().equals(ProjectPath.PROJECTS_BRANCH);
        // check if scopes are equal.
        boolean isWithinSameProjectContext = roleData.getCreatedInProject().equals(getProjectPath());
        // Role types are compared as plain strings; any type other than "Global" or "Site" is
        // treated as a project role below.
        boolean isGlobalRole = roleData.getRoleType().equals("Global");
        boolean isSiteWideRole = roleData.getRoleType().equals("Site");
        // if role if global or site wide then under system level, the role is editable otherwise not.
        if (isSiteWideRole || isGlobalRole) {
            // For Global and Site roles the creating project is ignored, and they count as in
            // context only on the top projects branch; for example, a Global role opened from a
            // project page gets false here, so its requestable flag is not saved.
            isWithinSameProjectContext = ProjectPath.PROJECTS_BRANCH.equals(getProjectPath());
        }
        // isAdminPage and the Site-role context test compare the same two paths, so this branch is
        // taken for any Site role opened outside the top projects branch; it sets a session flag
        // and forwards to success instead of showing the editor.
        if (!isAdminPage && !isWithinSameProjectContext && isSiteWideRole) {
            HttpSession session = request.getSession();
            session.setAttribute("canNotEditRole", "Site");
            Map paramMap = new HashMap();
            paramMap.put("roleid", roleId);
            return findForward(actionMapping, "success", paramMap);
        }
        if (isSiteWideRole) {
            request.setAttribute("roleType", "site");
        } else if (isGlobalRole) {
            request.setAttribute("roleType", "Global");
        } else {
            request.setAttribute("roleType", "Project");
        }

        // Exposed so the page can tell whether the requestable setting applies.
        request.setAttribute("isWithinSameProjectContext", isWithinSameProjectContext);
        // set the correct security permission context for edit role permission
        ProjectPath projectPath = getProjectPath();
        // Outside the role's own context, permission is checked against the project where the role
        // was created rather than the current one.
        if (!isWithinSameProjectContext) {
            projectPath = roleData.getCreatedInProject();
            // No user can be allowed to edit a role in create a project, unless the user
            // has permission in the project itself
            checkPermission(request, projectPath, RoleType.CATEGORY_EDIT.EDIT, roleData.key());
        } else {
            checkPermission(request, projectPath, RoleType.CATEGORY_EDIT.EDIT, roleData.key());
        }
        // On submit the loaded role is changed in memory; requestable is copied only when in
        // context, so other roles keep their stored value.
        if (isSubmitted()) {
            roleData.setTitle(form.getTitle());
            roleData.setDescription(form.getDescription());
            if (isWithinSameProjectContext) {
                roleData.setRequestable(form.isRequestable());
            }
            // set the role into the request
            request.setAttribute("role", roleData);
            // saveRole runs first, so a failure there stops the block-recurse and auto-grant
            // writes; a failure in those later calls comes after the role has already been saved.
            try {
                rbac.saveRole(roleData, new UserSessionKey[] {getSessionKey()});
                // save the block recurse value
                rbac.setBlockRecurse(form.getRoleid(), form.isBlockRecurse(), new UserSessionKey[] {getSessionKey()});
                // save the auto grant details...
                if (!isSiteWideRole && form.isRequestable() && !ProjectPath.PROJECTS_BRANCH.equals(getProjectPath())) {
                    // Auto-grant is written only for non-Site roles that the form marks
                    // requestable and only outside the top branch; for example, a project role
                    // saved from a project page with the hidden field set to "on" is stored as
                    // auto-granted.
                    rbac.makeRoleAutoGranted(form.getRoleid(), getProjectKey(),
                            getAutoGrantValue(request, isRoleAutoGranted), new UserSessionKey[] {getSessionKey()});
                }
                // Display a success message
                SessionMessages.addSessionMessage(request, "rbac", "role.edited.success");
                Map paramMap = new HashMap();
                paramMap.put("roleid", roleId);
                return findForward(actionMapping, "success", paramMap);
            } catch (RoleNotFoundException e) {
                SessionMessages.addSessionMessage(request, new BundledActionMessage("error.no_role_id", "rbac"));
                Map paramMap = new HashMap();
                paramMap.put("selectedTab", "roles");
                return findForward(actionMapping, "userMembership", paramMap);
            } catch (VersionMismatchException e) {
                // The role changed after it was loaded; the input page is shown again with an
                // error message.
                SessionMessages.addSessionMessage(request, new BundledActionMessage("error.versionMismatch", "rbac"));
                return findInputForward(actionMapping);
            } catch (NameAlreadyExistsException e) {
                // A clashing title is reported through request-scoped ActionErrors on the input
                // page rather than as a session message.
                ActionErrors errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new BundledActionMessage("errors.roleAlreadyExists", "rbac"));
                saveErrors(request, errors);
                return findInputForward(actionMapping);
            } catch (RoleNotRequestableException e) {
                // Returns to the input page with the role id and adds no message.
                Map paramMap = new HashMap();
                paramMap.put("roleid", roleId);
                return findInputForward(actionMapping, paramMap);
            }
        } else {
            // A first visit fills the form from the stored role, so the page shows the current
            // values.
            form.setTitle(roleData.getTitle());
            form.setDescription(roleData.getDescription());
            form.setBlockRecurse(roleData.getBlockRecurse());
            form.setRequestable(roleData.getRequestable());
            form.setAutoGrant(isRoleAutoGranted);
            return findInputForward(actionMapping);
        }
    }

    /**
     * Takes the first value of the autoGrant_hidden parameter and returns true only for "on" or
     * "true" in any letter case; when the parameter is absent, the passed default decides. For
     * example, "ON" gives true, "false" gives false, and no parameter with a default of true gives
     * true.
     */
    private boolean getAutoGrantValue(HttpServletRequest request, boolean defaultValue) {
        String autoGrantFieldValue = String.valueOf(defaultValue);

        HashMap requestParamMap = (HashMap) request.getParameterMap();

        if (requestParamMap.containsKey("autoGrant_hidden")) {
            autoGrantFieldValue = ((String[]) requestParamMap.get("autoGrant_hidden"))[0];
        }

        return ("on".equalsIgnoreCase(autoGrantFieldValue) || "true".equalsIgnoreCase(autoGrantFieldValue));

    }

    /**
     * Publishes isProjectGroup for the view and then checks access. In a project group, the user
     * needs project group admin on the current path, whatever the role. Otherwise, role edit
     * permission on the given path is tried, and a denial is waived when the user has project
     * admin on the current path, ignoring license. Any denial that is not waived is thrown as a
     * new RBACPermissionDeniedException.
     */
    private void checkPermission(HttpServletRequest request, ProjectPath projectPath, Operation operation, RoleKey roleId)
            throws RBACPermissionDeniedException {
        boolean isProjectGroup = RequestUtil.isProjectGroup(request);
        request.setAttribute("isProjectGroup", isProjectGroup);
        if (isProjectGroup) {
            checkGeneralPermission(getProjectPath(), ProjectGroupType.CATEGORY_ADMIN.ADMIN);
        } else {
            try {
                checkPermissionBasedOnProjectOrSiteWide(request, projectPath, operation, roleId);
            } catch (RBACPermissionDeniedException e) {
                if (!AccessControl.hasGeneralPermissionIgnoringLicense(request, ProjectType.CATEGORY_ADMIN.ADMIN,
                        getProjectPath())) {
                    throw new RBACPermissionDeniedException();
                }
            }
        }
    }
}
