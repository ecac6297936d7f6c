/*
 * Lists team role memberships behind two project view permissions. After the check it publishes
 * license-mode flags and menu attributes, then forwards to either the users or the user-groups
 * role listing according to the selected tab. The tab comes from the base class first and from the
 * form's `selectedTab` property only when that is null.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.server.types.LicenseType;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * Action that lists the current user/role and usergroup/role memberships in a team.
 */
public class UsersPermissionsAction extends AbstractAction {

    public static final String USERS_TAB = "users";
    public static final String USER_GROUPS_TAB = "userGroups";

    @Override
    @SuppressWarnings({ "LocalVariableOfConcreteClass",
            "IfStatementWithTooManyBranches", "JavaDoc" })
    public ActionForward protectedExecute(ActionMapping actionMapping,
            ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response)
            throws RBACPermissionDeniedException
    {
        // Require view permissions on the project
        ProjectPath path = getProjectPath();
        // Both the view permission and the info view permission are needed; lacking either throws
        // permission denied.
        boolean canViewProjectMembers = AccessControl
                .hasPermission(request, ProjectType.CATEGORY_VIEW.VIEW, path)
                && AccessControl.hasPermission(request,
                        ProjectType.CATEGORY_INFO.VIEW, path);
        if (!canViewProjectMembers) {
            throw new RBACPermissionDeniedException();
        }

        String selectedTab = getSelectedTab();
        if (selectedTab == null) {
            // A null form leaves the tab null, which falls through to the users listing.
            DynaActionForm userGroup = (DynaActionForm) actionForm;
            // Get selected tab from the form
            if (userGroup != null) {
                selectedTab = (String) userGroup.get("selectedTab");
            }
        }

        // Each license type is unboxed into a flag and exposed as a request attribute for the
        // page.
        Map<LicenseType, Boolean> licenseMap = getUserLicenseMap();

        boolean isScmMode = licenseMap.get(LicenseType.SCM);
        boolean isAlmMode = licenseMap.get(LicenseType.ALM);
        boolean isVcMode = licenseMap.get(LicenseType.VC);
        boolean isDevOpsMode = licenseMap.get(LicenseType.DEVOPS);
        boolean isTrackerMode = licenseMap.get(LicenseType.TRACKERS);

        request.setAttribute("almMode", isAlmMode);
        request.setAttribute("scmMode", isScmMode);
        request.setAttribute("vcMode", isVcMode);
        request.setAttribute("devOpsMode", isDevOpsMode);
        request.setAttribute("trackerMode", isTrackerMode);
        request.setAttribute("selectedLink", "usersPermissions");
        request.setAttribute("canViewMemberList", canViewProjectMembers);
        // The request parameter wins, then an existing attribute, then "false". An existing
        // attribute is never overwritten: with no parameter and an attribute "true" it stays
        // "true", while with neither the attribute is set to "false".
        String showProjectAdminMenu =
                request.getParameter("showProjectAdminMenu");
        if (showProjectAdminMenu == null && request
                .getAttribute("showProjectAdminMenu") != null)
        {
            showProjectAdminMenu =
                    (String) request.getAttribute("showProjectAdminMenu");
        }

        if (showProjectAdminMenu == null)
            showProjectAdminMenu = "false";

        if (request.getAttribute("showProjectAdminMenu") == null)
            request.setAttribute("showProjectAdminMenu", showProjectAdminMenu);

        // Only "userGroups" leads to the group listing; "users", any other value, empty or null
        // all lead to `listUsersRoles`.
        if (!StringUtil.isEmpty(selectedTab)) {
            if (selectedTab.equals(USERS_TAB)) {
                return findForward(actionMapping, "listUsersRoles");
            }
            else if (selectedTab.equals(USER_GROUPS_TAB)) {
                return findForward(actionMapping, "listUserGroupsRoles");
            }
            else {
                return findForward(actionMapping, "listUsersRoles");
            }
        }
        else {
            return findForward(actionMapping, "listUsersRoles");
        }

    }

}
