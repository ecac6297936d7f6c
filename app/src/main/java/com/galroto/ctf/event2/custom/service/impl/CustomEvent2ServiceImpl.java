/*
 * Loads custom event-handler jars, creates instances of their classes annotated as event
 * listeners, and registers each annotated method with the event service as a synchronous or
 * asynchronous listener. It keeps the listeners per jar name so they can be unregistered later.
 * Startup reads the stored handler rows under a system user transaction, loads each enabled jar,
 * passes every jar to the customization service, and then registers an inner listener for
 * custom-event-handler object events. That inner listener loads, unregisters, enables or disables
 * a jar's listeners and customizations on create, delete and update. Success and error messages
 * are also collected per session, and each retrieval removes them, so they are handed out once.
 */
package com.galroto.ctf.event2.custom.service.impl;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.customizations.service.CustomizationService;
import com.galroto.ctf.event.custom.service.CustomEventHandlerService;
import com.galroto.ctf.event2.custom.ClassAnnotationScanner;
import com.galroto.ctf.event2.custom.CustomAsynchronousEventListener;
import com.galroto.ctf.event2.custom.CustomSynchronousEventListener;
import com.galroto.ctf.event2.custom.service.CustomEvent2Service;
import com.galroto.ctf.event2.service.Event2Service;
import com.galroto.ctf.events.Asynchronous;
import com.galroto.ctf.events.EventListener;
import com.galroto.ctf.events.Synchronous;
import com.jalvinex.sf.common.configuration.SfPaths;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.event.CustomEventHandlerDO;
import com.jalvinex.sf.server.services.event.CustomEventHandlerList;
import com.jalvinex.sf.server.services.event.CustomEventHandlerRow;
import com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.event2.SynchronousEvent2Listener;
import com.jalvinex.sf.server.types.SessionKey;
import com.jalvinex.sf.server.types.SfKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.enterprise.concurrent.ManagedThreadFactory;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * Bean-managed concurrency means the container adds no locking, so shared state depends on the
 * concurrent maps. DependsOn makes Event2ServiceImpl initialize first, which start needs because
 * it registers listeners with that bean.
 */
@Profiled
@Singleton
@DependsOn("Event2ServiceImpl")
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class CustomEvent2ServiceImpl extends Service implements CustomEvent2Service {

    /**
     * Returned by status() once startup has finished registering listeners.
     */
    private static final String smStatusStarted = "Event Manager started";

    private static final String smStatusStopped = "Event Manager stopped";

    /**
     * Set to the started text only at the end of a successful start, so if startup throws, status
     * keeps reporting stopped.
     */
    private String mStatus = smStatusStopped;

    /** success messages for retrieval by client */
    private ConcurrentHashMap<SessionKey, List<String>> mSuccessMessages = new ConcurrentHashMap<SessionKey, List<String>>();

    /** error messages for retrieval by client */
    private ConcurrentHashMap<SessionKey, List<String>> mErrorMessages = new ConcurrentHashMap<SessionKey, List<String>>();

    /**
     * Keyed by jar file name and holding the listeners created from that jar; unregister reads it
     * to remove them from the event service.
     */
    private Map<String, List<SynchronousEvent2Listener>> mSynchronousListeners = new ConcurrentHashMap<String, List<SynchronousEvent2Listener>>();

    /**
     * Asynchronous counterpart of the map above, filled and cleared together with it.
     */
    private Map<String, List<AsynchronousEvent2Listener>> mAsynchronousListeners = new ConcurrentHashMap<String, List<AsynchronousEvent2Listener>>();

    /**
     * Pool built in start and handed to every custom listener created in processJar, so it must
     * exist before any jar is processed.
     */
    private ExecutorService mThreadExecutor;

    /**
     * Container-managed factory that supplies the executor's threads.
     */
    @Resource
    ManagedThreadFactory threadFactory;

    @Inject
    Logger logger;

    @EJB
    private CustomizationService customizationService;

    @EJB
    Event2Service event2Service;

    @EJB
    CustomEventHandlerService customEventHandlerService;

    @EJB
    AuthenticationService authService;

    /** {@inheritDoc} */
    public void start(ServiceMetaData serviceInfo) throws SfApplicationException {
        // Runs the same routine as construction, so a new thread pool is built and every handler
        // jar is read again.
        start();
    }

    /** {@inheritDoc} */
    public String status(ServiceMetaData serviceInfo) throws SfApplicationException {
        return mStatus;
    }

    /** {@inheritDoc} */
    public void stop(ServiceMetaData serviceInfo) throws SfApplicationException {
        // The base stop runs first; the local stop then only resets the status text.
        super.stop(serviceInfo);
        stop();
    }

    /**
     * {@inheritDoc}
     */
    public void publishEventMessages(List successMessages, List errorMessages) {
        // Messages are stored under the caller's current session; if there is none, both lists are
        // dropped.
        SessionKey sessionKey = authService.getCurrentSessionKey();

        if (sessionKey != null) {
            ArrayList<String> s = new ArrayList<String>();
            // putIfAbsent returns the list already stored, or null when the new list was inserted,
            // so concurrent callers append to one shared list. For example, a first call with two
            // errors stores [e1, e2], and a second call with one error brings that list to three
            // entries.
            List<String> errorList = mErrorMessages.putIfAbsent(sessionKey, s);
            if (errorList == null) {
                errorList = s;
            }
            errorList.addAll(errorMessages);

            s = new ArrayList<String>();
            List<String> successList = mSuccessMessages.putIfAbsent(sessionKey, s);
            if (successList == null) {
                successList = s;
            }
            successList.addAll(successMessages);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Interceptors(SessionInterceptor.class)
    public List retrieveSuccessMessages(UserSessionKey...  userSessionKey) {
        SessionKey sessionKey = authService.getCurrentSessionKey();
        // Removing the entry makes each batch retrievable once; the next call returns an empty
        // list until more messages are published.
        List<String> successList = mSuccessMessages.remove(sessionKey);
        if (successList == null) {
            successList = new ArrayList<String>();
        }
        return successList;
    }

    /**
     * {@inheritDoc}
     */
    @Interceptors(SessionInterceptor.class)
    public List retrieveErrorMessages(UserSessionKey...  userSessionKey) {
        SessionKey sessionKey = authService.getCurrentSessionKey();
        // Same once-only handoff as for success messages, using the error map.
        List<String> errorList = mErrorMessages.remove(sessionKey);
        if (errorList == null) {
            errorList = new ArrayList<String>();
        }
        return errorList;
    }

    @PostConstruct
    private void start() {
        if (logger.isDebugEnabled()) {
            logger.debug("Starting Custom Event2 Service...");
        }

        // Three worker threads are shared by all custom listeners built from every jar.
        mThreadExecutor = Executors.newFixedThreadPool(3, threadFactory);
        //setup system user context
        boolean isNewTransactionContext = TransactionUtil.createSystemUserTransaction();
        try {
            CustomEventHandlerList<CustomEventHandlerRow> customEventsList =
                customEventHandlerService.listEventHandlers(new UserSessionKey[]{});

            for (CustomEventHandlerRow row : customEventsList) {
                // Disabled rows skip listener loading but are still passed to the customization
                // service together with their enabled flag and priority.
                if (row.getEnabled()) {
                    processJar(row.getName(), row.getDescription());
                }
                try {
                    List customizations = customizationService.processJar(row.getName(), row.getEnabled(), row.getPriority(),
                        new UserSessionKey[]{});
                    customizationService.registerAllCustomizations(customizations, new UserSessionKey[]{});
                } catch (IOException ioe) {
                    logger.error("Customization failure. Failed to process jar file : '" + row.getName() + "' of customization " +
                        "{id : '" + row.getId() + "', name/description : '" +
                        (row.getCustomizationName() == null ? row.getDescription() : row.getCustomizationName()) + "'}", ioe);
                    // An IOException on any row aborts startup, so later rows are skipped, the
                    // inner listener below is not registered and the status stays stopped.
                    throw new SfSystemException(ioe);
                }
            }

            // With rank 0 and this topic pattern, every later create, update or delete of a
            // handler record reaches MyEventListener.
            event2Service.registerSynchronousEventListener(new MyEventListener(), 0, null, new String[]{"object.CustomEventEvent.*"});
            mStatus = smStatusStarted;
        } finally {
            if (isNewTransactionContext) {
                TransactionUtil.clearTransactionContext();
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Started Custom Event2 Service.");
        }
    }

    @PreDestroy
    private void stop() {
        // Only the status text changes here.
        mStatus = smStatusStopped;
        if (logger.isDebugEnabled()) {
            logger.debug("Stopped Custom Event2 Service.");
        }

    }


    @SuppressFBWarnings(value = "REC_CATCH_EXCEPTION")
    private void processJar(String jar, String eventHandlerDescription) {
        try {
            File jarFile = new File(SfPaths.dataPath("events"), jar);
            ClassAnnotationScanner scanner = new ClassAnnotationScanner(jarFile, EventListener.class);

            List<Class<?>> candidates = scanner.listClasses();
            SynchronousEvent2Listener syncEventListener = null;
            AsynchronousEvent2Listener asyncEventListener = null;
            List<SynchronousEvent2Listener> sync = new ArrayList<SynchronousEvent2Listener>();
            List<AsynchronousEvent2Listener> async = new ArrayList<AsynchronousEvent2Listener>();

            for (Class<?> candidate : candidates) {
                try {

                    EventListener eventListenerAnnotation = candidate.getAnnotation(EventListener.class);
                    // One instance per class is shared by all of its annotated methods; if a class
                    // cannot be instantiated, it is skipped by the catches below and the remaining
                    // classes are still processed.
                    Object instance = candidate.newInstance();
                    // getMethods returns public methods only, including inherited ones.
                    for (Method method : candidate.getMethods()) {
                        // A method carrying both annotations is registered twice, once as
                        // synchronous and once as asynchronous.
                        if (method.isAnnotationPresent(Synchronous.class)) {
                            Synchronous synchronousAnnotation = method.getAnnotation(Synchronous.class);
                            String user = synchronousAnnotation.user();
                            // An empty user in the annotation means no user and is passed on as
                            // null.
                            if ("".equals(user)) {
                                user = null;
                            }
                            syncEventListener = new CustomSynchronousEventListener(eventListenerAnnotation.version(),
                                user, synchronousAnnotation.rank(), instance, method, mThreadExecutor, eventHandlerDescription);
                            sync.add(syncEventListener);
                            // Registration happens immediately; the per-jar lists are stored only
                            // after every class has been scanned.
                            event2Service.registerSynchronousEventListener(syncEventListener, synchronousAnnotation.rank(),
                                null, synchronousAnnotation.topic());
                        }
                        if (method.isAnnotationPresent(Asynchronous.class)) {
                            Asynchronous asynchronousAnnotation = method.getAnnotation(Asynchronous.class);
                            String user = asynchronousAnnotation.user();
                            if ("".equals(user)) {
                                user = null;
                            }
                            asyncEventListener = new CustomAsynchronousEventListener(eventListenerAnnotation.version(),
                                user, asynchronousAnnotation.rank(), instance, method, mThreadExecutor, eventHandlerDescription);
                            async.add(asyncEventListener);
                            event2Service.registerAsynchronousEventListener(asyncEventListener, asynchronousAnnotation.rank(),
                                null, asynchronousAnnotation.topic());
                        }
                    }
                } catch (InstantiationException e) {
                    logger.warn(e.getMessage());
                } catch (IllegalAccessException e) {
                    logger.warn(e.getMessage());
                }
            }
            // Both lists are stored together only when the jar produced at least one listener; a
            // jar with none leaves no entry, so unregister finds nothing for it.
            if (!sync.isEmpty() || !async.isEmpty()) {
                // Replaces any lists stored earlier under the same jar name.
                mSynchronousListeners.put(jar, sync);
                mAsynchronousListeners.put(jar, async);
            }
        } catch (Exception e) {
            logger.warn("Customization failure. Failed to process jar file : '" + jar + "' of '" + eventHandlerDescription + "'", e);
        }
    }

    private void unregister(String jar) {

        // Removing before unregistering means a second call for the same jar finds nothing and
        // does nothing.
        List<SynchronousEvent2Listener> sync = mSynchronousListeners.remove(jar);

        // Null when the jar never produced listeners or was already unregistered.
        if (sync != null) {
            for (SynchronousEvent2Listener s : sync) {
                event2Service.unregisterSynchronousEventListener(s);
            }
        }

        List<AsynchronousEvent2Listener> async = mAsynchronousListeners.remove(jar);

        if (async != null) {
            for (AsynchronousEvent2Listener s : async) {
                event2Service.unregisterAsynchronousEventListener(s);
            }
        }
    }

    /**
     * Keeps listeners and customizations in step with changes to handler records.
     * "original.object" holds the record as it was before the operation, and "updated.object"
     * holds its new state for updates.
     */
    class MyEventListener implements SynchronousEvent2Listener {
        public void notifySynchronousEvent(SfKey id, Event2 event) throws SfApplicationException {
            CustomEventHandlerDO cehDO = (CustomEventHandlerDO)event.getProperty("original.object");
            String operation = (String)event.getProperty("operation");

            // Repeats the startup steps for a single record, except that an IOException is not
            // logged here before being rethrown.
            if ("create".equals(operation)) {
                if (cehDO.getEnabled()) {
                    processJar(cehDO.getName(), cehDO.getDescription());
                }
                try {
                    List customizations = customizationService.processJar(cehDO.getName(), cehDO.getEnabled(), cehDO.getPriority(),
                        new UserSessionKey[]{});
                    customizationService.registerAllCustomizations(customizations, new UserSessionKey[]{});
                } catch (IOException ioe) {
                    throw new SfSystemException(ioe);
                }
            } else if ("delete".equals(operation)) {
                // Listeners are found by jar name, while customizations are invalidated by
                // customization name.
                unregister(cehDO.getName());
                customizationService.invalidateCustomizationsByName(cehDO.getCustomizationName(), new UserSessionKey[]{});
            } else if ("update".equals(operation)) {
                CustomEventHandlerDO updatedCehDO = (CustomEventHandlerDO)event.getProperty("updated.object");
                // Only a change of the enabled flag has an effect; other field changes are
                // ignored. For example, true to false unregisters the jar and disables its
                // customizations, and false to true loads the jar and enables them.
                if (cehDO.getEnabled() != updatedCehDO.getEnabled()) {
                    if (updatedCehDO.getEnabled()) {
                        // Uses the name and description from the original record, not from the
                        // updated one.
                        processJar(cehDO.getName(), cehDO.getDescription());
                        customizationService.enableCustomizationsByName(cehDO.getCustomizationName(), new UserSessionKey[]{});
                    } else {
                        unregister(cehDO.getName());
                        customizationService.disableCustomizationsByName(cehDO.getCustomizationName(), new UserSessionKey[]{});
                    }
                }
            }
        }
    }
}
