package com.jalvinex.sf.server.apps.sfmain.access.rbac;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleMembershipDO;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventFilterException;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.event.GroupEvent;
import com.jalvinex.sf.server.services.event.ProjectMembershipEvent;
import com.jalvinex.sf.server.services.event.RoleEvent;
import com.jalvinex.sf.server.services.event.RoleMembershipEvent;
import com.jalvinex.sf.server.services.event.UserEvent;
import com.jalvinex.sf.server.services.group.GroupDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Listens to events and cleans up role data for deleted users, project memberships, folders, roles and groups
 * and for new role memberships
 */
public class RBACEventListener implements EventListener {

    /**
     * Each branch assumes the filter below has passed only the operation it handles. For example,
     * the UserEvent branch sees only user deletions.
     */
    public void notifyEvent(Event event) throws SfApplicationException {
        // When a user is deleted, remove mapping from role to user
        RBACService rbacService = ServiceUtil.getRBACService();
        if (event instanceof UserEvent) {
            UserEvent userEvent = (UserEvent) event;
            // The original data is used because the event describes a deleted user.
            UserDO userDO = (UserDO) userEvent.getOriginalDO();

            String username = userDO.getUsername();
            rbacService.removeUserFromAllRoles(username, new UserSessionKey[0]);
        }
        else if (event instanceof ProjectMembershipEvent) {
            ProjectMembershipEvent projectMembershipEvent = (ProjectMembershipEvent) event;
            String username = projectMembershipEvent.getUsername();
            ProjectPath projectPath = projectMembershipEvent.getProjectPath();
            // Reached only for "removeMember", so the user loses every role in that project.
            removeFromAllRolesInProject(username, projectPath);            
        }
        // a folder was deleted or moved
        else if (event.eventInCategory("object.folder")
                && ("delete".equals(event.getEventOperation()) || "move".equals(event.getEventOperation()))) {
            FolderEvent folderEvent = (FolderEvent) event;
            FolderDO folderData = (FolderDO) folderEvent.getOriginalDO();
            // clean up operation-resource clusters
            ServiceUtil.getRBACService().removeClustersWithFolderResource(folderData.getPath(), new UserSessionKey[0]);
            ObjectKey objectKey = folderData.getId();
            // If object is a repository, clean up its role-path mappings
            if (objectKey instanceof RepositoryKey){
                RepositoryKey repoKey = new RepositoryKey(folderData.getId());
                ServiceUtil.getRBACService().removeRolePaths(repoKey, new UserSessionKey[0]);
            }
        }
        else if (event instanceof RoleEvent) {
            RoleEvent roleEvent = (RoleEvent) event;
            RoleDO roleData = (RoleDO) roleEvent.getOriginalDO();
            // On role deletion, its group links, role paths and pending requests are all removed.
            ServiceUtil.getRBACService().removeAllGroups(roleData.key(), new UserSessionKey[0]);
            ServiceUtil.getRBACService().removeRolePaths(roleData.key(), new UserSessionKey[0]);
            // also delete all requests associated with this role
            ServiceUtil.getRBACService().deleteRequestsByRole(roleData.key().getGuid(), new UserSessionKey[0]);
        }
        else if (event instanceof GroupEvent) {
            GroupEvent groupEvent = (GroupEvent) event;
            GroupDO groupDO = (GroupDO) groupEvent.getOriginalDO();
            // remove this group from any role it was a part of
            ServiceUtil.getRBACService().removeGroupFromAllRoles(groupDO.key(), new UserSessionKey[0]);
        }
        else if (event instanceof RoleMembershipEvent) {
            // upon successful add operation, delete any requests for this user
            RoleMembershipEvent roleMembershipEvent = (RoleMembershipEvent) event;
            // The update data carries the membership that was just added. Pending requests for
            // that user, role and project are deleted.
            RoleMembershipDO roleMembershipData = (RoleMembershipDO) roleMembershipEvent.getUpdateDO();
            ServiceUtil.getRBACService().deleteRequestsByUserAndRole(
                    roleMembershipData.getUsername(), roleMembershipData.getRoleId(),
                    roleMembershipData.getProjectId(), new UserSessionKey[0]);
        }
    }

    /**
     * Deletes the user's quick role in the project first, then removes the user from all remaining
     * roles there.
     */
    private void removeFromAllRolesInProject(String username, ProjectPath projectPath) throws InvalidUsernameException {
        // remove a user from all roles in a specific project; the user's "quick role",
        // i.e. the role that assigns permissions to this user alone, is deleted first
        RBACService rbacService = ServiceUtil.getRBACService();
        try {
            RoleDO quickRole = rbacService.getQuickRole(username, projectPath, new UserSessionKey[0]);
            rbacService.deleteRole(quickRole.getId(), new UserSessionKey[0]);
        } catch (RoleNotFoundException e) {
            // no quick role found, continue
        }
        // Runs whether or not a quick role existed.
        rbacService.removeUserFromAllRoles(username, projectPath, new UserSessionKey[0]);

    }

    public EventFilter getEventFilter() {
        return new RBACEventFilter();
    }


    /**
     * An EventFilter which passes the events handled by the RBACEventListener
     */
    class RBACEventFilter implements EventFilter {

        /**
         * Passes user deletes, project member removals, folder deletes and path-changing moves,
         * role deletes, group deletes and role member additions. Every other event is rejected.
         */
        public boolean filterPass(Event event) throws EventFilterException {
            if (event.eventInCategory("object.user")) {
                // pass the user deletion event on to the RBACEventListener
                if (event.getEventOperation().equals("delete")) {
                    return true;
                }
            }
            else {
                if (event.eventInCategory("ProjectMembership") && "removeMember".equals(event.getEventOperation())) {
                    return true;
                }
                // Once the category is "object.folder", the role, group and role membership checks
                // in the else branch are never reached.
                if (event.eventInCategory("object.folder")) {
                    if ("delete".equals(event.getEventOperation())) {
                        return true;
                    }
                    else if ("move".equals(event.getEventOperation())) {
                        FolderEvent folderEvent = (FolderEvent) event;
                        FolderDO originalData = (FolderDO) folderEvent.getOriginalDO();
                        FolderDO updateData = (FolderDO) folderEvent.getUpdateDO();
                        // A move that keeps the same path is rejected, so its clusters and role
                        // paths stay untouched.
                        return !originalData.getPath().equals(updateData.getPath());
                    }
                }
                else {
                    // delete groups associated with this role
                    if (event.eventInCategory("RoleEvent") && "delete".equals(event.getEventOperation())) {
                        return true;
                    }
                    // remove group from all roles it was a member of
                    if (event.eventInCategory("object.group") && "delete".equals(event.getEventOperation())) {
                        return true;
                    }
                    // handling for access rights requests
                    if (event.eventInCategory("RoleMembership") && "addMember".equals(event.getEventOperation())) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
