/*
 * Saves the group-to-role checkbox matrix of a project and then returns to the main page on its
 * groupRoleMatrix tab. After the permission check, a submit with the value "Save" compares the
 * project's stored group-role bindings with checkbox parameters named group_role_<group
 * guid>_<role guid>. A stored binding with no parameter is removed, and a parameter with no stored
 * binding is added. The counts of changes go into a session message; any other request only
 * forwards.
 */
package com.jalvinex.sf.client.apps.rbac;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleGroupList;
import com.jalvinex.sf.server.services.access.rbac.RoleGroupRow;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.RoleType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class GroupRoleMatrixAction extends AbstractAction {
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
            throws RoleNotFoundException, ObjectAlreadyExistsException, InvalidPathException, NoSuchObjectException,
            RBACPermissionDeniedException {

        // Project groups require admin permission; otherwise the project must be unlocked and the user needs
        // role edit permission.
        boolean isProjectGroup = RequestUtil.isProjectGroup(httpServletRequest);
        // Project groups need project group admin. A regular project is refused when it is locked,
        // even for users who hold role edit permission.
        if (isProjectGroup) {
            checkGeneralPermission(getProjectPath(), ProjectGroupType.CATEGORY_ADMIN.ADMIN);
        }
        else {

            if (getProjectData().getLocked()
                    || (!AccessControl.hasGeneralPermissionIgnoringLicense(httpServletRequest,
                            RoleType.CATEGORY_EDIT.EDIT, getProjectPath()))) {
                throw new RBACPermissionDeniedException();
            }
        }
        // retrieve the RBAC service
        RBACService rbac = ServiceUtil.getRBACService();

        UserSessionKey sessionKey = getSessionKey();
        ProjectPath projectPath = getProjectPath();
        // Any other submitted value, or no submit, skips straight to the forward and changes
        // nothing.
        if (isSubmitted() && getSubmittedValue().equals("Save")) {
            // Existing group-role bindings of the project
            RoleGroupList roleGroupList = rbac.listGroupRolesByProject(projectPath, new UserSessionKey[] {sessionKey});
            int updatedGroupCount = 0;
            int addedRoles = 0;
            int removedRoles = 0;
            // Maps each group guid to the role guids it already has; the second pass uses it to
            // skip bindings that are already stored.
            Map groupRoleMap = new HashMap();
            // Process unchecked boxes.
            for (int i = 0; i < roleGroupList.size(); i++) {
                RoleGroupRow roleGroup = ((RoleGroupRow) roleGroupList.get(i));
                RoleKey roleKey = roleGroup.getRole();
                GroupKey groupKey = roleGroup.getId();
                List roleList = (List) groupRoleMap.get(groupKey.getGuid());
                if (roleList == null) {
                    roleList = new ArrayList();
                }
                roleList.add(roleKey.getGuid());
                groupRoleMap.put(groupKey.getGuid(), roleList);

                // For each group-role combo, get the editor's field value.
                String val = httpServletRequest.getParameter("group_role_" + groupKey.getGuid() + "_"
                        + roleKey.getGuid());
                // Unchecked boxes are not sent, so a missing parameter means the user cleared that
                // binding.
                if (val == null) {
                    // Box was unchecked, remove role from group
                    rbac.removeGroup(groupKey, roleKey, projectPath, new UserSessionKey[] {sessionKey});
                    // updatedGroupCount is raised once per changed binding, not once per distinct
                    // group, so one group with two changes adds 2.
                    removedRoles++;
                    // keep track of how many groups were updated
                    updatedGroupCount++;
                }
            }

            String paramPrefix = "group_role_";
            int paramPrefixLength = paramPrefix.length();
            for (Enumeration e = httpServletRequest.getParameterNames(); e.hasMoreElements();) {
                // Get checkbox identifiers of form
                // group_role_<group guid>_<role guid>.
                String paramName = (String) e.nextElement();
                if (paramName.startsWith(paramPrefix)) {
                    // The group id is the text between the prefix and the last underscore, and the
                    // role id is the text after it. For example, "group_role_g1_r1" gives group
                    // "g1" and role "r1"; a group guid may therefore contain underscores, but a
                    // role guid may not.
                    String groupId = paramName.substring(paramPrefixLength, paramName.lastIndexOf('_'));
                    String roleId = paramName.substring(paramName.lastIndexOf('_') + 1);
                    // A binding is added only if it was not already stored; removed bindings had
                    // no parameter, so they are never added back here.
                    if ((!groupRoleMap.containsKey(groupId))
                            || (groupRoleMap.containsKey(groupId) && !((List) groupRoleMap.get(groupId))
                                    .contains(roleId))) {
                        rbac.addGroup(new GroupKey(groupId), new RoleKey(roleId), projectPath,
                                new UserSessionKey[] {sessionKey});
                        addedRoles++;
                        updatedGroupCount++;
                    }
                }
            }
            // The message arguments are, in order, the changed-binding count, the number added and
            // the number removed.
            SessionMessages.addSessionMessage(httpServletRequest, "rbac_group_matrix.message.success", new Integer[] {
                    new Integer(updatedGroupCount), new Integer(addedRoles), new Integer(removedRoles)});
        }
        HashMap paramMap = new HashMap();
        paramMap.put("selectedTab", "groupRoleMatrix");
        return findForward(actionMapping, "mainPage", paramMap);
    }
}
