/*
 * Reacts to the events RbacAccessChangeFilter lets through by invalidating entries in
 * RbacPermissionQuery's resource cache. Project membership and the role changes resolve to a
 * project path, whose cache is cleared once at the end. Group membership and user changes clear
 * the cache per username instead, and role membership does both. User creation, and any user
 * update that changes neither the restricted flag nor the status, ends with no invalidation.
 */
package com.jalvinex.sf.server.apps.sfmain.access.rbac;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.services.event.GroupMembershipEvent;
import com.jalvinex.sf.server.services.event.ProjectMembershipEvent;
import com.jalvinex.sf.server.services.event.RoleEvent;
import com.jalvinex.sf.server.services.event.RoleGroupEvent;
import com.jalvinex.sf.server.services.event.RoleMembershipEvent;
import com.jalvinex.sf.server.services.event.RoleOperationClusterEvent;
import com.jalvinex.sf.server.services.event.RoleUserClassMembershipEvent;
import com.jalvinex.sf.server.services.event.UserEvent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;

import java.util.List;

/**
 * Listener for role, membership and user changes. This class invalidates the
 * permission cache for the affected users or the affected project path.
 */
public class RbacAccessChangeListener
    implements EventListener {

    /** Member - logger */
    private static final Logger smLogger = Logger.getLogger(RbacAccessChangeListener.class);

    /**
     * Receive notification for the given event.
     */
    public void notifyEvent(Event event)
        throws SfApplicationException {
        // Stays null unless a branch finds a project path; the check at the end then skips path
        // invalidation, so branches that only clear per-user entries need nothing extra.
        ProjectPath projectPath = null;
        if (event.getEventCategory().equals("ProjectMembership")) {
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("Processing a Project Membership Event.");
            }
            ProjectMembershipEvent pmevent = (ProjectMembershipEvent)event;
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("Adding " + pmevent.getProjectPath().toStringProjectPath() + " to affected project list");
            }
            projectPath = pmevent.getProjectPath();
        }
        else if (event.getEventCategory().equals("object.user")) {
            UserEvent userEvent = (UserEvent)event;
            // The original data supplies the username for the invalidations below, so the cache is
            // cleared under the name the user had before the event.
            UserDO originalData = (UserDO)userEvent.getOriginalDO();
            UserDO changedData = (UserDO)userEvent.getUpdateDO();

            // Only the restricted flag and the status are compared; changes to other fields leave
            // the cache alone. If both change, the user's entries are still cleared only once,
            // since the second test sits in an else branch.
            if (event.getEventOperation().equals("update")) {
                if (smLogger.isDebugEnabled()) {
                    smLogger.debug("Processing a User Update Event.");
                }
                if (originalData.getIsRestrictedUser() != changedData.getIsRestrictedUser()) {
                    RbacPermissionQuery.invalidateResourceCacheForUser(originalData.getUsername());
                }
                // if the status of the user changes, invalidate the permission cache
                else if (!originalData.getStatus().equals(changedData.getStatus())) {
                    RbacPermissionQuery.invalidateResourceCacheForUser(originalData.getUsername());
                }
            }
            else if (event.getEventOperation().equals("delete")) {
                // A deleted user's entries are cleared unconditionally; the filter also admits
                // "create", which matches neither branch here and does nothing.
                RbacPermissionQuery.invalidateResourceCacheForUser(originalData.getUsername());
            }
        }
        else {
            ProjectPath path = null;
            if (event.getEventCategory().equals("RoleEvent")) {
                RoleEvent roleEvent = (RoleEvent)event;
                RoleDO eventRole = (RoleDO)roleEvent.getUpdateDO();
                // If the updated role has no creating project, path stays null and no project
                // cache is cleared for this event.
                path = eventRole.getCreatedInProject();
            }
            else if (event.getEventCategory().equals("RoleMembership")) {
                RoleMembershipEvent roleEvent = (RoleMembershipEvent)event;
                // Each listed member loses their cached entries, and the role's project path is
                // cleared as well at the end.
                for (String username : roleEvent.getRoleMembers()) {
                    smLogger.debug("Invalidating cache for user " + username);
                    RbacPermissionQuery.invalidateResourceCacheForUser(username);
                }
                path = roleEvent.getRoleProject();
            }
            else if (event.getEventCategory().equals("GroupMembership")) {
                GroupMembershipEvent groupMembEvent = (GroupMembershipEvent)event;
                // Group membership yields no project path, so only the listed users' entries are
                // cleared.
                List<UserDO> userList = groupMembEvent.getUserData();
                for (UserDO userDO : userList) {
                    RbacPermissionQuery.invalidateResourceCacheForUser(userDO.getUsername());                    
                }
            }
            else if (event.getEventCategory().equals("RoleGroup")) {
                RoleGroupEvent roleEvent = (RoleGroupEvent)event;
                path = roleEvent.getRoleProject();
            }
            else if (event.getEventCategory().equals("RoleOperationCluster")) {
                RoleOperationClusterEvent roleClusterEvent = (RoleOperationClusterEvent)event;
                path = roleClusterEvent.getRoleProjectPath();
            }
            else if (event.getEventCategory().equals("RoleUserClassMembership")) {
                RoleUserClassMembershipEvent roleEvent = (RoleUserClassMembershipEvent)event;
                path = roleEvent.getRoleProject();
            }
            else {
                // Each category admitted by RbacAccessChangeFilter has a branch above, so this is
                // reached only for a category outside that filter's map.
                throw new SfSystemException(); // programming error
            }
            
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("Processing a Role Change Event.");
            }            
            projectPath = path;
        }
        if (projectPath != null) {
            RbacPermissionQuery.invalidateResourceCacheForPath(projectPath);
        }
        
    }
}
