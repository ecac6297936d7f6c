/*
 * Loads custom event handler jars from the events data directory, keeps them in a singleton's
 * enabled and disabled caches, and dispatches object events to the enabled ones. The enabled cache
 * is built lazily, and any jar without a record under its file name gets one through the custom
 * event handler service; the stored enabled flag decides which cache it joins. Events reach the
 * nested delegator synchronously or asynchronously after the nested filters drop re-entrant
 * events, folder events and most relationship events. Handler update events adjust the caches, and
 * expireEventHandlerCache drops one jar or everything.
 */
package com.galroto.ctf.event.processor;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.base.util.FilenameSuffixFilter;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.event.EventClassLoader;
import com.galroto.ctf.event.EventProcessorContext;
import com.galroto.ctf.event.custom.service.CustomEventHandlerService;
import com.galroto.ctf.event.model.CustomEventHandler;
import com.jalvinex.sf.common.configuration.SfPaths;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.common.events.EventOutput;
import com.jalvinex.sf.server.relationships.ArtifactDependencyRelationship;
import com.jalvinex.sf.server.relationships.GenericRelationship;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.services.event.CustomEventHandlerDO;
import com.jalvinex.sf.server.services.event.CustomEventHandlerEvent;
import com.jalvinex.sf.server.services.event.CustomEventHandlerList;
import com.jalvinex.sf.server.services.event.CustomEventHandlerRow;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventFilterException;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.event2.Event2Filter;
import com.jalvinex.sf.server.services.relationship.RelationshipDO;
import com.jalvinex.sf.server.types.SessionKey;
import com.jalvinex.sf.server.types.SfKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class CustomEventProcessor extends AbstractCustomEventProcessor {
    private static final Logger smLogger = Logger.getLogger(CustomEventProcessor.class);
    private static final String MISSING_USER_OR_SESSION = "No valid session key or user for asynchronous event.  Aborting execution.";
    /**
     * Only instance; the synchronized instance methods and the synchronized(smInstance) blocks
     * share its monitor.
     */
    private static final CustomEventProcessor smInstance = new CustomEventProcessor();
    /**
     * Enabled processors; null means not yet built, so the next getEventHandlerCache or
     * reloadEventHandlersCache call scans the jar directory.
     */
    private Collection<RegisteredEventProcessor> mEventHandlerCache = null;
    /**
     * Processors whose stored flag is false; never null, since a full clear replaces it with an
     * empty list.
     */
    private Collection<RegisteredEventProcessor> mDisabledEventHandlerCache = new ArrayList<RegisteredEventProcessor>();


    /**
     * Private, so smInstance is the only instance.
     */
    private CustomEventProcessor() {
    }

    /**
     * Fetch the cached collection of all custom event handlers.
     *
     * @return - Collection of RegisteredEventProcessor objects
     */
    private synchronized Collection getEventHandlerCache() {
        // Built once; later calls return the same collection until a full clear sets the field
        // back to null.
        if (mEventHandlerCache == null) {

            File eventJarDir = new File(SfPaths.dataPath("events"));
            // listFiles gives null when the directory is missing or unreadable, which the check
            // below turns into an empty cache.
            File[] jarFiles = eventJarDir.listFiles(new FilenameSuffixFilter(".jar"));
            
            Collection result = new ArrayList();
            
            if (jarFiles != null) {            
               for (int i = 0; i < jarFiles.length; i++) {
                  File jarFile = jarFiles[i];
                  // A jar that fails to load yields null, is logged, and joins neither cache.
                  RegisteredEventProcessor processor = getEventHandler(jarFile);
                  if (processor != null) {
                      // Also creates a record and sends a create notification for a jar seen for
                      // the first time.
                      boolean enabledStatus = addToCustomEventHandlersTableIfNotPresent(jarFile, processor);
                      if (enabledStatus) {
                          result.add(processor);
                      } else {
                          mDisabledEventHandlerCache.add(processor);
                      }
                  }   
               }
            }
            // Assigned only after the loop, so the field stays null if the scan throws part way.
            mEventHandlerCache = result;
        }
        return mEventHandlerCache;
    }


    private boolean addToCustomEventHandlersTableIfNotPresent(File jarFile, RegisteredEventProcessor processor) {
        // The customization service's flag is kept only when no handler record exists yet; an
        // existing record overrides it below.
        boolean enabled = ServiceUtil.getCustomizationService().isCustomizationEnabled(jarFile.getName());
        processor.setEnabled(enabled);
        processor.setName(jarFile.getName());

        CustomEventHandlerService eventHandlerService = ServiceUtil.getCustomEventHandlerService();
        Collection<CustomEventHandler> eventHandlers = eventHandlerService.findByEventHandlerName(jarFile.getName());

        // First sighting: store the jar with its customization name, priority and the processor's
        // description, then announce the new record.
        if (eventHandlers.size() == 0) {
            int priority = ServiceUtil.getCustomizationService().getCustomizationPriority(jarFile.getName());
            String customizationName = ServiceUtil.getCustomizationService().getCustomizationName(jarFile.getName());
            CustomEventHandler customEventHandlerLocal = eventHandlerService.
                    create(jarFile.getName(), customizationName, processor.getDescription(), enabled, priority);
            CustomEventHandlerDO customEventHandlerDO = eventHandlerService.getCustomEventHandler(customEventHandlerLocal);
            CustomEventHandlerEvent.notifyCreate(customEventHandlerDO);
        } else {
            // With several records for one name the last one's flag wins; records flagged true
            // then false give enabled false.
            Iterator<CustomEventHandler> iterator = eventHandlers.iterator();
            while (iterator.hasNext()) {
                CustomEventHandler customEventHandler = iterator.next();
                enabled = customEventHandler.getEnabled();
                processor.setEnabled(enabled);
            }

        }

        // The caller sorts the processor into the enabled or disabled cache by this value.
        return enabled;
    }

    /**
     * Static synchronized, so this locks the class object rather than smInstance, unlike the
     * instance-level cache methods.
     */
    public static synchronized boolean addToEventHandlerCache(RegisteredEventProcessor rep) {
        if (smInstance.mEventHandlerCache == null) {
            // Since getEventHandlers is not there yet, first invoke it - so
            // it will instantiate mEventHandlerCache.
            getEventHandlers();

            // By returning true, the caller of this method would know that
            // this rep is already added to the collection
            return true;
        }
        smInstance.mEventHandlerCache.add(rep);

        return false;
    }


    /**
     * Linear search on processor name, which is the jar file name set while building the caches;
     * returns the first match or null.
     */
    private RegisteredEventProcessor getProcessor(Collection<RegisteredEventProcessor> events, String filename) {
        RegisteredEventProcessor eventProcessor = null;

        for (RegisteredEventProcessor event : events) {
            if (event.getName().equals(filename)) {
                eventProcessor = event;
                break;
            }
        }

        return eventProcessor;
    }


    /**
     * Applies an update event's enabled flag to that jar's cached processor. A hit in the enabled
     * cache is only reflagged, so disabling keeps it there with its flag false and delegateEvent
     * skips it by checking getEnabled. A hit in the disabled cache is reflagged, appended to the
     * enabled cache and removed from the disabled one; a jar in neither is ignored.
     */
    private synchronized void updateEventHandlerCache(CustomEventHandlerEvent event) {
        CustomEventHandlerDO custEventHandlerDO = (CustomEventHandlerDO) event.getUpdateDO();

        String filename = custEventHandlerDO.getName();

        boolean enabled = custEventHandlerDO.getEnabled();
        // getEventHandlers builds the cache first if it is null.
        Collection<RegisteredEventProcessor> events = getEventHandlers();
        RegisteredEventProcessor eventProcessor = getProcessor(events, filename);

        if (eventProcessor != null) {
            eventProcessor.setEnabled(enabled);
        } else {
            events = getDisabledEventHandlers();
            eventProcessor = getProcessor(events, filename);
            if (eventProcessor != null) {
                eventProcessor.setEnabled(enabled);
                addToEventHandlerCache(eventProcessor);
                smInstance.mDisabledEventHandlerCache.remove(eventProcessor);
            }

        }
    }

    /**
     * Exactly one file name removes that jar's processor from both caches; null, no names or
     * several names drop everything so the next access rescans the directory.
     */
    private synchronized void clearEventHandlerCollection(String... filename) {
        if (filename != null && filename.length == 1) {
            // Remove the object from enabled cache
            Collection<RegisteredEventProcessor> events = getEventHandlers();
            RegisteredEventProcessor eventProcessor = getProcessor(events, filename[0]);
            if (eventProcessor != null) {
                // Same collection as events, so this removes from the live cache.
                getEventHandlers().remove(eventProcessor);
            }

            // Remove the object from disabled cache
            events = getDisabledEventHandlers();
            eventProcessor = getProcessor(events, filename[0]);
            if (eventProcessor != null) {
                getDisabledEventHandlers().remove(eventProcessor);
            }
        } else {
            smInstance.mEventHandlerCache = null;
            smInstance.mDisabledEventHandlerCache = new ArrayList<RegisteredEventProcessor>();
        }
    }

    /**
     * After a single-jar clear the enabled cache is still built, so the reload does nothing and
     * the jar stops being dispatched until a full rebuild; after a full clear the reload rescans
     * at once.
     */
    public static void expireEventHandlerCache(String... filename) {
        smInstance.clearEventHandlerCollection(filename);
        reloadEventHandlersCache();
    }

    /**
     * Rebuilds like getEventHandlerCache, but reads each jar's enabled flag from the service's
     * handler list instead of the customization service and creates no records.
     */
    private static Collection reloadEventHandlersCache() {
      synchronized (smInstance) {
        if (smInstance.mEventHandlerCache == null) {

            AuthenticationService authService = ServiceUtil.getAuthenticationService();
            // Needs a current session; its GUID is wrapped as a user session key for the listing
            // call.
            UserSessionKey sessionKey = new UserSessionKey(authService.getCurrentSessionKey().getGuid());
            CustomEventHandlerService customEventHandlerService = ServiceUtil.getCustomEventHandlerService();
            CustomEventHandlerList eventHandlers = customEventHandlerService.listEventHandlers(sessionKey);
            File eventJarDir = new File(SfPaths.dataPath("events"));
            File[] jarFiles = eventJarDir.listFiles(new FilenameSuffixFilter(".jar"));

            Collection result = new ArrayList();

            if (jarFiles != null) {
                for (int i = 0; i < jarFiles.length; i++) {
                    File jarFile = jarFiles[i];

                    RegisteredEventProcessor processor = smInstance.getEventHandler(jarFile);
                    // A jar with no matching row counts as disabled.
                    boolean isCustomizationEnabled = isCustomizationEnabledInDb(eventHandlers, jarFile.getName());

                    if (processor != null) {
                        processor.setEnabled(isCustomizationEnabled);
                        // The name lets getProcessor find this processor by jar name later.
                        processor.setName(jarFile.getName());
                        if (isCustomizationEnabled) {
                            result.add(processor);
                        } else {
                            smInstance.mDisabledEventHandlerCache.add(processor);
                        }
                    }
                }
            } 

            smInstance.mEventHandlerCache = result;
            smLogger.warn("Event handler cache is cleared " + "and reloaded using hidden url");
        }
        return smInstance.mEventHandlerCache;
      }
    }


    /**
     * Returns the enabled flag of the first row whose name equals the jar name, or false when none
     * match; rows a.jar=true and b.jar=false give false for c.jar.
     */
    private static boolean isCustomizationEnabledInDb(CustomEventHandlerList eventHandlers, String jarFileName) {

        boolean isCustomizationEnabled = false;
        Iterator<CustomEventHandlerRow> iterator = eventHandlers.iterator();

        while (iterator.hasNext()) {
            CustomEventHandlerRow customEventHandlerRow = iterator.next();
            if (customEventHandlerRow.getName().equals(jarFileName)) {
                isCustomizationEnabled = customEventHandlerRow.getEnabled();
                break;
            }
        }
        return isCustomizationEnabled;
    }


    /**
     * Whether the current thread is processing a custom event
     *
     * @return true if a custom event is being processed
     */
    public static boolean isCustomEvent() {
        // The delegator sets IS_CUSTOM_EVENT for the length of one delegation and clears it in its
        // finally block.
        return IS_CUSTOM_EVENT.get() != null;
    }


    /**
     * This is either a synchronous or asynchronous path.  In the synchronous
     * case, the event output of the processors is set as feedback for the
     * synchronous event.  In the asynchronous path, no feedback is set.
     *
     * @param event         ObjectEvent
     * @param asynchronous  flag: true means asynchronous event
     */
    private static void delegateEvent(ObjectEvent event, boolean asynchronous) throws AbortEventException {

        // Attempt to fetch session user name and key
        AuthenticationService authService = ServiceUtil.getAuthenticationService();
        String sessionKey = null;

        // Events without a user name are dropped quietly in both modes.
        String userName = event.getUsername();
        if (StringUtil.isEmpty(userName)) {
            return;
        }

        // Synchronous events outside an active session are dropped; asynchronous events always
        // continue with a null session key.
        if (asynchronous || !authService.isActiveSession()) {
            if (!asynchronous) {
                return;
            }

        } else {
            // Only the synchronous path with an active session captures the session GUID for the
            // processor context.
            SessionKey skey = authService.getCurrentSessionKey();
            if (skey != null) {
                sessionKey = skey.getGuid();
            }
            if (StringUtil.isEmpty(userName) && !asynchronous) {
                throw new AbortEventException(MISSING_USER_OR_SESSION);
            }
        }

        // Update the cache if the event is a custom event handler event
        if (event instanceof CustomEventHandlerEvent) {
            smInstance.updateEventHandlerCache((CustomEventHandlerEvent) event);
        }

        Collection handlers;
        synchronized (smInstance) {
            // The copy is taken under the shared monitor, so the loop below can run while other
            // threads change the cache.
            handlers = new ArrayList(getEventHandlers());
        }

        if ((handlers != null) && (handlers.size() > 0)) {
            // All handlers in this pass share one context, and its event output becomes the
            // synchronous feedback afterwards.
            EventProcessorContext ctxt = new EventProcessorContext(sessionKey, userName, event, asynchronous);

            try {
                for (Iterator iter = handlers.iterator(); iter.hasNext(); ) {
                    RegisteredEventProcessor handler = (RegisteredEventProcessor) iter.next();

                    // Asynchronous failures are logged per handler and the loop goes on; in the
                    // synchronous path a handler's exception stops the loop and propagates to the
                    // delegator.
                    if (asynchronous && handler.getEnabled()) {
                        try {
                            handler.processAsynchronousEvent(ctxt);
                        } catch (Throwable t) {
                            smLogger.warn("Custom asyncronous event handler [" + handler.getJarName() + "] failed", t);
                        }
                    } else {
                        if (handler.getEnabled()) {
                            handler.processSynchronousEvent(ctxt);
                        }
                    }
                }
            } finally {
                // Runs even when a synchronous handler throws, deleting any session keys the
                // context collected during the pass.
                removeAsyncSessionKeys(ctxt);  // asynchronous session cleanup
            }

            // Reached only when every enabled handler finished without throwing.
            if (!asynchronous) {
                EventOutput.setFeedback(ctxt.getEventOutput());
            }
        }
    }


    /**
     * Deletes every session key collected in the context; an invalid key is logged and the
     * remaining keys are still deleted.
     */
    private static void removeAsyncSessionKeys(EventProcessorContext ctxt) {
        AuthenticationService authService = ServiceUtil.getAuthenticationService();

        Collection<UserSessionKey> sessionKeys = ctxt.getAsyncSessionKeys();

        for (UserSessionKey sessionKey : sessionKeys) {
            try {
                authService.deleteUserSession(sessionKey);

            } catch (InvalidSessionKeyException i) {
                smLogger.warn("Unable to clear " + "session after asynchrouns event processing.");
            }
        }
    }


    /**
     * Fetch the collection of all custom event handlers
     *
     * @return - Collection of RegisteredEventProcessor objects
     */
    public static Collection<RegisteredEventProcessor> getEventHandlers() {
        return smInstance.getEventHandlerCache();
    }

    /**
     * Fetch the collection of all disabled custom event handlers
     *
     * @return - Collection of disabled RegisteredEventProcessor objects
     */
    public static Collection<RegisteredEventProcessor> getDisabledEventHandlers() {
        // Returns the live list, not a copy, so callers that remove from it change the cache.
        return smInstance.mDisabledEventHandlerCache;
    }

    /**
     * Create a RegisteredEventProcessor custom event handler instance from the specified jar
     *
     * @param jarFile - the custom event handler jar
     * @return the RegisteredEventProcessor instance, null if error occurred creating it
     */
    private RegisteredEventProcessor getEventHandler(File jarFile) {
        // Any exception while creating the loader or processor is logged with the jar's path and
        // leaves the result null.
        RegisteredEventProcessor processor = null;
        try {
            EventClassLoader loader = new EventClassLoader(jarFile);
            processor = new RegisteredEventProcessor(loader);
        } catch (Exception e) {
            smLogger.error("Failed to load custom event jar [" +
                    jarFile.getAbsolutePath() + "]: " + e.getMessage());
        }

        return processor;
    }


    /*
     * A simple custom event delegator
     */


    public static class CustomEventDelegator implements EventListener, AsynchronousEvent2Listener {
        /**
         * In this case, the event is a synchronous event and abort and error
         * propagation works in a fairly typical fashion.
         *
         * @param event Event that occurred
         */
        public void notifyEvent(Event event) {
            // Set before delegating so the filters reject events raised by handlers during this
            // call; the finally block clears it on every exit.
            IS_CUSTOM_EVENT.set(Boolean.TRUE);

            try {
                delegateEvent((ObjectEvent) event, false);
            } catch (AbortEventException aee) {
                // Abort and system exceptions pass through unchanged; any other exception is
                // wrapped, so callers see only these two types.
                throw aee;
            } catch (SfSystemException sse) {
                throw sse;
            } catch (Exception e) {
                throw new AbortEventException("Event aborted by custom event handler", e);
            } finally {
                IS_CUSTOM_EVENT.set(null);
            }
        }


        /**
         * Only an Event2 that carries a legacy event is delegated; otherwise nothing happens.
         */
        public void notifyAsynchronousEvent(SfKey eventId, Event2 event2) {
            Event oldEvent = event2.getOldEvent();
            if (oldEvent != null) {
                // Sets the flag and opens an anonymous user transaction context; the finally block
                // below undoes both.
                IS_CUSTOM_EVENT.set(Boolean.TRUE);
                
                // Establish an anonymous user transaction context for the asynchronous processing
                TransactionUtil.createAnonymousUserTransaction();

                try {
                    delegateEvent((ObjectEvent) oldEvent, true);
                } catch (Exception e) {
                    smLogger.warn("Failed to delegate asynchronous event for processing.", e);
                } finally {
                    IS_CUSTOM_EVENT.set(null);
                    TransactionUtil.clearTransactionContext();
                }
            }
        }
    }


    /**
     * Filter for the asynchronous path, applying the same rules as CustomEventFilter.
     */
    public static class CustomEventAsyncFilter implements Event2Filter {
        public boolean filterPass(Event event) {

            // Events from a project delete are skipped.
            if (event instanceof ItemEvent && event.isProjectDeleteContext()) {
                return false;
            }

            // Rejects events raised while a custom event is being handled, custom event children
            // and non-object events.
            if ((IS_CUSTOM_EVENT.get() != null) ||
                    event.isCustomEventChild() ||
                    (!(event instanceof ObjectEvent))) {
                return false;
            }

            ObjectEvent objectEvent = (ObjectEvent) event;

            // Objects whose type name ends with AppFolder are skipped.
            if (objectEvent.getUpdateDO().getType().getObjectTypeName().endsWith("AppFolder")) {
                return false;
            } else if (objectEvent.getEventCategory().equals("object.Relationship")) {
                RelationshipDO relationship = (RelationshipDO) objectEvent.getUpdateDO();
                String type = relationship.getRelationType().getName();
                return (type.equals(GenericRelationship.getRelationship().getName()) ||
                        type.equals(ArtifactDependencyRelationship.getRelationship().getName()));
            } else {
                return true;
            }
        }

        public boolean match(Map<String, Object> stringObjectMap) {
            // Map-based matching never passes; only filterPass admits events.
            return false;
        }
    }


    /**
     * Synchronous counterpart of CustomEventAsyncFilter with identical rules.
     */
    public static class CustomEventFilter implements EventFilter {
        @Override
        public boolean filterPass(Event event) throws EventFilterException {
            //Ignore cascade/catchup events if this is a delete
            if (event instanceof ItemEvent && event.isProjectDeleteContext()) {
                return false;
            }
            // Reject re-entrant custom events, custom event children and non-object events
            if ((IS_CUSTOM_EVENT.get() != null) ||
                    event.isCustomEventChild() ||
                    (!(event instanceof ObjectEvent))) {
                return false;
            }
            ObjectEvent objectEvent = (ObjectEvent) event;

            if (objectEvent.getUpdateDO().getType().getObjectTypeName().endsWith("AppFolder")) {
                // Objects whose type name ends with AppFolder are skipped here as well.
                return false;
            } else if (objectEvent.getEventCategory().equals("object.Relationship")) {
                // As in the asynchronous filter, only generic and artifact-dependency
                // relationships pass.
                RelationshipDO relationship = (RelationshipDO) objectEvent.getUpdateDO();
                String type = relationship.getRelationType().getName();
                return (type.equals(GenericRelationship.getRelationship().getName()) ||
                        type.equals(ArtifactDependencyRelationship.getRelationship().getName()));
            } else {
                return true;
            }
        }
    }
}
