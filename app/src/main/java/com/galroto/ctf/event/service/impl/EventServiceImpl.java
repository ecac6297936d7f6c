/*
 * Keeps a process-wide registry that maps event listeners to optional filters, and hands each
 * notified event to every listener whose filter passes it or that has no filter. Registration and
 * removal build a modified copy of the static map under a lock and then swap it in, so notifyEvent
 * walks a stable snapshot without locking. A status string is rebuilt after each change and
 * returned by status. The container calls start after construction to set that string, and stop
 * empties the registry.
 */
package com.galroto.ctf.event.service.impl;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.profiler.MethodProfile;
import com.galroto.ctf.base.profiler.ProfileObject;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.event.service.EventService;
import com.galroto.ctf.event.service.EventServiceRemote;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventListener;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.inject.Inject;

/**
 * Simple implementation of the event service
 * 
 */
@Profiled
@Singleton
@Local(EventService.class)
@Remote(EventServiceRemote.class)
@DependsOn("core.jar#StoredMessageServiceImpl")
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class EventServiceImpl extends Service implements EventService {

    /**
     * Map of Filters keyed by event Listeners, which are used to filter, based on the event data, registered Listeners.
     */
    private static volatile Map smFilterMap = new LinkedHashMap();

    /**
     * Map of Filters keyed by asynchronous event Listeners.
     */
    private static Map smAsyncFilterMap = new LinkedHashMap();

    /**
     * Locks the write accesses to the filters map.
     */
    private static Object smWriteLock = new Object();

    /**
     * Written by start, stop and updateStatusMessage, and returned unchanged by status.
     */
    private static String smStatusMessage;

    @Inject
    Logger logger;

    /**
     * @see EventService#registerEventListener
     */
    @Override
    public void registerEventListener(EventListener eventListener, EventFilter filter) {
        if (logger.isDebugEnabled()) {
            logger.debug("EventServiceImpl::registerEventListener() - Registering event listener (" + eventListener
                    + ") with filter (" + filter + ")");
        }
        // Copy-on-write under the lock, so readers can iterate the map without locking.
        synchronized (smWriteLock) {
            // The LinkedHashMap copy keeps registration order, so listeners are notified in the
            // order they were first registered. Registering a listener that is already present
            // replaces its filter but keeps its original position.
            Map copy = new LinkedHashMap(smFilterMap);
            copy.put(eventListener, filter);
            // A map is never changed after it is published here, so a notifyEvent loop that took
            // the previous map still sees a consistent set of listeners.
            smFilterMap = copy;
        }
        // This runs outside the lock, so the count it shows is read from whichever map is current
        // at that moment.
        updateStatusMessage();
    }

    /**
     * @see EventService#removeEventListener
     */
    @SuppressFBWarnings("ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
    public boolean removeEventListener(EventListener eventListener) throws SfApplicationException {
        boolean removed = false;
        // Copy-on-write under the lock, so readers can iterate the map without locking.
        synchronized (smWriteLock) {
            // A copy is made only when the listener is present. Removing an unknown listener
            // returns false and leaves the map alone, though the status is still refreshed.
            if (smFilterMap.containsKey(eventListener)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("EventServiceImpl::removeEventListener() - Removing event listener  (" + eventListener
                            + ")");
                }
                Map copy = new LinkedHashMap(smFilterMap);
                copy.remove(eventListener);
                smFilterMap = copy;
                removed = true;
            }
        }
        updateStatusMessage();
        return removed;
    }

    /**
     * @see EventService#notifyEvent
     */
    @SuppressFBWarnings("WMI_WRONG_MAP_ITERATOR")
    public void notifyEvent(Event event) {
      // The outer profile is created only when debug logging and event profiling are both enabled,
      // so in most runs it stays null and the final block does nothing.
      MethodProfile profile = null;
      if (logger.isDebugEnabled()) {
          logger.debug("EventServiceImpl::notifyEvent() - Received Event (" + event + ")");
          if (ProfileObject.isEventProfilingEnabled()){
              profile = new MethodProfile(EventServiceImpl.class, "notifyEvent", 
                        new Class[] {Event.class}, "Event");
          }
      }
      try{
          MethodProfile methodProfile = null;
                // Loop through the listeners and use the filters to filter the events
          Map filterMap = smFilterMap;
          // The loop iterates the local snapshot, so listeners registered or removed during
          // dispatch do not affect this event.
          Iterator iter = filterMap.keySet().iterator();
          while (iter.hasNext()) {
              EventListener listener = (EventListener) iter.next();
              // A null filter means the listener receives every event.
              EventFilter filter = (EventFilter) filterMap.get(listener);
              try {
                  // Filter the Event
                  if (filter != null && !filter.filterPass(event)) {
                      if (logger.isDebugEnabled()) {
                          logger.debug("EventServiceImpl::notifyEvent() - The event (" + event
                                  + ") didn't pass the filtering for: " + listener.getClass().getName());
                      }
                  } else {
                      if (logger.isDebugEnabled()) {
                          logger.debug("EventServiceImpl::notifyEvent() - Filter passed for listener: " + listener
                                  + "; Event Notification: Notifying event (" + event + ") to: "
                                  + listener.getClass().getName());
                          if (ProfileObject.isEventProfilingEnabled()){
                              methodProfile = new MethodProfile(EventServiceImpl.class, "notifyEvent", 
                                      new Class[] {Event.class}, "Filter passed for listener: " + listener +
                                      "; Event Notification: Notifying event (" + event + ") to: " +
                                      listener.getClass().getName());
                          }
                      }
                      // Listeners are called one after another on the caller's thread.
                      listener.notifyEvent(event);
                  }
              } catch (SfApplicationException ex) {
                  if (methodProfile != null){
                      methodProfile.setException(ex);
                  }
                  // An SfApplicationException from one listener is rethrown wrapped as
                  // SfSystemException and stops the loop, so later listeners never see the event.
                  // Unchecked exceptions propagate without wrapping.
                  throw new SfSystemException(ex);
              } finally{
                  // The per-listener profile is ended and cleared here, so each listener gets its
                  // own timing and a stale profile is not reused on the next pass.
                  if (methodProfile != null){
                      methodProfile.end();
                      methodProfile = null;
                  }
              }
          }
      }finally{
          if (profile != null){
              profile.end();
          }
      }
    }

    /**
     * @see EventService#getListeners
     */
    public Set getListeners() {
        // The key set belongs to the map current at call time. Later registrations install a new
        // map, so they do not appear in a set obtained earlier.
        return smFilterMap.keySet();
    }

    /**
     * @see EventService#getFilterForListener
     */
    public EventFilter getFilterForListener(EventListener listener) {
        // Returns null both for an unregistered listener and for one registered with a null
        // filter.
        return (EventFilter) smFilterMap.get(listener);
    }

    @Override
    public void start(ServiceMetaData serviceInfo) throws SfApplicationException {
        // The ServiceMetaData-based lifecycle entry points delegate to the same private methods
        // the container calls.
        start();
    }

    public String status(ServiceMetaData serviceInfo) throws SfApplicationException {
        return smStatusMessage;
    }

    @Override
    public void stop(ServiceMetaData serviceInfo) throws SfApplicationException {
        stop();
    }

    @PostConstruct
    private void start() {
        // Start up
        if (logger.isDebugEnabled()) {
            logger.debug("Starting Event Service...");
        }
        smStatusMessage = "Event Manager Service Started";
        if (logger.isDebugEnabled()) {
            logger.debug("Started Event Service.");
        }
    }

    @PreDestroy
    private void stop() {
        // Tear down
        synchronized (smWriteLock) {
            // Swapping in an empty map drops every listener. A later registration copies it back
            // into a LinkedHashMap, so ordering resumes from there.
            smFilterMap = new HashMap();
        }
        smStatusMessage = "Event Manager Service Stopped";
        if (logger.isDebugEnabled()) {
            logger.debug("Stopped Event Service.");
        }
    }

    private void updateStatusMessage() {
        // With 3 listeners in smFilterMap and none in smAsyncFilterMap, this yields "Event Manager
        // Service Running: 3 Synchronous Listeners Registered, 0 Asynchronous Listeners
        // Registered."
        smStatusMessage = "Event Manager Service Running: " + smFilterMap.size() + " Synchronous Listeners Registered, "
                + smAsyncFilterMap.size() + " Asynchronous Listeners Registered.";
    }
}
