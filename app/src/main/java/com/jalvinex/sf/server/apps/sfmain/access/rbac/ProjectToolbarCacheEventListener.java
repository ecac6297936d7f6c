/*
 * Keeps the project toolbar cache in step with role, membership and user changes by removing
 * affected users' entries, or flushing a project's entry, when matching events arrive. Each cache
 * entry is keyed by project key and holds a map from user key to a set of strings. The static
 * filter map decides which category and operation pairs reach notifyEvent, through the inner
 * filter. notifyEvent picks a branch by event type, works out which projects and users are
 * affected, and calls removeCachedEntry. That method also walks every descendant project path, so
 * a change on a parent project clears the user on its subprojects too.
 */
package com.jalvinex.sf.server.apps.sfmain.access.rbac;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventFilterException;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.services.event.GroupMembershipEvent;
import com.jalvinex.sf.server.services.event.ProjectMembershipEvent;
import com.jalvinex.sf.server.services.event.RoleGroupEvent;
import com.jalvinex.sf.server.services.event.RoleMembershipEvent;
import com.jalvinex.sf.server.services.event.RoleOperationClusterEvent;
import com.jalvinex.sf.server.services.event.UserEvent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Listens to events and flushes the project toolbar cache as necessary
 */
public class ProjectToolbarCacheEventListener implements EventListener {
    
    private static final Logger smLogger = Logger.getLogger(ProjectToolbarCacheEventListener.class);
    /**
     * Maps an event category name to the operations passed for it. It is filled once in the static
     * block and afterwards only read by filterPass; a category missing here, or an operation
     * missing from its set, is rejected.
     */
    private static final Map<String, Set<String>> smFilterMap = new HashMap<String, Set<String>>();

    static {
        // event categories and the operations within them that this listener handles
        Set<String> roleClusterSet = new HashSet<String>();
        roleClusterSet.add("add");
        roleClusterSet.add("remove");
        smFilterMap.put("RoleOperationCluster", roleClusterSet);

        Set<String> projectMemberShipSet = new HashSet<String>();
        projectMemberShipSet.add("addMember");
        projectMemberShipSet.add("removeMember");
        smFilterMap.put("ProjectMembership", projectMemberShipSet);

        Set<String> roleMemberShipSet = new HashSet<String>();
        roleMemberShipSet.add("addMember");
        roleMemberShipSet.add("removeMember");
        smFilterMap.put("RoleMembership", roleMemberShipSet);

        Set<String> groupGrouppSet = new HashSet<String>();
        groupGrouppSet.add("add");
        groupGrouppSet.add("remove");
        smFilterMap.put("RoleGroup", groupGrouppSet);

        Set<String> groupMemberShipSet = new HashSet<String>();
        groupMemberShipSet.add("addMember");
        groupMemberShipSet.add("removeMember");
        smFilterMap.put("GroupMembership", groupMemberShipSet);

        Set<String> userSet = new HashSet<String>();
        userSet.add("update");
        userSet.add("delete");
        // User events are the one category notifyEvent recognizes by its category string rather
        // than by an event class.
        smFilterMap.put("object.user", userSet);

    }

    /**
     * The branches are tested in order and at most one runs. The instanceof checks come first, so
     * a user event is handled only by the last branch, which tests the category name. Two branches
     * flush a whole project entry; the others remove a single user per affected project.
     */
    public void notifyEvent(Event event) throws SfApplicationException {
        CoreService coreService = ServiceUtil.getCoreService();
        UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
        AccessControlService accessService = ServiceUtil.getAccessControlService();

        // the operation clusters of a role changed, so flush the cache for the role's project
        if (event instanceof RoleOperationClusterEvent) {
            RoleOperationClusterEvent roleOpClusterEvent = (RoleOperationClusterEvent) event;
            // Flushes the entry for the role's project as a whole, since any of the role's members
            // may be affected. Unlike removeCachedEntry, this branch does not visit subprojects
            // itself.
            accessService.flushVisibleProjectButtonsCache(roleOpClusterEvent.getRoleProjectKey(), new UserSessionKey[0]);
        }
        // handle adding/removing a user to/from a project
        else if (event instanceof ProjectMembershipEvent) {
            ProjectMembershipEvent projectMembershipEvent = (ProjectMembershipEvent) event;
            String username = projectMembershipEvent.getUsername();
            smLogger.debug("project member : " + username);
            removeCachedEntry(projectMembershipEvent.getProjectKey(), new UserKey(userService.getUserKey(username, new String[]{})));
        }
        // handle adding/removing a role association to a user
        else if (event instanceof RoleMembershipEvent) {
            RoleMembershipEvent roleMembershipEvent = (RoleMembershipEvent) event;
            // The event gives the role's project as a path, so it is resolved to a key once,
            // before the loop, and reused for every member.
            ProjectKey projectKey = coreService.getProjectKey(roleMembershipEvent.getRoleProject(), new UserSessionKey[0]);
            smLogger.debug("role members : " + roleMembershipEvent.getRoleMembers());
            // A null member list means there is nothing to clear; an empty list simply loops zero
            // times.
            if (roleMembershipEvent.getRoleMembers() != null) {
                for (String username : roleMembershipEvent.getRoleMembers()) {
                    removeCachedEntry(projectKey, new UserKey(userService.getUserKey(username, new String[]{})));
                }
            }
        }
        // handle adding/removing the user to/from a group
        else if (event instanceof GroupMembershipEvent) {
            GroupMembershipEvent groupMembershipEvent = (GroupMembershipEvent) event;
            List<UserDO> groupMemberDOList = groupMembershipEvent.getUserData();
            // Group membership carries no project of its own, so each listed user is cleared on
            // every project returned for that user. For example, two users who are each in three
            // projects give six removeCachedEntry calls, and each call also walks that project's
            // subprojects.
            for (UserDO userDO : groupMemberDOList) {
                // get all the projects of this group member
                ProjectList projectList = coreService.getProjectsForUser(userDO.getUsername(), new UserSessionKey[0]);
                for (Object aProjectList : projectList) {
                    ProjectRow projectRow = (ProjectRow) aProjectList;
                    removeCachedEntry(projectRow.getId(), userDO.key());
                }
            }

        }
        // when a group is added/removed to a role
        else if (event instanceof RoleGroupEvent) {
            RoleGroupEvent roleGroupEvent = (RoleGroupEvent) event;
            // As with role membership, the role's project path is resolved to a key first.
            ProjectKey projectKey = coreService.getProjectKey(roleGroupEvent.getRoleProject(), new UserSessionKey[0]);
            // simply flush the cache for this project
            accessService.flushVisibleProjectButtonsCache(projectKey, new UserSessionKey[0]);
        }
        else if (event.getEventCategory().equals("object.user")) {
            // This branch is reached by category name alone, so the cast relies on every
            // object.user event being a UserEvent. The filter lets only update and delete through.
            UserEvent userEvent = (UserEvent) event;
            UserDO originalData = (UserDO) userEvent.getOriginalDO();
            UserDO changedData = (UserDO) userEvent.getUpdateDO();
            if (event.getEventOperation().equals("update")) {
                // Only a change in the restricted flag or in the status clears the user; updates
                // to other fields leave the cache as it is.
                if (originalData.getIsRestrictedUser() != changedData.getIsRestrictedUser() ||
                        !originalData.getStatus().equals(changedData.getStatus())) {
                    // The user's restriction or status changed.
                    // Remove from all ProjectToolbarCache entries
                    ProjectList projectList = coreService.getProjectList(null, new UserSessionKey[0]);
                    for (Object aProjectList : projectList) {
                        ProjectRow projectRow = (ProjectRow) aProjectList;
                        removeCachedEntry(projectRow.getId(), changedData.key());
                    }
                }
            } else if (event.getEventOperation().equals("delete")) {
                // User is deleted.  Remove from all ProjectToolbarCache entries
                ProjectList projectList = coreService.getProjectList(null, new UserSessionKey[0]);
                for (Object aProjectList : projectList) {
                    ProjectRow projectRow = (ProjectRow) aProjectList;
                    removeCachedEntry(projectRow.getId(), changedData.key());
                }
            }
        }
    }

    /**
     * Clears the user on the given project first. It then reloads the project to get its key and
     * path, invalidates the permission resource cache for that path, and clears the user on every
     * descendant path. For the root project, the descendants are listed under the projects branch
     * instead and copied into a new list, so a null result gives an empty loop.
     */
    private void removeCachedEntry(ProjectKey projectKey, UserKey userKey) {
        // handle cache for the project itself
        removeCachePerProject(projectKey, userKey);

        // handle cache for its subprojects as well
        CoreService coreService = ServiceUtil.getCoreService();
        ProjectDO data = null;
        List<String> list = null;
        ProjectPath projectPath = null;
        try {
            data = coreService.getProjectData(projectKey, new UserSessionKey[0]);
            // The key taken from the loaded data replaces the argument before it is used to list
            // the children.
            projectKey = data.key();
            projectPath = data.getPath();
            RbacPermissionQuery.invalidateResourceCacheForPath(projectPath);
            if (projectPath.isRootProject()) {
                list = new ArrayList<String>();
                List<String> projects = coreService.getAllChildProjectPaths(ProjectPath.PROJECTS_BRANCH);
                if (projects != null) {
                    list.addAll(projects);
                }
            } else {
                list = coreService.getAllChildProjectPaths(projectKey);
            }
        }
        catch(Exception e) {
            // Any failure while loading the project or listing its children is rethrown as an
            // unchecked system exception, with the cause kept. By this point the project itself
            // has already been cleared.
            throw new SfSystemException("Unable to retrieve project data " + e.getMessage(), e);
        }
        // Each child path is resolved back to a key, one lookup per child, before it is cleared.
        // For example, a project with three descendants costs one data load, one child listing and
        // three key lookups.
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            String path = (String) iter.next();
            ProjectPath p = new ProjectPath(path);
            projectKey = coreService.getProjectKey(p, new UserSessionKey[0]);
            removeCachePerProject(projectKey, userKey);
        }
    }

    /**
     * Reads the map, modifies it, then writes it back: the user's key is removed from the
     * project's map and the map is stored again under the same project key. A project with no
     * cached map is left alone. If the user is absent, the map is unchanged but is still written
     * back.
     */
    private void removeCachePerProject(ProjectKey projectKey, UserKey userKey) {
        // removes the user's entry from the project's cached map
        CacheService cacheService = ServiceUtil.getCacheService();
        Map<UserKey, Set<String>> userKeyToVisibleButtonTypeSetMap = (Map) cacheService.getCachedObject("ProjectToolbarCache", projectKey);
        if (userKeyToVisibleButtonTypeSetMap != null) {
            smLogger.debug("Invalidating cache for user " + userKey);
            userKeyToVisibleButtonTypeSetMap.remove(userKey);
            cacheService.putCachedObject("ProjectToolbarCache", projectKey, userKeyToVisibleButtonTypeSetMap); 
        }
    }

    /**
     * Returns a new filter on every call. The filter holds no state of its own and reads the
     * shared static map.
     */
    public EventFilter getEventFilter() {
        return new ProjectToolbarCacheEventFilter();
    }

    /**
     * An EventFilter which passes the categories and operations listed in the filter map.
     */
    class ProjectToolbarCacheEventFilter implements EventFilter {

        /**
         * Passes an event only when its category is a key in the filter map and its operation is
         * in that category's set. For example, ProjectMembership with addMember passes, but
         * ProjectMembership with update does not.
         */
        public boolean filterPass(Event event) throws EventFilterException {
            String category = event.getEventCategory();
            if (smFilterMap.containsKey(category)) {
                Set<String> operationSet = smFilterMap.get(category);
                if (operationSet.contains(event.getEventOperation())) {
                    return true;
                }
            }
            return false;
        }
    }
}
