package com.jalvinex.sf.server.apps.sfmain.core;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.cache.service.CacheService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.SfKey;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * This is a utility class to hold project keys by project path.
 * It is able to place objects in a queue that are waiting for project
 * create events to enter the cache.
 *
 */
public class ProjectCache
{
    // 1 day timeout
    private static final long EXPIRATION_TIME = 24 * 60 * 60 * 1000;
    /**
     * Singleton; the only instance, shared by the static accessors and the event listener and
     * filter.
     */
    private static final ProjectCache CACHE = new ProjectCache();
    private DataCache mPendingQueue;
    private DataCache mProjectCache;
    private ProjectCacheEventListener mListener;
    private ProjectCacheEventFilter mFilter;

    private ProjectCache()
    {
        super();
        // Pending maps a path string to the Date it was queued; the project cache maps a path
        // string to its ProjectKey. Both are keyed by getPathString().
        mPendingQueue = new DataCache(200);
        mProjectCache = new DataCache(500);
        mListener = new ProjectCacheEventListener();
        mFilter = new ProjectCacheEventFilter();
    }

    /**
     * Gets the singleton instance of the cache.
     *
     * @return ProjectCache
     */
    public static ProjectCache getInstance()
    {
        return CACHE;
    }

    /**
     * Checks in the mapping cache if the specified project path exists.
     * If so, its associated project id will be returned.  If not, a null
     * value will be returned.
     *
     * @param projectPath ProjectPath
     * @return ProjectKey
     */
    public ProjectKey getProjectKey(ProjectPath projectPath)
    {
        String pathString = projectPath.getPathString();
        // The maps are read and changed only while holding this lock, keeping the pending check
        // and the put in addToCache atomic.
        synchronized (this)
        {
            // Returns null on a miss; nothing is loaded here.
            return (ProjectKey) mProjectCache.get(pathString);
        }
    }

    /**
     * Adds a single project to the cache
     *
     * @param projectPath ProjectPath
     * @param projectKey ProjectKey
     */
    public void addToCache(ProjectPath projectPath, ProjectKey projectKey)
    {
        String pathString = projectPath.getPathString();
        synchronized (this)
        {
            // While a path awaits its create event the put is skipped silently, so a key is never
            // cached for a pending path.
            if (!mPendingQueue.containsKey(pathString))
            {
                mProjectCache.put(pathString, projectKey);
            }
        }
    }

    /**
     * Removes a previously cached project entry from the cache
     *
     * @param projectPath ProjectPath
     */
    public void removeFromCache(ProjectPath projectPath)
    {
        String pathString = projectPath.getPathString();
        synchronized (this)
        {
            mProjectCache.remove(pathString);
        }
    }

    /**
     * Adds an entry in the queue for listening to a project create event
     * for the given project.
     *
     * @param projectPath ProjectPath
     */
    public void addPending(ProjectPath projectPath)
    {
        // use the current time for the value in the map.
        String pathString = projectPath.getPathString();
        // Re-adding a pending path replaces its timestamp, restarting its one-day expiry.
        Date date = new Date();
        synchronized (this)
        {
            mPendingQueue.put(pathString, date);
            
            // clean up (remove old entries from the pending queue)
            cleanExpiredPendingEntries();
        }
    }

    /**
     * Removes a queued entry which was waiting for a project create event.
     *
     * @param projectPath ProjectPath
     */
    public void removePending(ProjectPath projectPath)
    {
        String pathString = projectPath.getPathString();
        synchronized (this)
        {
            // Removing an absent path is harmless; expired entries are still cleaned up.
            mPendingQueue.remove(pathString);
            
            // clean up (remove old entries from the pending queue)
            cleanExpiredPendingEntries();
        }
    }

    /**
     * This method will remove entries from the queue that are passed the
     * EXPIRATION_TIME value for the date.
     */
    private void cleanExpiredPendingEntries()
    {
        // make a list of entries to be deleted
        Collection deleteList = new LinkedList();

        // find the threashold time for the top of the queue
        long minStartTime = System.currentTimeMillis() - EXPIRATION_TIME;
        
        // loop through and get the entries to be deleted
        Iterator iter = mPendingQueue.entrySet().iterator();
        // Keys are collected first and removed in a second pass, so the map is not changed while
        // its entry iterator is in use.
        while (iter.hasNext()) 
        {
            // get the date object for the entry
            Map.Entry entry = (Map.Entry) iter.next();
            Date entryDate = (Date) entry.getValue();
            
            // Strictly older than 86,400,000 ms: an entry queued at time T goes at the first
            // cleanup after T plus one day. Cleanup runs only from addPending and removePending,
            // so stale entries remain until one of those is called.
            if (entryDate.getTime() < minStartTime)
            {
                deleteList.add(entry.getKey());
            }
        }
        
        // delete all of the old entries
        Iterator iterator = deleteList.iterator();
        while (iterator.hasNext()) 
        {
           String path = (String) iterator.next();
           mPendingQueue.remove(path);
        }
    }

    /**
     * Clears the entire cache (empties mPendingQueue and mProjectCache).
     */
    public void clear()
    {
        // Empties both maps, dropping pending entries as well as cached keys.
        mPendingQueue.clear();
        mProjectCache.clear();
    }

    /**
     * A static convenience method to clear the cache....
     */
    public static void clearCache()
    {
        CACHE.clear();
    }

    /**
     * The class returned to the Event-Listener framework allowing it to send in project events.
     *
     * @return ProjectCacheEventListener
     */
    public static ProjectCacheEventListener getEventListener()
    {
        // Always the same instance, created with the cache.
        return CACHE.mListener;
    }

    /**
     * The class returned to the Event-Listener framework allowing it to filter
     * for project events.
     *
     * @return ProjectCacheEventFilter
     */
    public static ProjectCacheEventFilter getEventFilter()
    {
        // Always the same instance, created with the cache.
        return CACHE.mFilter;
    }

    /**
     * This is the listener for event handling of the caching mechanism.
     *
     */
    public class ProjectCacheEventListener implements AsynchronousEvent2Listener, EventListener
    {
        /**
         * Called after the project is created so that the pending entry for the
         * project is removed from the queue.
         *
         * @param key SfKey
         * @param event Event2
         */
        public void notifyAsynchronousEvent(SfKey key, Event2 event)
        {
            // Only a create clears the pending entry; other operations leave the cache unchanged.
            // The casts assume project events, which ProjectCacheEventFilter ensures.
            Event oldEvent = event.getOldEvent();
            if (oldEvent != null)
            {
                ObjectEvent objectEvent = (ObjectEvent) oldEvent;
                ProjectDO projectData = (ProjectDO) objectEvent.getUpdateDO();

                // Written this way round so a null operation does not throw.
                if ("create".equals(oldEvent.getEventOperation()))
                {
                    CACHE.removePending(projectData.getPath());
                }
            }
        }

        /**
         * Called before the change takes effect so that the cache can be properly updated.
         * @param event Event
         * @throws SfApplicationException
         */
        public void notifyEvent(Event event) throws SfApplicationException
        {
            // This method is called when updates are made to projects
            // so this will remove the ProjectDO from the cache and cause
            // it to be retrieved again on the next cache miss
            ObjectEvent objectEvent = (ObjectEvent) event;
            // Evicts only the cached ProjectDO by id; the path-to-key mapping in mProjectCache is
            // left unchanged.
            ProjectDO projectData = (ProjectDO) objectEvent.getUpdateDO();

            // remove the data from the cache
            CacheService cacheService = ServiceUtil.getCacheService();
            // The cache name must match the name under which ProjectDO objects are stored.
            cacheService.removeCachedObject("ProjectDOCache", projectData.getId());
        }
    }

    public class ProjectCacheEventFilter implements EventFilter
    {
        public boolean filterPass(Event event)
        {
            // Admits only project-category events, which the listener's casts rely on.
            return event.eventInCategory("object.project");
        }
    }
}
