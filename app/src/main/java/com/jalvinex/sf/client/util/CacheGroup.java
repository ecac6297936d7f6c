package com.jalvinex.sf.client.util;

import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.common.util.RequestUtil;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Manages group-specific storage, and provides methods for storing and retrieving objects to and from the cache
 * The caching mechanism is abstract, and is either mapped to a session level object or an application level
 * cache implementation.
 * Each cache group holds at most a fixed number of objects; the oldest ones are evicted first.
 */
public abstract class CacheGroup implements Serializable {

    /////////////////////////
    // Instance Constants
    /////////////////////////

    private static final long serialVersionUID = 4793314339462588588L;
    
    private static final Logger smLogger = Logger.getLogger(CacheGroup.class);

    /////////////////////////
    // Properties
    /////////////////////////

    private String mId;
    private String mName;
    private int mMaxObjects;

    /////////////////////////
    // Predefined Cache Groups
    /////////////////////////

    //Session level caches
    public static final CacheGroup APP_SEARCH = new SessionCacheGroup("appSearch", 2);
    public static final CacheGroup LIST_NAV = new SessionCacheGroup("listNav", 3);
    public static final CacheGroup EXPORT = new SessionCacheGroup("export", 3);
    public static final CacheGroup DOWNLOAD = new SessionCacheGroup("download", 3);
    public static final CacheGroup USER_PICKER = new SessionCacheGroup("user_picker", 3);
    public static final CacheGroup TRACKER_SESSION = new SessionCacheGroup("tracker_session", 5);
    public static final CacheGroup REPORTING = new SessionCacheGroup("reporting", 3);
    public static final CacheGroup SEARCH = new SessionCacheGroup("search", 2);
    public static final CacheGroup CATEGORIZATION = new SessionCacheGroup("categorization", 5);
    public static final CacheGroup MONITORING = new SessionCacheGroup("m_project_list", 5); // Monitor project list
    
    // Application level caches
    public static final CacheGroup TRACKER = new GlobalCacheGroup("tracker", 5);
    public static final CacheGroup SFMAIN = new GlobalCacheGroup("sfmain", 5);
    public static final CacheGroup EXPORT_OPTIONS = new GlobalCacheGroup("export", 100);
    
    public static final CacheGroup DOC_TREE = new SessionCacheGroup("docTree", 2);
    public static final CacheGroup PLANNING_TREE = new SessionCacheGroup("planningTree", 2);
    public static final CacheGroup TEAM_TREE = new SessionCacheGroup("teamTree", 2);
    public static final CacheGroup NEWS_FEED = new SessionCacheGroup("newsFeed", 2);
    
    public static final CacheGroup SESSION_TIMEOUT_MESSAGES = new SessionCacheGroup("sessionTimeoutMessages", 1);
    public static final CacheGroup ATTACHMENTS = new SessionCacheGroup("attachments", 2);
    

    /////////////////////////
    // Constructors
    /////////////////////////

    CacheGroup(String name, int maxObjects) {
        // Equality and hashing use only this ID. getIdPrefix runs while the base constructor
        // executes, before subclass fields are set, so its result must not depend on them.
        mId = getIdPrefix() + name;
        mName = name;
        mMaxObjects = maxObjects;
    }

    /////////////////////////
    // Getters
    /////////////////////////

    String getId() {
        return mId;
    }

    String getName() {
        return mName;
    }

    int getMaxObjects() {
        return mMaxObjects;
    }

    /////////////////////////
    // Operations
    /////////////////////////

    /**
     * Initializes the cache group storage on session, if it isn't already set up
     *
     * @param session current session
     */
    private void initializeStorage(HttpSession session) {
        // Locks on the shared group instance, so one check-and-create runs at a time across all
        // sessions. Without the lock, two first requests could each install a map and one
        // request's entries would be lost.
        synchronized (this) {
            if (getCacheGroupStorage(session) == null) {
                // Insertion order lets the key iterator in storeObject return the oldest entries
                // first. The synchronized wrapper makes each single map call atomic.
                initializeCacheGroupStorage(session,
                    Collections.synchronizedMap(new LinkedHashMap()));
            }
        }
    }

    /**
     * Stores an object in the cache in respect to the session and this particular group
     *
     * @param request     current HTTP servlet request
     * @param objectKey   the name by which this object is referenced
     * @param objectValue object that is being stored
     */
    protected void storeObject(HttpServletRequest request, Object objectKey, Object objectValue) {
        initializeStorage(request.getSession());
        Map objectMap = getCacheGroupStorage(request.getSession());
        // Removing the key first puts a re-stored key at the newest position, because put on an
        // existing LinkedHashMap key keeps its old place. It also stops that key counting toward
        // the limit.
        // The synchronized wrapper locks on itself, so holding that lock keeps the size check,
        // the iteration and the removals consistent across concurrent requests.
        synchronized (objectMap) {
            objectMap.remove(objectKey);
            // This is the number of oldest entries to drop so one more fits. With max 3 and size 3 it
            // is 1; with size 2 it is 0. mMaxObjects must be at least 1: with 0 and an empty map,
            // delta is 1 and there is no key to take.
            int delta = objectMap.size() - mMaxObjects + 1;
            if (delta > 0) {
                Iterator iter = objectMap.keySet().iterator();
                for (int i = 0; i < delta; i++) {
                    Object oldKey = iter.next();
                    // The debug check keeps the log message from being built when debug logging is
                    // off.
                    if (smLogger.isDebugEnabled()) logAction(request, "Removing cached object", oldKey, objectMap.get(oldKey));
                    iter.remove();
                }
            }
            objectMap.put(objectKey, objectValue);
        }
        if (smLogger.isDebugEnabled()) logAction(request, "Storing object on session", objectKey, objectValue);
        if (smLogger.isDebugEnabled()) smLogger.debug("Storing object in " + getName() + " cache: " + objectKey);
    }

    /**
     * Gets an object from the cache with respect to the session for this particular group
     *
     * @param request   the current HTTP servlet request
     * @param objectKey the name used to reference the object
     * @return the object for the session given the object name
     */
    protected Object getObject(HttpServletRequest request, Object objectKey) {
        // Storage is also created on read, so the map is never null here. A missing key and a key
        // stored with a null value both return null.
        initializeStorage(request.getSession());
        Map objectMap = getCacheGroupStorage(request.getSession());
        if (smLogger.isDebugEnabled()) smLogger.debug("Fetching object from cache: " + objectKey);
        return objectMap.get(objectKey);
    }

    /////////////////////////
    // Abstract compliance
    /////////////////////////

    /**
     * An ID prefix if creating a cache which is dependent upon a scope other than this group ID
     *
     * @return the ID prefix of a cache group
     */
    protected abstract String getIdPrefix();

    /**
     * Gets the storage of this cache group, defined in terms of the cache group implementation
     *
     * @param session the current HttpSession
     * @return the storage map, or null if not yet initialized
     */
    protected abstract Map getCacheGroupStorage(HttpSession session);

    /**
     * Initializes the storage of this cache group, defined in terms of the cache group implementation
     *
     * @param session current HttpSession
     * @param map     implementation of the object storage, such as LinkedHashMap
     */
    protected abstract void initializeCacheGroupStorage(HttpSession session, Map map);

    /**
     * Clears this cache group, per implementation specifics
     *
     * @param session current HttpSession
     */
    public abstract void clearCacheGroup(HttpSession session);

    /**
     * Removes an object from this cache group, per implementation specifics
     *
     * @param session   the current HttpSession
     * @param objectKey the key used to reference this object
     * @return the removed object, if any
     */
    public abstract Optional<Object> remove(HttpSession session, Object objectKey);

    /**
     * Gets the size for this cache group, per implementation specifics
     *
     * @param session current HttpSession
     * @return the number of cached objects
     */
    public abstract int getCacheSize(HttpSession session);

    /**
     * Logs the cache size
     *
     * @param session the current HttpSession
     */
    protected abstract void logCacheSize(HttpSession session);

    /////////////////////////
    // Logging
    /////////////////////////

    /**
     * Logs the request specifics
     *
     * @param request     current HTTP args
     * @param message     the logging message
     * @param objectKey   the key used to reference the cached object
     * @param objectValue the object itself
     */
    void logAction(HttpServletRequest request, String message, Object objectKey, Object objectValue) {
        String objectName;
        // Stored null values are allowed, so a null value is logged by name instead of
        // dereferenced.
        if (objectValue != null) {
            objectName = objectValue.getClass().getName();
        } else {
            objectName = "null";
        }
        if (smLogger.isDebugEnabled()) smLogger.debug(
            "\n(Cache Group: " + getName() + ") " + message + ":" +
                "\n\tObject: " + objectKey + " - " + objectName +
                "\n\tApplication: " + RequestUtil.getApplicationName(request) +
                "\n\tInput Action: " + RequestUtil.getInputAction(request) +
                "\n\tPath: " + RequestUtil.getRequestPath(request));
    }

    /////////////////////////
    // Utility methods
    /////////////////////////

    /**
     * Cache groups are equal when their IDs are equal
     *
     * @param obj the input value to compare to this object
     * @return if the object equals this object
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof CacheGroup)) {
            return false;
        }

        // Groups built with the same prefix and name are equal and share one hash code, whichever
        // constant they come from.
        return mId.equals(((CacheGroup) obj).mId);
    }

    public int hashCode() {
        return mId.hashCode();
    }
}
