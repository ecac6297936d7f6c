/*
 * Keeps each user's map of permission results in the "UserDisplayPermissionCache" named cache
 * through the cache service, keyed by username. getAll reads the map, update writes the whole map
 * back, and hasPermission answers one permission from it with a three-state result. The static
 * clear and deleteFromCache do nothing while the thread-local flag holds any value on the calling
 * thread.
 */
package com.galroto.ctf.cache;

import com.galroto.ctf.cache.service.CacheService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.user.UserDO;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.Map;

import javax.enterprise.context.Dependent;

@Dependent
public class UserDisplayPermissionCache<T> {
    /**
     * Any non-null value on the current thread suppresses both static invalidation methods for
     * that thread only.
     */
    public static final ThreadLocal IS_PCK_CRON_JOB = new ThreadLocal();

    public static void clear() {
        if (IS_PCK_CRON_JOB.get() == null) {
            // Empties the cache for every user at once, not just one.
            ServiceUtil.getCacheService().clearCache("UserDisplayPermissionCache");
        }
    }

    public static void deleteFromCache(String username) {
        if (IS_PCK_CRON_JOB.get() == null) {
            ServiceUtil.getCacheService().removeCachedObject("UserDisplayPermissionCache", username);
        }
    }

    public Map<String, T> getAll(UserDO currentUserData) {
        Map<String, T> permissionCacheMap = new HashMap<>();
        CacheService cacheService = ServiceUtil.getCacheService();
        // A null user skips the lookup, so the caller gets a fresh empty map; a cached object that
        // is not a Map fails with ClassCastException on the cast below.
        Object permissionCache = currentUserData != null ? cacheService.getCachedObject("UserDisplayPermissionCache", currentUserData.getUsername()) : null;
        if (permissionCache != null) {
            permissionCacheMap = (Map) permissionCache;
        }
        return permissionCacheMap;
    }

    public void update(UserDO currentUserData, Map<String, T> permissionCacheMap) {
        // Replaces the user's whole map rather than merging entries; a null user throws
        // NullPointerException here.
        ServiceUtil.getCacheService().putCachedObject("UserDisplayPermissionCache", currentUserData.getUsername(), permissionCacheMap);
    }

    /**
     * Retrieves the permission from the cache.
     *
     * @param currentUserData
     *            User for whom the permission is to be verified
     * @param permission
     *            The permission to be verified
     * @return the cached value of the permission, or null if it is not cached
     */
    @SuppressFBWarnings(value = "NP_BOOLEAN_RETURN_NULL", justification = "Tristate required")
    public Boolean hasPermission(UserDO currentUserData, String permission) {
        Map<String, T> permissionCacheMap = getAll(currentUserData);
        if (permissionCacheMap != null && !permissionCacheMap.isEmpty()) {
            // Values are cast to Boolean, so a hit needs a Boolean value; with a cached {"view":
            // true}, "view" gives true, while "edit" gives null, meaning not cached rather than
            // denied, as does an empty or missing map.
            return permissionCacheMap.containsKey(permission)
                    ? (Boolean) permissionCacheMap.get(permission) : null;
        }
        return null;
    }
}
