/*
 * Keeps a cache group's storage map as an attribute of the HTTP session, keyed by the group's id,
 * so each session holds its own copy. Reads, clearing and single-entry removal lock the session
 * object, while the size count locks the storage map itself. Clearing logs the group's size and
 * the session's user before dropping the attribute, and removal reports the old value as an
 * Optional.
 */
package com.jalvinex.sf.client.util;

import com.galroto.ctf.base.logging.Logger;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.servlet.http.HttpSession;
 
public class SessionCacheGroup extends CacheGroup {
    //
    // Static fields
    //
 
    /**
     * The serial version UID to satisfy the Serializable interface.
     */
    private static final long serialVersionUID = 3578005973851905768L;
 
    /**
     * The prefix for the CacheGroup ID.
     */
    private static final String ID_PREFIX = "_sessionCacheGroup::";
 
    /**
     * The logger.
     */
    private static final Logger smLogger = Logger.getLogger(SessionCacheGroup.class);
 
    //
    // Methods
    //
 
    /**
     * Creates a new session cache group.
     *
     * @param name the name
     * @param maxObjects the maximum number of objects
     */
    SessionCacheGroup(final String name, final int maxObjects) {
        super(name, maxObjects);
    }
 
    @Override
    protected String getIdPrefix() {
        return ID_PREFIX;
    }
 
    @Override
    protected Map getCacheGroupStorage(final HttpSession session) {
        synchronized (session) {
            // Null until initializeCacheGroupStorage has bound a map for this id, and again after
            // clearCacheGroup.
            return (Map) session.getAttribute(getId());
        }
    }
 
    @Override
    protected void initializeCacheGroupStorage(final HttpSession session, final Map cacheMap) {
        // Overwrites any map already bound under this id in the session.
        session.setAttribute(getId(), cacheMap);
    }
 
    @Override
    public void clearCacheGroup(final HttpSession session) {
        // The session lock makes the null check, the size log and the attribute removal one step
        // with respect to the other session-locked methods here.
        synchronized (session) {
            final Map cacheMap = getCacheGroupStorage(session);
            if (cacheMap != null) {
                logCacheSize(session);
                // Gives "nobody" when the session has no logged-in user.
                final String username = SessionManager.getUserName(session);
                final String sessionId = session.getId();
                session.removeAttribute(getId());
                smLogger.info("Cleared session cache '" + getName() + "' [" + username + ", " + sessionId + "]");
            } else {
                // A null map means the group was never initialized in this session or has already
                // been cleared.
                smLogger.info("Session cache '" + getName() + "' is empty");
            }
        }
    }
 
    @Override
    public Optional<Object> remove(final HttpSession session, final Object objectKey) {
        synchronized (session) {
            // The guard skips building the message string when debug logging is off.
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("Deleting object from " + getName() + " cache: " + objectKey);
            }
            final Map map = getCacheGroupStorage(session);
            // Empty when the session has no storage, the key is absent, or the key maps to null,
            // because ofNullable folds those cases together.
            return map == null ? Optional.empty() : Optional.ofNullable(map.remove(objectKey));
        }
    }
 
    @Override
    public int getCacheSize(final HttpSession session) {
        // A 4-element set, an empty map and a string give 4 + 0 + 1 = 5, because null and other
        // plain values count as one each.
        int objectCount = 0;
        final Map cacheMap = getCacheGroupStorage(session);
        if (cacheMap != null) {
            // The storage is a synchronized map, which must be locked while it is iterated;
            // storeObject and remove change it under the same lock, whichever request they run in.
            synchronized (cacheMap) {
                final Set cacheEntries = cacheMap.entrySet();
                Iterator iterator = cacheEntries.iterator();
                while (iterator.hasNext()) {
                    final Map.Entry cacheEntry = (Map.Entry) iterator.next();
                    final Object value = cacheEntry.getValue();
                    if (value instanceof Collection) {
                        objectCount += ((Collection) value).size();
                    } else if (value instanceof Map) {
                        objectCount += ((Map) value).size();
                    } else {
                        objectCount++;
                    }
                }
            }
        }
        return objectCount;
    }
 
    @Override
    public void logCacheSize(final HttpSession session) {
        final Map cacheMap = getCacheGroupStorage(session);
        if (cacheMap != null) {
            // Entries is the number of keys and Total size is the element count, so the example
            // above logs Entries = 3 and Total size = 5.
            final int objectCount = getCacheSize(session);
            final String username = SessionManager.getUserName(session);
            smLogger.info("Size of session cache '" + getName() + "' [" + username + ", " + session.getId()
                    + "] Entries = " + cacheMap.size() + " Total size = " + objectCount);
        }
    }
 
}
