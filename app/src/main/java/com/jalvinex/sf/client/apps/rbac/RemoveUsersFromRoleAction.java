package com.jalvinex.sf.client.apps.rbac;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.access.rbac.RoleUserList;
import com.jalvinex.sf.server.services.access.rbac.RoleUserRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.RoleType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Responsible for removing users from roles.
 */
public class RemoveUsersFromRoleAction extends AbstractAction
{
    public static final String ADD_USER = "adduser";

    /**
     * Checks permission first, even when nothing was submitted. A plain render forwards back to
     * the role's members tab. A submit removes those selected users who are current members of the
     * role.
     */
    public ActionForward protectedExecute(ActionMapping actionMapping, final ActionForm actionForm,
            final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse)
            throws RoleNotFoundException, RBACPermissionDeniedException, NoSuchObjectException {
        RoleUsersForm roleUsers = (RoleUsersForm) actionForm;
        String roleid = roleUsers.getRoleid();

        // Without a role id nothing can be checked, so the user goes back to the roles tab with an
        // error.
        if (roleid == null || "".equals(roleid)) {
            SessionMessages.addSessionMessage(httpServletRequest, new BundledActionMessage("error.no_role_id", "rbac"));

            Map paramLocal = new HashMap();
            paramLocal.put("selectedTab", "roles");

            return findForward(actionMapping, "userMembership", paramLocal); // $NON-NLS-1$
        }

        RBACService rbacService = ServiceUtil.getRBACService();
        RoleKey roleKey = new RoleKey(roleid);

        // need to check permission for related roles
        RoleDO roleData = rbacService.getRole(roleKey, new UserSessionKey[] { getSessionKey() });

        // A role's createdInProject's path and current project path both equal to Project type
        // means that this role can be treated as a direct created roles
        boolean directRole = getProjectPath().getPathString().equals(
                roleData.getCreatedInProject().getProjectPathString())
                && "Project".equals(roleData.getType());

        // In a project group only group ADMIN is checked, whatever the role's origin.
        if (RequestUtil.isProjectGroup(httpServletRequest)) {
            checkGeneralPermission(getProjectPath(), ProjectGroupType.CATEGORY_ADMIN.ADMIN);
        } else {
            // roles created in a project using the project role page whoever has REMOVE_USER permission on a role can
            // control its users.
            // in this case, the related role must be a far related role from inherited hierarchy
            if (directRole) {
                // A direct role is checked against REMOVE_USER on the role itself.
                AccessControl.checkPermission(httpServletRequest, RoleType.CATEGORY_EDIT.REMOVE_USER, roleKey);
            }
            // role created outside of this project or site, only user having 'REMOVE_USER' on this project (group) can
            // add a role user to this role.
            // this includes far related roles that created outside of inherited hierarchy and all near related roles
            // only user having 'REMOVE_USER' on SYSTEM_ROOT resource can control site role.
            else {
                // check permission general role
                if (roleData.getRoleType().equals("Site")) {
                    checkGeneralSiteWidePermission(RoleType.CATEGORY_EDIT.REMOVE_USER);
                } else {
                    // getting an admin of either a project node or site
                    AccessControl.checkGeneralPermission(httpServletRequest, RoleType.CATEGORY_EDIT.REMOVE_USER);
                }
            }
        }

        String[] usernames = ListSelectUtil.getSelectedItems(httpServletRequest);

        if (!isSubmitted()) {
            Map paramLocal = new HashMap();
            paramLocal.put("roleid", roleid);
            paramLocal.put("selectedTab", "members");

            return findForward(actionMapping, "edit", paramLocal); // $NON-NLS-1$
        }

        // A missing or empty selection removes nothing and reports an error on the members tab.
        if (usernames == null || usernames.length == 0) {
            Map paramLocal = new HashMap();

            paramLocal.put("roleid", roleid); // $NON-NLS-1$
            paramLocal.put("selectedTab", "members");
            SessionMessages.addSessionMessage(httpServletRequest, "error.no_users_selected"); // $NON-NLS-1$

            return findForward(actionMapping, "edit", paramLocal); // $NON-NLS-1$
        } else {
            UserSessionKey sessionKey = getSessionKey();

            ProjectPath projectPath = null;

            // Site role membership lives at the root path, so both the lookup and the removal use
            // it, not the current project path.
            if ("Site".equals(roleData.getRoleType())) projectPath = ProjectPath.ROOT_PROJECT_PATH;
            else projectPath = getProjectPath();

            RoleUserList memberList = null;
            try {
                // Null search arguments return the full member list, not a filtered one.
                memberList = rbacService.getUsers(roleKey, projectPath, null,
                        null, new UserSessionKey[] { sessionKey });
            } catch (SearchQuerySyntaxException e) {
                // should never happen as the query spec is null
                throw new SfSystemException(e);
            }

            // Only usernames found here are removed; selected names that are not members are
            // skipped without a message.
            ArrayList selectableMembers = new ArrayList();

            for (Iterator iter = memberList.iterator(); iter.hasNext();) {
                RoleUserRow memberRow = (RoleUserRow) iter.next();
                selectableMembers.add(memberRow.getUsername());
            }

            // The child project path cache stays on only for this loop. The finally block turns it
            // off again even when a removal throws.
            try {
                // enable the cache
                getCoreService().setCacheUsageForChildProjectPaths(true, new UserSessionKey[] { sessionKey });

                // go through the list of users to be changed
                for (int i = 0; i < usernames.length; i++) {
                    String username = usernames[i];

                    // check whether the user is member of the role
                    if (selectableMembers.contains(username)) {
                        try {
                            // A NoSuchObjectException stops the loop; users already removed stay
                            // removed and keep their success messages.
                            rbacService.removeUser(username, roleKey, projectPath, new UserSessionKey[] { sessionKey });

                            SessionMessages.addSessionMessage(httpServletRequest, new BundledActionMessage(
                                    "RemoveUsersFromRoleAction.success", "rbac", username));
                        } catch (NoSuchObjectException e) {
                            throw new SfSystemException(e);
                        }
                    }
                }
            }
            // disable the cache and clean it up
            finally {
                getCoreService().setCacheUsageForChildProjectPaths(false, new UserSessionKey[] { sessionKey });
            }

            Map params = new HashMap();
            params.put("selectedTab", "members"); // $NON-NLS-1$
            params.put("roleid", roleid);

            return findForward(actionMapping, "edit", params); // $NON-NLS-1$
        }
    }
}
