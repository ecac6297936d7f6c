/*
 * Keeps SCM permission caches in step with role changes. Callers register, through addCacheKey,
 * which RolePathCache entries were built from a role. When a filtered event for that role arrives,
 * notifyEvent removes those entries and clears the ScmPermissionsUtil cache. Membership and group
 * events skip the per-role lookup and clear only the ScmPermissionsUtil cache. The role-to-keys
 * map is static, shared by all instances, and guarded by the class lock.
 */
package com.jalvinex.sf.server.apps.scm;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.scm.util.ScmPermissionsUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventFilterException;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.services.event.GroupMembershipEvent;
import com.jalvinex.sf.server.services.event.RoleEvent;
import com.jalvinex.sf.server.services.event.RoleGroupEvent;
import com.jalvinex.sf.server.services.event.RoleMembershipEvent;
import com.jalvinex.sf.server.services.event.RoleOperationClusterEvent;
import com.jalvinex.sf.server.services.event.RolePathEvent;
import com.jalvinex.sf.server.types.RoleKey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RolePathCacheEventListener implements EventListener {
  private static Logger smLogger = Logger.getLogger(RolePathCacheEventListener.class);

  /**
   * Maps an event category to the operations that pass the filter; it is filled once in the static
   * block and only read afterwards.
   */
  private final static Map<String, Set<String>> smFilterMap = new HashMap<String, Set<String>>();

  static {
    // event category, operation string representation
    Set<String> roleSet = new HashSet<String>();
    roleSet.add("delete");
    // Only role deletion passes for this category; notifyEvent takes the role key from the event's
    // original DO.
    smFilterMap.put("RoleEvent", roleSet);

    Set<String> roleClusterSet = new HashSet<String>();
    roleClusterSet.add("add");
    roleClusterSet.add("remove");
    smFilterMap.put("RoleOperationCluster", roleClusterSet);

    Set<String> rolePathSet = new HashSet<String>();
    rolePathSet.add("update");
    smFilterMap.put("RolePath", rolePathSet);

    Set<String> roleMemberShipSet = new HashSet<String>();
    roleMemberShipSet.add("addMember");
    roleMemberShipSet.add("removeMember");
    // These membership and group categories reach the notifyEvent branch that clears only the
    // ScmPermissionsUtil cache.
    smFilterMap.put("RoleMembership", roleMemberShipSet);

    Set<String> roleGroupSet = new HashSet<String>();
    roleGroupSet.add("add");
    roleGroupSet.add("remove");
    smFilterMap.put("RoleGroup", roleGroupSet);

    Set<String> groupMemberShipSet = new HashSet<String>();
    groupMemberShipSet.add("addMember");
    groupMemberShipSet.add("removeMember");
    smFilterMap.put("GroupMembership", groupMemberShipSet);
  }

  // role key -> role path cache keys for fast invalidation when role is changed
  private static final Map<RoleKey, Set<String>> smRoleToCacheKeysMap = new HashMap<RoleKey, Set<String>>();  

  /**
   * Delete cache entry when role permision is changed
   *
   * @param event event to process
   * @throws SfApplicationException on error processing event
   */
  public void notifyEvent(Event event) throws SfApplicationException {
    String evnetInfo = " (" + event.getEventCategory() + " " + event.getEventOperation() + ")";
    // Each role-specific branch resolves a RoleKey and hands it to invalidateCacheEntries.
    if (event instanceof RoleEvent) {
      if (smLogger.isDebugEnabled()) {
        smLogger.debug("notifyEvent: role deleted" + evnetInfo);
      }
      RoleEvent roleEvent = (RoleEvent)event;
      RoleDO originalRole = (RoleDO)roleEvent.getOriginalDO();
      invalidateCacheEntries(originalRole.key());
    } else if (event instanceof RoleOperationClusterEvent) {
      if (smLogger.isDebugEnabled()) {
        smLogger.debug("notifyEvent: cluster added/removed" + evnetInfo);
      }
      RoleOperationClusterEvent roleClusterEvent = (RoleOperationClusterEvent)event;
      invalidateCacheEntries(roleClusterEvent.getRoleId());
    } else if (event instanceof RolePathEvent) {
      if (smLogger.isDebugEnabled()) {
        smLogger.debug("notifyEvent: role path updated" + evnetInfo);
      }
      RolePathEvent rolePathEvent = (RolePathEvent)event;
      invalidateCacheEntries(rolePathEvent.getRoleId());
    } else if ((event instanceof RoleMembershipEvent)
        || (event instanceof RoleGroupEvent)
        || (event instanceof GroupMembershipEvent)) {
      if (smLogger.isDebugEnabled()) {
        smLogger.debug("notifyEvent: role membership updated" + evnetInfo);
      }
      // No role key is extracted here, so registered RolePathCache entries stay in place and only
      // the utility cache is emptied.
      ScmPermissionsUtil.getInstance().clearCache();
    } else {
      if (smLogger.isDebugEnabled()) {
        smLogger.warn("notifyEvent: unexpected event" + evnetInfo);
      }
    }
  }

  private static synchronized void invalidateCacheEntries(RoleKey roleKey) {
    CacheService cacheService = ServiceUtil.getCacheService();
    // A role with no registered keys gives null and skips the loop. Clearing the set afterwards
    // leaves an empty set mapped to the role, so a second event for it removes nothing from
    // RolePathCache.
    Set<String> cacheKeys = getCacheKeys(roleKey);
    if (cacheKeys != null) {
      for (String cacheKey : cacheKeys) {
        cacheService.removeCachedObject("RolePathCache", cacheKey);
      }
      cacheKeys.clear();
    }
    // Runs whether or not any keys were found, so the utility cache is cleared on every
    // role-specific event.
    ScmPermissionsUtil.getInstance().clearCache();
  }

  /**
   * Add a permission cache key for a role key, such that when the role
   * is updated, we will know which permission cache entries are invalidate.
   *
   * @param roleKey role key
   * @param cacheKey permission cache key
   */
  public static synchronized void addCacheKey(RoleKey roleKey, String cacheKey) {
    Set<String> cacheKeys = smRoleToCacheKeysMap.get(roleKey);
    // The set is created on first registration; registering the same cache key twice keeps one
    // entry.
    if (cacheKeys == null) {
      cacheKeys = new HashSet<String>();
      smRoleToCacheKeysMap.put(roleKey, cacheKeys);
    }
    cacheKeys.add(cacheKey);
  }

  /**
   * Returns the map's own set rather than a copy, or null when the role was never registered.
   */
  public static synchronized Set<String> getCacheKeys(RoleKey roleKey) {
    return smRoleToCacheKeysMap.get(roleKey);
  }

  public EventFilter getEventFilter() {
    return new RolePathCacheEventFilter();
  }

  /**
   * Passes only the event categories and operations listed in the filter map.
   */
  class RolePathCacheEventFilter implements EventFilter {
    /**
     * Passes an event only when its category is a map key and its operation is in that category's
     * set. For example, RolePath with update passes, while RolePath with delete does not.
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
