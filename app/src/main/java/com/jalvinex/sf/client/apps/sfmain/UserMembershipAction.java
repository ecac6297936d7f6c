/*
 * Chooses which membership page a project or project-group request goes to, and sets the request
 * attributes that page needs. It first decides whether the user may manage membership: project
 * groups go through an admin permission check, while projects check the manage-membership
 * permission. Six license flags are then exposed for the pages. Users without management
 * permission go to getActionforwardForViewPermission, which requires view permission and picks the
 * users or user-groups roles page. Other users go to the member list or the pending requests page,
 * and a pending-request count is added for tabs other than those two.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ApplicationType;
import com.jalvinex.sf.server.types.EnvironmentType;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.DynaActionForm;

/**
 * This implements preparation actions for UserMembership pages.
 */
public class UserMembershipAction extends AbstractAction {

    /**
     * Tab identifiers compared with getSelectedTab(). The first two are used on the management
     * path, the last two on the view-only path.
     */
    public static final String PROJECT_MEMBERS_TAB = "projectMembers";
    public static final String PENDING_PROJECT_MEMBERS_TAB = "pendingMembers";
    public static final String USERS_TAB = "users";
    public static final String USER_GROUPS_TAB = "userGroups";

    /**
     * {@inheritDoc}
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws InvalidUsernameException,
            RBACPermissionDeniedException, NoSuchObjectException {
        ProjectPath path = getProjectPath();

        // ask RBAC if the user has the required permission
        boolean hasRbacManageMembership = false;
        // hasRbacManageMembership is set to true as soon as the admin check returns, so project
        // groups never take the view-only path.
        if (RequestUtil.isProjectGroup(request)) {
            // project groups require admin permission
            checkGeneralPermissionIgnoringLicense(path, ProjectGroupType.CATEGORY_ADMIN.ADMIN);
            hasRbacManageMembership = true;
        }
        else {
            // check membership permission
            hasRbacManageMembership = AccessControl.hasGeneralPermissionIgnoringLicense(request,
                    ProjectType.CATEGORY_ADMIN.MANAGE_MEMBERSHIP, path);
        }

        Map<LicenseType, Boolean> licenseMap = getUserLicenseMap();
        // Each of these six license keys must be in the map, because a null Boolean fails on
        // unboxing.
        boolean isScmMode = (licenseMap.get(LicenseType.SCM)).booleanValue();
        boolean isAlmMode = (licenseMap.get(LicenseType.ALM)).booleanValue();
        boolean isVcMode = (licenseMap.get(LicenseType.VC)).booleanValue();
        boolean isDevOpsMode = (licenseMap.get(LicenseType.DEVOPS)).booleanValue();
        boolean isCollaborationMode = (licenseMap.get(LicenseType.COLLABORATION)).booleanValue();
        boolean isTrackerMode = (licenseMap.get(LicenseType.TRACKERS)).booleanValue();

        // Set before the permission branch so both the management and view-only pages see them.
        request.setAttribute("almMode", isAlmMode);
        request.setAttribute("scmMode", isScmMode);
        request.setAttribute("vcMode", isVcMode);
        request.setAttribute("devOpsMode", isDevOpsMode);
        request.setAttribute("collaborationMode", isCollaborationMode);
        request.setAttribute("trackerMode", isTrackerMode);
        // Without management permission, no tab or pending-request logic below applies.
        if (!hasRbacManageMembership) {
            return getActionforwardForViewPermission(actionMapping, actionForm, request, path);
        }

        // RBAC permission alone is not enough here. For example, on a hosted site without global
        // edit permission canManageMembership is false even though hasRbacManageMembership is
        // true.
        boolean canManageMembership = (hasGlobalEditPermission() || !isHostedMode()) && hasRbacManageMembership;
        request.setAttribute("canManageMembership", canManageMembership);

        String selectedTab = getSelectedTab();

        // set link
        request.setAttribute("selectedLink", "userMembership");
        // A null, empty or projectMembers tab shows the member list without computing any
        // pending-request count.
        if (StringUtil.isEmpty(selectedTab) || selectedTab.equals(PROJECT_MEMBERS_TAB)) {
            return findForward(actionMapping, "listProjectMembers");
        }
        else if (selectedTab.equals(PENDING_PROJECT_MEMBERS_TAB)) {

            if (canManageMembership) {
                // check if we need to display an error message for
                // attempting to request roles not allowed to apply for
                String roleNotRequestable = request.getParameter("roleNotRequestable");
                // Only the exact string "true" triggers the error; any other value, or no
                // parameter, does not.
                if ("true".equals(roleNotRequestable)) {
                    ActionErrors errors = new ActionErrors();
                    errors.add("notRequestable", new ActionMessage("errors.role.notRequestable"));
                    saveErrors(request, errors);
                }
                return findForward(actionMapping, "listProjectMembershipRequests");
            }
            else {
                // Users who cannot manage requests are sent to the member list with a count of
                // zero rather than to the requests page.
                request.setAttribute("numPendingRequests", new Integer(0));
                return findForward(actionMapping, "listProjectMembers"); // Because user has no permission to check
                // pending requests.
            }

        }
        else {
            if (canManageMembership) {
                RBACService rbac = ServiceUtil.getRBACService();
                try {
                    // Get the number of pending requests, so we know to display the
                    // number for the admin.
                    int pendingAddRequests = getCoreService().getProjectMembershipAddRequestsCount(getProjectKey(),
                            null, true, new UserSessionKey[] { getSessionKey() });
                    // The displayed count is the sum of three counts. For example, 2 add requests,
                    // 1 role request and 0 leave requests gives 3.
                    int roleRequests = rbac.getPendingRoleRequestCount(getProjectKey().getGuid(),
                            new UserSessionKey[] { getSessionKey() });
                    int pendingLeaveRequests = getCoreService().getProjectMembershipRemoveRequestsCount(getProjectKey(),
                            null, true, new UserSessionKey[] { getSessionKey() });
                    request.setAttribute("numPendingRequests", new Integer(pendingAddRequests + roleRequests
                            + pendingLeaveRequests));
                }
                catch (SearchQuerySyntaxException e) {
                    // A query syntax error from the count calls is turned into a system exception.
                    throw new SfSystemException(e);
                }
            }
            else {
                request.setAttribute("numPendingRequests", new Integer(0));
            }
        }
        // Every tab other than projectMembers and pendingMembers ends on the member list.
        return findForward(actionMapping, "listProjectMembers");
    }

    private ActionForward getActionforwardForViewPermission(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, ProjectPath path) throws RBACPermissionDeniedException {
        // Both the VIEW and the INFO VIEW permission on the path are required; lacking either
        // throws permission denied.
        boolean canViewProjectMembers = AccessControl.hasPermission(request, ProjectType.CATEGORY_VIEW.VIEW, path)
                && AccessControl.hasPermission(request, ProjectType.CATEGORY_INFO.VIEW, path);
        if(!canViewProjectMembers) {
            throw new RBACPermissionDeniedException();
        }

        String selectedTab = getSelectedTab();
        // Falls back to the form's selectedTab only when the tab is null. An empty string is kept
        // and later treated as the users tab.
        if (selectedTab == null) {
            // Assumes the mapped form is a DynaActionForm with a selectedTab property.
            DynaActionForm dynaForm = (DynaActionForm)actionForm;
            if (dynaForm != null) {
                selectedTab = (String)dynaForm.get("selectedTab");
            }
        }

        // set link
        request.setAttribute("selectedLink", "userMembership");
        boolean environmentViewPermission = getAccessControlService().hasGeneralPermissionIgnoringLicense(
                getProjectPath(), EnvironmentType.CATEGORY_VIEW.VIEW, new UserSessionKey[] { getSessionKey() });
        request.setAttribute("environmentViewPermission", environmentViewPermission);
        boolean applicationViewPermission = getAccessControlService().hasGeneralPermissionIgnoringLicense(
                getProjectPath(), ApplicationType.CATEGORY_VIEW.VIEW, new UserSessionKey[] { getSessionKey() });
        request.setAttribute("applicationViewPermission", applicationViewPermission);
        request.setAttribute("canViewMemberList", canViewProjectMembers);
        // Precedence is the request parameter, then an existing request attribute, then "false".
        // An attribute already on the request is never overwritten.
        String showProjectAdminMenu = request.getParameter("showProjectAdminMenu");
        if (showProjectAdminMenu == null) {
            showProjectAdminMenu = (String)request.getAttribute("showProjectAdminMenu");
        }
        if (showProjectAdminMenu == null) {
            showProjectAdminMenu = "false";
        }
        if (request.getAttribute("showProjectAdminMenu") == null) {
            request.setAttribute("showProjectAdminMenu", showProjectAdminMenu);
        }
        // An unknown tab value also ends on the users roles page.
        if (StringUtil.isEmpty(selectedTab) || selectedTab.equals(USERS_TAB)) {
            return findForward(actionMapping, "listUsersRoles");
        }
        else if (selectedTab.equals(USER_GROUPS_TAB)) {
            return findForward(actionMapping, "listUserGroupsRoles");
        }
        return findForward(actionMapping, "listUsersRoles");
    }

}
