/*
 * Handles the permissions administration page for three kinds of path: the site-wide projects
 * branch, a project group and an ordinary project. The site-wide branch returns at once with a
 * forward to "siteRole", passing on at most a tab choice. The other two branches each run their
 * own permission check. They then share one path that puts the role-management flag, project group
 * data, license modes, left-nav list and project id into request attributes before forwarding to
 * "permissionAdmin".
 */
package com.jalvinex.sf.client.apps.rbac;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.types.LicenseType;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Permissions Administration. Can be used for both global roles and Project
 * Group roles
 */
public class PermissionAdminAction extends AbstractAction
{
    private static final Logger smLogger = Logger.getLogger(PermissionAdminAction.class);

    /**
     * The return value depends on the path. Only the site-wide branch returns "siteRole". Any
     * other path either throws RBACPermissionDeniedException from its check or ends at the
     * "permissionAdmin" forward.
     */
    public ActionForward protectedExecute(ActionMapping actionMapping, final ActionForm actionForm,
            final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse)
            throws RBACPermissionDeniedException {
        ProjectPath projectPath = getProjectPath();
        HashMap paramLocal = new HashMap();

        // Only the two recognized tab values are copied into the forward parameters. For example,
        // selectedTab=foo leaves paramLocal empty. This branch returns before any request
        // attributes below are set.
        if (projectPath.equals(ProjectPath.PROJECTS_BRANCH)) {
            // site-wide administration
            if ("siteWideRoles".equals(httpServletRequest.getParameter("selectedTab"))) {
                paramLocal.put("selectedTab", "siteWideRoles");
            } else if ("globalRoles".equals(httpServletRequest.getParameter("selectedTab"))) {
                paramLocal.put("selectedTab", "globalRoles");
            }

            return findForward(actionMapping, "siteRole", paramLocal);
        } else if (RequestUtil.isProjectGroup(httpServletRequest)) {
            // Project groups are gated on the project-group ADMIN permission on this path rather
            // than on role edit rights.
            checkGeneralPermission(projectPath, ProjectGroupType.CATEGORY_ADMIN.ADMIN);
        } else {
            // normal user is only checked by whether a project admin can add or remove users from roles.
            if (!AccessControl.hasGeneralPermissionIgnoringLicense(httpServletRequest, RoleType.CATEGORY_EDIT.ADD_USER,
                    projectPath)
                    && !AccessControl.hasGeneralPermissionIgnoringLicense(httpServletRequest,
                            RoleType.CATEGORY_EDIT.REMOVE_USER, projectPath)) {
                // Either ADD_USER or REMOVE_USER is enough to open the page. The exception is
                // thrown only when the user holds neither, both checked while ignoring license.
                throw new RBACPermissionDeniedException();
            }
        }

        // This flag uses the license-aware check with EDIT, unlike the license-ignoring checks
        // above. A user who passed the gate may still see canManageUserRoles as false.
        boolean canManageUserRoles = AccessControl.hasGeneralPermission(httpServletRequest,
                RoleType.CATEGORY_EDIT.EDIT);
        httpServletRequest.setAttribute("canManageUserRoles", Boolean.valueOf(canManageUserRoles));
        boolean isProjectGroup = RequestUtil.isProjectGroup(httpServletRequest);

        if (isProjectGroup) {
            ProjectDO projectGroupData = null;

            try {
                projectGroupData = getCoreService().getProjectData(getProjectKey(),
                        new UserSessionKey[] { getSessionKey() });
            } catch (NoSuchObjectException e) {
                // The error is logged and not rethrown. In that case "projectGroupData" is still
                // set below, with a null value.
                smLogger.error(e.getMessage(), e);
            }

            httpServletRequest.setAttribute("projectGroupData", projectGroupData);
        }

        httpServletRequest.setAttribute("isProjectGroup", Boolean.valueOf(isProjectGroup));
        httpServletRequest.setAttribute("selectedLink", "permissionAdmin");

        // we need access the role tiles in jsp file
        Map<LicenseType, Boolean> licenseMap = this.getUserLicenseMap();
        // Each license type becomes its own boolean attribute so the JSP can pick which role tiles
        // to show.
        boolean isAlmMode = licenseMap.get(LicenseType.ALM).booleanValue();
        boolean isScmMode = licenseMap.get(LicenseType.SCM).booleanValue();
        boolean isDevOpsMode = licenseMap.get(LicenseType.DEVOPS).booleanValue();
        boolean isCollaborationMode = licenseMap.get(LicenseType.COLLABORATION).booleanValue();
        boolean isTrackerMode = licenseMap.get(LicenseType.TRACKERS).booleanValue();

        httpServletRequest.setAttribute("almMode", Boolean.valueOf(isAlmMode));
        httpServletRequest.setAttribute("scmMode", Boolean.valueOf(isScmMode));
        httpServletRequest.setAttribute("devOpsMode", Boolean.valueOf(isDevOpsMode));
        httpServletRequest.setAttribute("collaborationMode", Boolean.valueOf(isCollaborationMode));
        httpServletRequest.setAttribute("trackerMode", Boolean.valueOf(isTrackerMode));

        // for the left nav
        String displayList = httpServletRequest.getParameter("displayList"); //$NON-NLS-1$

        // The list name is resolved in order: request parameter, then request attribute, then the
        // default "global".
        if (displayList == null) {
            displayList = (String) httpServletRequest.getAttribute("displayList"); //$NON-NLS-1$
        }

        if (displayList == null) {
            displayList = "global"; //$NON-NLS-1$
        }

        // An attribute that already exists is never overwritten. For example, with parameter
        // "project" and attribute "x", the JSP still sees "x".
        if (httpServletRequest.getAttribute("displayList") == null) { //$NON-NLS-1$
            httpServletRequest.setAttribute("displayList", displayList); //$NON-NLS-1$
        }

        httpServletRequest.setAttribute("projectId", getProjectData().getId());

        return findForward(actionMapping, "permissionAdmin");
    }
}
