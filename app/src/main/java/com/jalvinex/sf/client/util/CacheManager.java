/*
 * Static entry points into cache groups: each call forwards to the given CacheGroup, whose
 * bounded, insertion-ordered storage is reached through the request's session, and
 * clearSessionCaches empties listed session groups.
 */
package com.jalvinex.sf.client.util;

import com.jalvinex.sf.server.types.GuidKey;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class CacheManager {

    public static final String PACKAGE = "com.jalvinex.sf.client.util";
    public static final String PERSISTENT_STORAGE = PACKAGE + ".PERSISTENT_STORAGE";

    public static String storeObject(
        CacheGroup cacheGroup, HttpServletRequest request, Object object)
    {   
        // A fresh GUID becomes the key and is returned, since callers need it to fetch the object
        // later.
        String guid = GuidKey.newKey().getGuid();
        storeObject(cacheGroup, request, guid, object);
        return guid;
    }
    
    public static void storeObject(CacheGroup cacheGroup, HttpServletRequest request, String key, Object object) {
        cacheGroup.storeObject(request, key, object);
    }

    public static Object getObject(CacheGroup cacheGroup, HttpServletRequest request, Object key) {
        return cacheGroup.getObject(request, key);
    }

    public static Optional<Object> remove(CacheGroup cacheGroup, HttpServletRequest request, Object key) {
        return cacheGroup.remove(request.getSession(), key);
    }
    
    /**
     * Only session-level groups are cleared here, so the application-level TRACKER, SFMAIN and
     * EXPORT_OPTIONS stay; a session group not listed below survives this call.
     */
    public static void clearSessionCaches(HttpSession session) {
		CacheGroup.APP_SEARCH.clearCacheGroup(session);
		CacheGroup.LIST_NAV.clearCacheGroup(session);
		CacheGroup.EXPORT.clearCacheGroup(session);
		CacheGroup.DOWNLOAD.clearCacheGroup(session);
		CacheGroup.USER_PICKER.clearCacheGroup(session);
		CacheGroup.REPORTING.clearCacheGroup(session);
		CacheGroup.SEARCH.clearCacheGroup(session);
		CacheGroup.CATEGORIZATION.clearCacheGroup(session);
		CacheGroup.DOC_TREE.clearCacheGroup(session);
		CacheGroup.PLANNING_TREE.clearCacheGroup(session);
		CacheGroup.MONITORING.clearCacheGroup(session);
		CacheGroup.TRACKER_SESSION.clearCacheGroup(session);
		CacheGroup.NEWS_FEED.clearCacheGroup(session);
		CacheGroup.SESSION_TIMEOUT_MESSAGES.clearCacheGroup(session);
		CacheGroup.ATTACHMENTS.clearCacheGroup(session);
    }
}
