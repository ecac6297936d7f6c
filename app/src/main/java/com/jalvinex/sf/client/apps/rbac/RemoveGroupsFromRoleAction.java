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
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.group.GroupRow;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.RoleType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Responsible for removing groups from roles.
 */
public class RemoveGroupsFromRoleAction extends AbstractAction
{
    /**
     * Checks permission first, even when nothing was submitted. A plain render forwards back to
     * the role's groups tab. A submit removes each selected group from the role.
     */
    public ActionForward protectedExecute(ActionMapping actionMapping, final ActionForm actionForm,
            final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse)
            throws RoleNotFoundException, RBACPermissionDeniedException, NoSuchObjectException {
        String roleId = httpServletRequest.getParameter("roleid");

        // need to check permission for related roles
        RBACService rbacService = ServiceUtil.getRBACService();
        // Any role id reaches the service; an unknown id surfaces as RoleNotFoundException before
        // any permission check.
        RoleDO role = rbacService.getRole(new RoleKey(roleId), new UserSessionKey[] { getSessionKey() });
        RoleKey roleKey = role.key();

        // A role's createdInProject's path and current project path both equal to Project type
        // means that this role can be treated as a direct created roles
        boolean directRole = getProjectPath().getPathString().equals(role.getCreatedInProject().getProjectPathString())
                && "Project".equals(role.getType());

        // In a project group only group ADMIN is checked, whether or not the role is direct.
        if (RequestUtil.isProjectGroup(httpServletRequest)) {
            checkGeneralPermission(getProjectPath(), ProjectGroupType.CATEGORY_ADMIN.ADMIN);
        } else {
            // roles created in a project using the project role page whoever has ADMIN permission on a role can
            // control its permission.
            // in this case, the related role must be a far related role from inherited hierarchy
            if (directRole) {
                AccessControl.checkPermission(httpServletRequest, RoleType.CATEGORY_ADMIN.ADMIN, role.key());
            }
            // role created outside of this project or site, only user having 'ADMIN' on this project (group) can
            // control related role.
            // this includes far related roles that created outside of inherited hierarchy and all near related roles
            // only user having 'ADMIN' on SYSTEM_ROOT resource can control site role. There is no group related
            // roles anyway
            else {
                // so the role hierarchy created within the project hierarchy
                // ADMIN permission on that hierarchy can be necessary and sufficient to control related roles
                AccessControl.checkGeneralPermission(httpServletRequest, RoleType.CATEGORY_ADMIN.ADMIN);
            }
        }

        String[] groups = ListSelectUtil.getSelectedItems(httpServletRequest);

        // Not submitted: return to the edit page without changes, keeping the role and tab.
        if (!isSubmitted()) {
            Map paramLocal = new HashMap();
            paramLocal.put("roleid", roleId);
            paramLocal.put("selectedTab", "groups");

            return findForward(actionMapping, "edit", paramLocal); // $NON-NLS-1$
        }

        // An empty selection removes nothing and reports an error on the same tab.
        if (groups.length == 0) {
            Map paramLocal = new HashMap();

            paramLocal.put("roleid", roleId); // $NON-NLS-1$
            paramLocal.put("selectedTab", "groups");
            SessionMessages.addSessionMessage(httpServletRequest, "error.no_groups_selected"); // $NON-NLS-1$

            return findForward(actionMapping, "edit", paramLocal); // $NON-NLS-1$
        } else {
            UserSessionKey sessionKey = getSessionKey();
            ProjectPath projectPath = getProjectPath();
            // Current group names are gathered once, before removal, so the success messages can
            // still name removed groups.
            GroupList groupList = (GroupList) rbacService.getGroups(roleKey, new UserSessionKey[] { sessionKey });
            HashMap groupMap = new HashMap();

            for (Iterator it = groupList.iterator(); it.hasNext();) {
                GroupRow groupRow = (GroupRow) it.next();
                groupMap.put(groupRow.getId(), groupRow.getFullName());
            }

            // Groups are removed one at a time. A NoSuchObjectException stops the loop, but groups
            // already removed stay removed and keep their success messages.
            for (int i = 0; i < groups.length; i++) {
                try {
                    rbacService.removeGroup(new GroupKey(groups[i]), roleKey, projectPath,
                            new UserSessionKey[] { sessionKey });
                    SessionMessages.addSessionMessage(httpServletRequest, new BundledActionMessage(
                            "RemoveGroupsFromRoleAction.success", "rbac", groupMap.get(new GroupKey(groups[i]))));
                } catch (NoSuchObjectException e) {
                    throw new SfSystemException(e);
                }
            }

            Map params = new HashMap();
            params.put("selectedTab", "groups"); // $NON-NLS-1$
            params.put("roleid", roleId);

            return findForward(actionMapping, "edit", params); // $NON-NLS-1$
        }
    }
}
