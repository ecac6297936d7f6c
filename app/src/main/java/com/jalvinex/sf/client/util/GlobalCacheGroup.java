/*
 * Keeps each global cache group's storage map in one static map shared by all sessions and keyed
 * by the group's id, so the session arguments play no part in finding storage. Reads and clearing
 * hold the static map's lock, and initialization puts through the synchronized wrapper, which
 * takes that same lock. Collection and map values are counted by their element counts, and
 * removing a single entry is refused.
 */
package com.jalvinex.sf.client.util;

import com.galroto.ctf.base.logging.Logger;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.servlet.http.HttpSession;
 
public class GlobalCacheGroup extends CacheGroup {
    //
    // Static fields
    //
 
    /**
     * The serial version UID to satisfy the Serializable interface.
     */
    private static final long serialVersionUID = -171573642020344043L;
 
    /**
     * The prefix for the CacheGroup ID.
     */
    private static final String ID_PREFIX = "_globalCacheGroup";
 
    /**
     * Map containing a map of stored objects for each cache group.
     */
    private static final Map CACHE_STORAGE = Collections.synchronizedMap(new HashMap());
 
    /**
     * The logger.
     */
    private static final Logger smLogger = Logger.getLogger(GlobalCacheGroup.class);
 
    /**
     * Creates a new global cache group.
     *
     * @param name the name
     * @param maxObjects the maximum number of objects
     */
    protected GlobalCacheGroup(final String name, final int maxObjects) {
        super(name, maxObjects);
    }
 
    @Override
    protected String getIdPrefix() {
        return ID_PREFIX;
    }
 
    @Override
    protected Map getCacheGroupStorage(final HttpSession session) {
        synchronized (CACHE_STORAGE) {
            // Gives null until initializeCacheGroupStorage has run for this id, and again after
            // clearCacheGroup.
            return (Map) CACHE_STORAGE.get(getId());
        }
    }
 
    @Override
    protected void initializeCacheGroupStorage(final HttpSession session, final Map cacheMap) {
        // Replaces any map already stored under this id.
        CACHE_STORAGE.put(getId(), cacheMap);
    }
 
    @Override
    public void clearCacheGroup(final HttpSession session) {
        // Holding the lock across logging and removal keeps other puts and reads on the shared map
        // from running in between.
        synchronized (CACHE_STORAGE) {
            logCacheSize(session);
            CACHE_STORAGE.remove(getId());
            smLogger.info("Cleared global cache '" + getName() + "'");
        }
    }
 
    @Override
    public Optional<Object> remove(final HttpSession session, final Object objectKey) {
        // Always throws; clearCacheGroup is the way this class empties the group.
        throw new UnsupportedOperationException("Remove method is not supported for " + getName() + " cache");
    }
 
    @Override
    public int getCacheSize(final HttpSession session) {
        // A collection or map value counts as its size, and any other value, null included, counts
        // as one: values of a 3-element list, a 2-entry map and a string give 3 + 2 + 1 = 6, while
        // an empty list adds 0.
        final Map cacheMap = getCacheGroupStorage(session);
        int objectCount = 0;
        if (cacheMap != null) {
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
        return objectCount;
    }
 
    @Override
    public void logCacheSize(final HttpSession session) {
        final Map cacheMap = getCacheGroupStorage(session);
        if (cacheMap != null) {
            final int objectCount = getCacheSize(session);
            smLogger.info("Size of global cache '" + getName() + "'  Entries = " + cacheMap.size() + " Total size = " + objectCount);
        }
    }

}
