/*
 * Struts action that adds a comma-separated list of user ids to a role, then returns to the role's
 * members tab. A blank roleid sends the user to the membership page with an error. Otherwise the
 * role is loaded, and the permission check is chosen by whether the request is for a project
 * group, the role belongs directly to this project, or the role is site-wide. Outside the projects
 * branch, the submitted ids are first narrowed to members of the current project. Each remaining
 * id is mapped to a username and added to the role, with child-path caching switched on only while
 * the loop runs.
 */
package com.jalvinex.sf.client.apps.rbac;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.core.ProjectMemberList;
import com.jalvinex.sf.server.services.core.ProjectMemberRow;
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

public class AddUsersToRoleAction extends AbstractAction {

	public static final String ADD_USER = "adduser";

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                             HttpServletRequest httpServletRequest,
                                             HttpServletResponse httpServletResponse)
        throws RoleNotFoundException, RBACPermissionDeniedException, NoSuchObjectException {

        AddUsersToRoleForm form = (AddUsersToRoleForm) actionForm;

        String roleid = form.getRoleid();

        // A null and an empty roleid are treated alike and both take the error branch at the end.
        if (roleid != null && !"".equals(roleid)) {
            RBACService rbac = ServiceUtil.getRBACService();
            RoleKey roleKey = new RoleKey(roleid);
            RoleDO roleData = rbac.getRole(roleKey, new UserSessionKey[] {this.getSessionKey()});
            // A role counts as direct only when it was created at the current project path and its
            // type is "Project". Example: a "Project" role created in a parent project is not
            // direct here.
            boolean directRole = getProjectPath().getPathString().equals(
                roleData.getCreatedInProject().getProjectPathString())
                && "Project".equals(roleData.getType());
            // A project group request always needs group admin permission, whatever kind the role
            // is. The other three checks apply only to ordinary projects.
            if (RequestUtil.isProjectGroup(httpServletRequest)) {
                checkGeneralPermission(getProjectPath(), ProjectGroupType.CATEGORY_ADMIN.ADMIN);
            } else {
                if (directRole) {
                    AccessControl.checkPermission(httpServletRequest, RoleType.CATEGORY_EDIT.ADD_USER, roleKey);
                } else if (roleData.getRoleType().equals("Site")) {
                    checkGeneralSiteWidePermission(RoleType.CATEGORY_EDIT.ADD_USER);
                } else {
                    AccessControl.checkGeneralPermission(httpServletRequest, RoleType.CATEGORY_EDIT.ADD_USER);
                }
            }

            ProjectPath projectPath = this.getProjectPath();

            // The permission check above has already run, so an unsubmitted request only redirects
            // to the members tab with the role id.
            if (!isSubmitted()) {
                Map paramMap = new HashMap();
                paramMap.put("roleid", roleid);
                paramMap.put("selectedTab", "members");
                return findForward(actionMapping, "edit", paramMap);
            }

            // A null or empty usernames string is rejected with a session message before any
            // service call.
            if (form.getUsernames() == null || "".equals(form.getUsernames())) {
                Map paramMap = new HashMap();
                paramMap.put("roleid", roleid);
                paramMap.put("selectedTab", "members");
            	SessionMessages.addSessionMessage(httpServletRequest, "error.no_users_selected");
				return findForward(actionMapping, "edit", paramMap);
            }
            
            UserSessionKey sessionKey = getSessionKey();
            // The current project's members, fetched with the false flag; their guids make up the
            // set of ids that may be added outside the projects branch.
            ProjectMemberList memberList = getCoreService().getProjectMembers(getProjectKey(),false,
                    new UserSessionKey[] {sessionKey});            
            ArrayList selectableMemberIds = new ArrayList();
            Iterator iterator = memberList.iterator();
            while (iterator.hasNext()) {
                ProjectMemberRow memberRow = (ProjectMemberRow) iterator.next();
                selectableMemberIds.add(memberRow.getId().getGuid());
            }
            
            ArrayList validUsers = new ArrayList();
            // Split on commas without trimming. Example: "u1,u2" gives ["u1","u2"], but "u1, u2"
            // gives " u2", which matches no member guid and is dropped.
            String[] userids = form.getUsernames().split(",");
            Map userIdToUsernameMap = getUserService().getUserIdToUsernameMap(
                    userids, new UserSessionKey[] {getSessionKey()});

            // At the projects branch path, every submitted id is accepted without the membership
            // check.
            if (projectPath.equals(ProjectPath.PROJECTS_BRANCH)) {
                for (int i = 0; i < userids.length; i++) {
                    String currentName = userids[i];
                    validUsers.add(currentName);
                }
            } else {
                for (int i = 0; i < userids.length; i++) {
                    String currentName = userids[i];
                    // Ids that are not members of the current project are skipped silently.
                    // contains is a linear scan of the list.
                    if(selectableMemberIds.contains(currentName)) {
                        validUsers.add(currentName);
                    }
                }
            }

            // A site role is granted at the root project path rather than at the current project.
            if("Site".equals(roleData.getRoleType())) {
              projectPath = ProjectPath.ROOT_PROJECT_PATH;
            }

            // set cache usage to true before calling addUser
            try {
                // Caching is switched on before the loop. The finally block switches it off even
                // when SfSystemException leaves the loop early.
                getCoreService().setCacheUsageForChildProjectPaths(true, new UserSessionKey[] {sessionKey});
                for (Iterator usernameIterator = validUsers.iterator(); usernameIterator.hasNext();) {
                    String userid = (String) usernameIterator.next();
                    // The username comes from the map built for all submitted ids. rbac.addUser
                    // receives the name, not the id.
                    String userName = (String) userIdToUsernameMap.get(userid);
                    try {
                        rbac.addUser(userName, roleKey, projectPath, new UserSessionKey[] {sessionKey});
                        // Adds one success message for each user who is actually added, so users
                        // who already held the role get none.
                        SessionMessages.addSessionMessage(httpServletRequest, new BundledActionMessage("AddUsersToRoleAction.success",
                                "rbac", userName));
                    } catch (InvalidUsernameException e) {
                        // The user does not exist
                        throw new SfSystemException(e);
                    } catch (ObjectAlreadyExistsException e) {
                        // the user already has this role; skip
                    }
                }
            } finally {
                // set CacheUsageForChildProjectPaths to false
                getCoreService().setCacheUsageForChildProjectPaths(false, new UserSessionKey[] {sessionKey});
            }


            // Both the success path and the early returns go back to the members tab of the same
            // role.
            Map params = new HashMap();
            params.put("selectedTab", "members");
            params.put("roleid", roleid);
            return findForward(actionMapping, "edit", params);
        } else {
            // Reached only when roleid is null or empty. It goes to the roles tab of the
            // membership page.
            SessionMessages.addSessionMessage(httpServletRequest, new BundledActionMessage("error.no_role_id",
                    "rbac"));
            Map paramMap = new HashMap();
            paramMap.put("selectedTab", "roles");
            return findForward(actionMapping, "userMembership", paramMap);
        }

    }
}
