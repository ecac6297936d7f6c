/*
 * Saves the user-to-role matrix for a project. After a permission check, it compares the role
 * checkboxes posted for each project member against the roles that member currently holds, then
 * adds or removes memberships to match. The candidate roles are the project's roles from
 * listRolesByProject plus all global roles. Counts of changed users, added memberships and removed
 * memberships go into one session message. Every request, saved or not, forwards to the main page
 * with the user role matrix tab selected.
 */
package com.jalvinex.sf.client.apps.rbac;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.core.ProjectMemberList;
import com.jalvinex.sf.server.services.core.ProjectMemberRow;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.RoleType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UserRoleMatrixAction extends AbstractAction {

    /**
     * Main method. Called by the web container to process the request
     */
    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                          HttpServletResponse response) throws RoleNotFoundException, ObjectAlreadyExistsException,
            InvalidPathException, InvalidUsernameException, NoSuchObjectException, RBACPermissionDeniedException {
        RBACService rbac = ServiceUtil.getRBACService();

        boolean isProjectGroup = RequestUtil.isProjectGroup(request);
        // Project groups need the group admin permission; other projects are refused when locked
        // or when the user lacks general role edit permission, with the license ignored for this
        // check.
        if (isProjectGroup) {
            checkGeneralPermission(getProjectPath(), ProjectGroupType.CATEGORY_ADMIN.ADMIN);
        } else if (getProjectData().getLocked() || !AccessControl.hasGeneralPermissionIgnoringLicense(request, RoleType.CATEGORY_EDIT.EDIT, getProjectPath())) {
            throw new RBACPermissionDeniedException();
        }

        UserSessionKey sessionKey = getSessionKey();
        ProjectPath projectPath = getProjectPath();
        ProjectKey projectKey = getProjectKey();

        // Only a submit whose value is exactly Save changes memberships; any other request falls
        // through to the forward.
        if (isSubmitted() && getSubmittedValue().equals("Save")) {
            RoleList roleList = rbac.listRolesByProject(projectPath, true, new UserSessionKey[]{sessionKey});
            RoleList globalRoleList = rbac.listRolesByType("Global", new UserSessionKey[]{sessionKey});
            // Global roles are appended to the project list so their checkboxes are compared too.
            roleList.addAll(globalRoleList);
            ProjectMemberList memberList = null;
            memberList = getCoreService().getProjectMembers(projectKey, false, new UserSessionKey[]{sessionKey});
            int updatedUserCount = 0;
            int addedRoles = 0;
            int removedRoles = 0;
            for (int i = 0; i < memberList.size(); i++) {
                ProjectMemberRow member = (ProjectMemberRow) memberList.get(i);
                RoleList memberRoles = rbac.listRolesByUser(member.getUsername(), projectPath, new UserSessionKey[]{sessionKey});
                // Role ids the member already holds in this project; the contains() calls below
                // rely on RoleKey equality, since HashSet uses equals and hashCode.
                Collection roleCollection = new HashSet();
                for (int j = 0; j < memberRoles.size(); j++) {
                    roleCollection.add((((RoleRow) memberRoles.get(j)).getId()));
                }
                boolean userUpdated = false;
                for (int j = 0; j < roleList.size(); j++) {
                    RoleKey roleKey = ((RoleRow) roleList.get(j)).getId();
                    // Checkbox name built from the username and the role GUID; a null value means
                    // the box was not ticked or not posted.
                    String val = request.getParameter("user_role_" + member.getUsername() + "_" + roleKey.getGuid());
                    // Members whose username is not itself a request parameter are skipped
                    // entirely, so members absent from the posted form keep their roles unchanged.
                    if (request.getParameter(member.getUsername()) != null) {
                        // Example: alice holds R1 only, and the form posts alice with R2 ticked
                        // and R1 unticked; R2 is added and R1 removed, addedRoles and removedRoles
                        // each rise by one, and alice counts once in updatedUserCount.
                        if (val != null && !roleCollection.contains(roleKey)) {
                            rbac.addUser(member.getUsername(), roleKey, projectPath, new UserSessionKey[]{sessionKey});
                            addedRoles++;
                            userUpdated = true;
                        } else if (val == null && roleCollection.contains(roleKey)) {
                            rbac.removeUser(member.getUsername(), roleKey, projectPath, new UserSessionKey[]{sessionKey});
                            removedRoles++;
                            userUpdated = true;
                        }
                    }
                }
                // A member counts once however many of their roles changed.
                if (userUpdated) {
                    updatedUserCount++;
                }
            }
            // The three counts fill the message in order: updated users, added roles, removed
            // roles.
            SessionMessages.addSessionMessage(request, "rbac_matrix.message.success", new Integer[]{new Integer(updatedUserCount),
                    new Integer(addedRoles), new Integer(removedRoles)});
        }
        HashMap paramMap = new HashMap();
        // Reopens the main page on the matrix tab.
        paramMap.put("selectedTab", "userRoleMatrix");
        return findForward(mapping, "mainPage", paramMap);
    }
}
