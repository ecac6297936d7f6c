package com.galroto.ctf.event2.service.impl;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.profiler.MethodProfile;
import com.galroto.ctf.base.profiler.ProfileObject;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.util.ObjectSerializer;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.dataobject.storedmessage.StoredMessageData;
import com.galroto.ctf.event.service.EventService;
import com.galroto.ctf.event2.AsynchronousEvent2ListenerWrap;
import com.galroto.ctf.event2.AsynchronousRunnableWrap;
import com.galroto.ctf.event2.CTFEvent;
import com.galroto.ctf.event2.SynchronousEvent2ListenerWrap;
import com.galroto.ctf.event2.service.Event2Service;
import com.galroto.ctf.event2.store.EventStore;
import com.galroto.ctf.event2.store.impl.StoredMessagesEventStore;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.event2.Event2Filter;
import com.jalvinex.sf.server.services.event2.SynchronousEvent2Listener;
import com.jalvinex.sf.server.services.storedmessage.MessageDeserializationException;
import com.jalvinex.sf.server.services.user.UserCacheEventHandler;
import com.jalvinex.sf.server.types.SfKey;
import com.jalvinex.sf.server.types.TransactionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.ejb.Asynchronous;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.enterprise.concurrent.ManagedThreadFactory;
import javax.enterprise.event.Event;
import javax.enterprise.event.Observes;
import javax.enterprise.event.TransactionPhase;
import javax.inject.Inject;

/**
 * Main singleton class for implementing the Event Listener code. Also implements
 * the existing Event Listener interface to get collect all the events and then
 * process the new events based on the Event2 listener implementation.
 */
@Profiled
@Singleton
// EventServiceImpl - To establish the ordering of initialization events
@DependsOn({ "EventServiceImpl", "core.jar#CacheServiceImpl", "core.jar#StoredMessageServiceImpl" })
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class Event2ServiceImpl extends Service implements Event2Service {
	/**
	 * Set the status values
	 */
	private static final String smStatusStarted = "Event Manager started";
	private static final String smStatusStopped = "Event Manager stopped";

	/**
	 * Number of seconds to wait before killing a thread that isn't doing any
	 * work
	 */
	private static final long TIME_TO_LIVE_IN_SECONDS = 5L;

	/**
	 * Name of the search queue
	 */
	private static final String searchQueue = "SearchQueue";

	/**
	 * Number of events processing the system
	 */
	private AtomicInteger mActivityCount = new AtomicInteger();

	/**
	 * Counter indicating how many event-handlers are in the system
	 */
	private AtomicInteger mHandlerCount = new AtomicInteger();

	/**
	 * Status of the service
	 */
	private String mStatus = Event2ServiceImpl.smStatusStopped;

	/**
	 * Set of Synchronous Event Listeners stored in the order of precedence when
	 * processing
	 */
	private Set<SynchronousEvent2ListenerWrap> mSyncEvents = new ConcurrentSkipListSet<>();

	/**
	 * Asynchronous Event Listeners stored in the order of precedence when
	 * processing
	 */
	private volatile Map<AsynchronousEvent2Listener, AsynchronousEvent2ListenerWrap> mAsyncEvents = new LinkedHashMap<>();
	// This lock only serializes writers of mAsyncEvents, across all instances because it is
	// static. Readers never take it.
	private static Object smWriteLock = new Object();

	/**
	 * Maximum number of parallel threads that can be used to process
	 * asynchronous events in parallel
	 */
	private static int maxAsynchronousParallelization = 10;

	/**
	 * List of executors equal to the
	 * {@link #maxAsynchronousParallelization} to make sure that events are
	 * processed in the same order per object
	 */
	private List<ThreadPoolExecutor> mAsynchronousQueueExecutorList = new ArrayList<>(
			maxAsynchronousParallelization);

	/**
	 * Maximum number of parallel threads that can be used to process
	 * asynchronous Search events in parallel
	 */
	private static int maxSearchParallelization = 2; // by default

	private List<ThreadPoolExecutor> mSearchQueueExecutorList = new ArrayList<>(
			maxSearchParallelization);

	// time the queue size of each queue was last printed
	private long lastPrinted = System.currentTimeMillis();

	// time the search-queue size of each search queue was last printed
	private long lastSearchPrinted = System.currentTimeMillis();

	// variable to initialize count in map in case a key is not present in map
	private static final Integer initialCount = 1;

	// to hold count of events of various eventType in that interval
	private Map<String, Integer> eventTypeMap = new ConcurrentHashMap<String, Integer>();

	// to hold count of objects of various objectType in that interval
	private Map<String, Integer> objectTypeMap = new ConcurrentHashMap<String, Integer>();

	// to hold count of events of various eventType in that interval (for search queue)
	private Map<String, Integer> seventTypeMap = new ConcurrentHashMap<String, Integer>();

	// to hold count of objects of various objectType in that interval (for search queue)
	private Map<String, Integer> sobjectTypeMap = new ConcurrentHashMap<String, Integer>();

	/**
	 * Whether the service has already initialized reading the stored async
	 * events
	 */
	private volatile boolean mInitialized;

	/**
	 * The event store
	 */
	private EventStore mStore;

	/**
	 * The listener that start registers for the old events
	 */
	private EventListener mOldEventListener;

	@Resource
	ManagedThreadFactory threadFactory;

	@Inject
	Logger smLogger;

	@EJB
	EventService eventService;

	@EJB
	CacheService cacheService;

	@Inject
	ConfigurationHelperBean configurationHelperBean;

	@Inject
	Event<CTFEvent> eventNotifier;

	/**
	 * Starts the event listener service
	 *
	 * @see com.jalvinex.sf.server.services.Service#start(com.jalvinex.sf.server.services.ServiceMetaData)
	 */
	@Override
	public void start(ServiceMetaData serviceInfo) throws SfApplicationException {
		super.start(serviceInfo);
		start();
	}

	/**
	 * Sets the event store, unless the event mechanism is already up
	 */
	public void setStore(EventStore store) {
		// The store can be replaced only until the stored events have been read. start and stop
		// both clear the flag, which allows a change again.
		if (mInitialized == false) {
			mStore = store;
		} else {
			smLogger.warn(
					"Unable to change the events store when the event mechanism is already up");
		}
	}

	/**
	 * Returns the status of the service
	 *
	 * @see com.jalvinex.sf.server.services.Service#status(com.jalvinex.sf.server.services.ServiceMetaData)
	 */
	public String status(ServiceMetaData serviceInfo) throws SfApplicationException {
		return mStatus;
	}

	/**
	 * Stops the event listener service
	 *
	 * @see com.jalvinex.sf.server.services.Service#stop(com.jalvinex.sf.server.services.ServiceMetaData)
	 */
	@Override
	public void stop(ServiceMetaData serviceInfo) throws SfApplicationException {
		super.stop(serviceInfo);
		stop();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.galroto.ctf.event2.service.Event2Service#registerSynchronousEventListener
	 * (com.jalvinex.sf.server.services.event2.SynchronousEvent2Listener, int,
	 * com.jalvinex.sf.server.services.event2.Event2Filter,
	 * java.lang.String[])
	 */
	@Override
	public void registerSynchronousEventListener(SynchronousEvent2Listener eventListener, int rank,
			Event2Filter filter, String... topics) {
		// The shared counter gives each registration, synchronous or asynchronous, a distinct
		// increasing number.
		mSyncEvents.add(new SynchronousEvent2ListenerWrap(mHandlerCount.incrementAndGet(), rank,
				eventListener, filter, topics));
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.galroto.ctf.event2.service.Event2Service#unregisterSynchronousEventListener
	 * (com.jalvinex.sf.server.services.event2.SynchronousEvent2Listener)
	 */
	@Override
	public void unregisterSynchronousEventListener(SynchronousEvent2Listener eventListener) {
		Iterator<SynchronousEvent2ListenerWrap> syncIterator = mSyncEvents.iterator();
		while (syncIterator.hasNext()) {
			SynchronousEvent2ListenerWrap listenerWrap = syncIterator.next();
			SynchronousEvent2Listener listener = listenerWrap
					.getEventListener();
			// Only the first matching registration is removed. A listener registered twice still
			// has one entry left. Removing during iteration is allowed because this set's iterator
			// is weakly consistent and does not throw ConcurrentModificationException.
			if (listener.equals(eventListener)) {
				mSyncEvents.remove(listenerWrap);
				break;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.galroto.ctf.event2.service.Event2Service#registerAsynchronousEventListener
	 * (com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener,
	 * int, com.jalvinex.sf.server.services.event2.Event2Filter,
	 * java.lang.String[])
	 */
	@Override
	public void registerAsynchronousEventListener(AsynchronousEvent2Listener eventListener, int rank,
			Event2Filter filter, String... topics) {
		// Need to create a entirely new object because this might take effect
		// on an 'iterator'
		// that might be processing the old object(mAsysEvents keys)
		synchronized (smWriteLock) {
			// Copy-on-write: readers iterate the current map without taking the lock. Writers
			// build a new map and swap the reference, so an iteration already in progress keeps
			// seeing the old, unchanged map.
			Map<AsynchronousEvent2Listener, AsynchronousEvent2ListenerWrap> copy = new LinkedHashMap<>(
					mAsyncEvents);
			copy.put(eventListener, new AsynchronousEvent2ListenerWrap(mHandlerCount.incrementAndGet(),
					rank, eventListener, filter, topics));
			mAsyncEvents = copy;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.galroto.ctf.event2.service.Event2Service#unregisterAsynchronousEventListener
	 * (com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener)
	 */
	@Override
	public void unregisterAsynchronousEventListener(AsynchronousEvent2Listener eventListener) {
		// Need to create a entirely new object because this might take effect
		// on an 'iterator'
		// that might be processing the old object(mAsysEvents keys)
		synchronized (smWriteLock) {
			// Nothing is copied when the listener is not registered.
			if (mAsyncEvents.containsKey(eventListener)) {
				Map<AsynchronousEvent2Listener, AsynchronousEvent2ListenerWrap> copy = new LinkedHashMap<>(
						mAsyncEvents);
				copy.remove(eventListener);
				mAsyncEvents = copy;
			}
		}
	}

	public void notifyEvent(SfKey key, Event2 event) throws SfApplicationException {
		notifyEvent(key, event, false);
	}

	/**
	 * Notifies the matching synchronous listeners directly and queues the
	 * event for the matching asynchronous listeners
	 */
	public void notifyEvent(SfKey key, Event2 event, boolean warmUp) throws SfApplicationException {
		// Stored events are replayed lazily on the first notification that is not a warm-up.
		// readStoredAsyncEvents checks the flag again under its own lock, so the replay runs only
		// once.
		if (mInitialized == false && warmUp == false) {
			readStoredAsyncEvents();
		}

		// This counts calls in progress, and the finally block always undoes it. isActive reports
		// true while any count is outstanding.
		mActivityCount.incrementAndGet();
		MethodProfile profile = null;
		if (smLogger.isDebugEnabled()) {
			smLogger.debug("Event2ServiceImpl::notifyEvent() - Received Event (" + event + ")");

			// Per-event profiling is only created when debug logging is also enabled.
			if (ProfileObject.isEventProfilingEnabled()) {
				profile = new MethodProfile(Event2ServiceImpl.class, "notifyEvent",
						new Class[] { SfKey.class, Event2.class, Boolean.class }, "Event");
			}
		}
		try {
			// Process all synchronous handlers
			for (SynchronousEvent2ListenerWrap eventHandler : mSyncEvents) {
				if (eventHandler.matchesTopic(event.getTopic())
						&& event.matches(eventHandler.getEventFilter())) {
					MethodProfile syncProfile = null;
					if (ProfileObject.isEventProfilingEnabled()) {
						syncProfile = new MethodProfile(Event2ServiceImpl.class, "notifyEvent",
								new Class[] { SfKey.class, Event2.class, Boolean.class },
								"Notifying Synchronous Event (" + event + ") to: "
										+ eventHandler.getClass().getName());
					}
					try {
						eventHandler.getEventListener().notifySynchronousEvent(key, event);
					} catch (Exception e) {
						if (syncProfile != null) {
							syncProfile.setException(e);
						}
						// The exception is rethrown, so a failing synchronous listener stops the
						// remaining synchronous listeners and skips all asynchronous queuing for
						// this event.
						throw e;
					} finally {
						if (syncProfile != null) {
							syncProfile.end();
						}
					}
				}
			}

			// Process all asynchronous handlers
			// Get all the async handlers
			Map<AsynchronousEvent2Listener, AsynchronousEvent2ListenerWrap> asyncEvents = getAllAsyncEventListenersForEvent(
					event);

			// The event is stored and fired only when at least one asynchronous listener matches.
			// eventKey stays null when there is no store.
			if (asyncEvents.size() > 0) {
				String eventKey = null;
				// If there is a store present, then create a new event in the
				// store
				if (mStore != null) {
					smLogger.debug("Event2ServiceImpl::notifyEvent() - storing new event (" + event
							+ ")");
					eventKey = mStore.storeEvent(event);
					smLogger.debug(
							"notifyEvent() : stored new event " + eventKey + " for " + key.getGuid());
				}
				// Queue the async events
				fireAsyncCDIEvent(key, event, asyncEvents, eventKey);
			}

		} finally {
			mActivityCount.decrementAndGet();
			if (profile != null) {
				profile.end();
			}
		}
	}

	public boolean isActive() {
		return mActivityCount.get() != 0;
	}

	/**
	 * Decrement the event count
	 */
	@Override
	public void decrementEvent() {
		mActivityCount.decrementAndGet();
	}

	/**
	 * Start of the event listener service. Internal implementation
	 */
	@PostConstruct
	private void start()  {
		if (smLogger.isDebugEnabled()) {
			smLogger.debug("Starting Event2 Service...");
		}

		// This value is both the number of executors built below and the divisor in the queue
		// index, so it must be at least 1. The list's initial capacity of 10 is only a sizing
		// hint.
		Event2ServiceImpl.maxAsynchronousParallelization = configurationHelperBean.getConfiguration().getMaximumEvent2Threads();

		smLogger.info("Maximum Event2 Threads : " + Event2ServiceImpl.maxAsynchronousParallelization);

		Event2ServiceImpl.maxSearchParallelization = configurationHelperBean.getConfiguration().getMaximumEvent2SearchThreads();
		smLogger.info("Maximum Event2 Search Threads : " + Event2ServiceImpl.maxSearchParallelization);

		// TODO Pass a valid SfKey
		mOldEventListener = new EventListener() {
			@Override
			public void notifyEvent(com.jalvinex.sf.server.services.event.Event event) throws SfApplicationException {
				handleOldEvent(event);
			} };
		eventService.registerEventListener(mOldEventListener, null);

		mInitialized = false;

		// If there is no current store defined, use the stored-messages store
		if (mStore == null) {
			// Default store, used only when none was set before start.
			mStore = new StoredMessagesEventStore();
		}

		// Start the queue executors
		for (int executorIndex = 0; executorIndex < maxAsynchronousParallelization; executorIndex++) {
			// Each executor has exactly one thread and an unbounded queue. Tasks in one executor
			// run strictly one after another, and execute never rejects a task while the executor
			// is running.
			mAsynchronousQueueExecutorList.add(
					new ThreadPoolExecutor(1, 1, TIME_TO_LIVE_IN_SECONDS, TimeUnit.SECONDS,
							new LinkedBlockingQueue<Runnable>(), threadFactory));
		}

		// Start the search queue executors
		for (int execIndex = 0; execIndex < maxSearchParallelization; execIndex++) {
			mSearchQueueExecutorList.add(
					new ThreadPoolExecutor(1, 1, TIME_TO_LIVE_IN_SECONDS, TimeUnit.SECONDS,
							new LinkedBlockingQueue<Runnable>(), threadFactory));
		}

		// Set the status to indicate that the event manager is running
		mStatus = Event2ServiceImpl.smStatusStarted;

		// Cache all users in event service
		registerSynchronousEventListener(new UserCacheEventHandler(), 1000, null, "object.user.*",
				"userPassword.*");

		if (smLogger.isDebugEnabled()) {
			smLogger.debug("Started Event2 Service.");
		}
	}

	/**
	 * Process the pending events
	 */
	private synchronized void readStoredAsyncEvents() {
		if (mInitialized == true) {
			return;
		}

		if (smLogger.isDebugEnabled()) {
			smLogger.debug("Event2ServiceImpl::startPendingEventsProcessing");
		}

		List<StoredMessageData> messages = mStore.listEvents();

		for (int i = 0; i < messages.size(); i++) {
			StoredMessageData storedMessageData = messages.get(i);

			try {
				processStoredSingleEvent(storedMessageData);
			} catch (MessageDeserializationException e) {
				smLogger.error("Event2 Message Parse Exception", e);
			}

			// Drops the list's reference to each processed message as the loop goes, so earlier
			// entries need not stay reachable until the whole list is done.
			messages.set(i, null);
		}

		// Set only after every stored message has been tried. Because the field is volatile, other
		// threads then skip the replay without locking.
		mInitialized = true;
		return;
	}

	/**
	 * Process any old events that are converted to the new events and sent
	 * through
	 *
	 * @param event
	 *            - event to be converted and processed
	 * @throws SfApplicationException
	 */
	private void handleOldEvent(com.jalvinex.sf.server.services.event.Event event)
			throws SfApplicationException {
		SfKey o = null;
		// Old events without a key are notified under a new TransactionKey.
		if (event.getKey() != null) {
			o = event.getKey();
		} else {
			o = new TransactionKey();
		}

		Map<String, Object> properties = new HashMap<String, Object>();
		// The topic is the category and operation joined by a dot, so category "a" with operation
		// "b" gives "a.b". This is the string listeners' topics are matched against.
		String topic = event.getEventCategory() + "." + event.getEventOperation();

		properties.put("category", event.getEventCategory());
		properties.put("operation", event.getEventOperation());
		properties.put("user", event.getUsername());
		properties.put("time", event.getEventTime());
		properties.put("topic", topic);

		if (event instanceof ObjectEvent) {
			ObjectEvent objectEvent = (ObjectEvent) event;
			// Original version of the DO
			properties.put("original.object", objectEvent.getOriginalDO());
			// Current version of the DO under both updated-object keys
			properties.put("user.updated.object", objectEvent.getUpdateDO());
			// The same updated object is stored under both keys, so listeners reading either key
			// get it.
			properties.put("updated.object", objectEvent.getUpdateDO());
			properties.put("comment", ((ObjectEvent) event).getComment());
		}

		// Created as an event and added to everything else
		Event2 newEvent = new Event2(topic, properties, event);

		notifyEvent(o, newEvent);
	}

	/**
	 * Stop the Event2 Service
	 */
	@PreDestroy
	private void stop() {
		// Terminate the current status
		mStatus = Event2ServiceImpl.smStatusStopped;

		// Clearing the flag makes the next notification replay the stored events again.
		mInitialized = false;

		// Release the old-event listener and the queue executors; start makes them again
		try {
			eventService.removeEventListener(mOldEventListener);
		} catch (SfApplicationException e) {
			smLogger.warn("Unable to unregister the old-event listener", e);
		}
		for (ThreadPoolExecutor executor : mAsynchronousQueueExecutorList) {
			executor.shutdown();
		}
		mAsynchronousQueueExecutorList.clear();
		for (ThreadPoolExecutor executor : mSearchQueueExecutorList) {
			executor.shutdown();
		}
		mSearchQueueExecutorList.clear();
		if (smLogger.isDebugEnabled()) {
			smLogger.debug("Stopped Event2 Service.");
		}
	}

	private void fireAsyncCDIEvent(SfKey key, Event2 event,
			Map<AsynchronousEvent2Listener, AsynchronousEvent2ListenerWrap> asyncEvents,
			String storedMessageKey) {
		eventNotifier.fire(new CTFEvent(key, event, asyncEvents, storedMessageKey));
	}
	// The observer runs only after the firing transaction commits successfully. If the transaction
	// rolls back, nothing is queued.
	@Asynchronous
	public void queueAsyncEventsProcessing(
			@Observes(during = TransactionPhase.AFTER_SUCCESS) CTFEvent event) {
		if (event != null) {
			// This increment is not undone in this method. The event stays counted until
			// decrementEvent is called.
			mActivityCount.incrementAndGet();
			com.jalvinex.sf.server.services.event.Event oldEvent = event.getEvent().getOldEvent();

			// Only events whose old event names the search queue, in any letter case, go to the
			// search executors. Events with no old event always take the general queues.
			if (oldEvent != null && oldEvent.getEventQueueName().equalsIgnoreCase(searchQueue)) {
				// Math.abs is applied to the remainder, not to the hash, so the index always lands
				// in 0..maxSearchParallelization-1. With 2 queues, a hash of -7 gives -7 % 2 = -1,
				// so index 1. The same guid always picks the same single-thread executor, which
				// keeps events for one object in order.
				int hIndex = Math.abs(event.getKey().getGuid().hashCode() % maxSearchParallelization);
				ThreadPoolExecutor exec = mSearchQueueExecutorList.get(hIndex);
				exec.execute(new AsynchronousRunnableWrap(this, event.getKey(), event.getEvent(),
						event.getAsyncEvents(), event.getStoredMessageKey(), mStore));
				smLogger.debug("queueAsyncEventsProcessing() :: Event : " + event.getKey().getGuid()
						+ " : QNo : " + hIndex + " : Qsize : " + exec.getQueue().size());
				seventTypeMap.merge(oldEvent.getEventCategory() + "#" + oldEvent.getEventOperation(), initialCount, Integer::sum);
				if (event.getKey().getPrefix() != null) {
					sobjectTypeMap.merge(event.getKey().getPrefix(), initialCount, Integer::sum);
				}

				if (canPrint(lastSearchPrinted)) {
					for (int t = 0; t < maxSearchParallelization; t++) {
						ThreadPoolExecutor tExec = mSearchQueueExecutorList.get(t);
						smLogger.info("SearchQueueNo: " + t + " SearchQueueSize: " + tExec.getQueue().size());
					}
					if (smLogger.isDebugEnabled()) {
						for (Map.Entry<String, Integer> setm : seventTypeMap.entrySet()) {
							String eventType = setm.getKey().toString();
							smLogger.debug("SearchEventType: " + eventType + " Count: " + setm.getValue());
						}
						for (Map.Entry<String, Integer> sotm : sobjectTypeMap.entrySet()) {
							String objectType = sotm.getKey().toString();
							smLogger.debug("SearchObjectType: " + objectType + " Count: " + sotm.getValue());
						}
						//remove all the values
						seventTypeMap.clear();
						sobjectTypeMap.clear();
					}
					// The timestamp is reset only after printing, so the interval runs from the
					// last print, not from the last event.
					lastSearchPrinted = System.currentTimeMillis();
				}
			} else {
				// Same mapping as the search queue. With 10 queues, a hash of -7 gives -7 % 10 =
				// -7, so queue 7. Every event for a guid runs on one thread, in arrival order.
				int hashIndex = Math
						.abs(event.getKey().getGuid().hashCode() % maxAsynchronousParallelization);
				ThreadPoolExecutor executor = mAsynchronousQueueExecutorList.get(hashIndex);
				executor.execute(new AsynchronousRunnableWrap(this, event.getKey(), event.getEvent(),
						event.getAsyncEvents(), event.getStoredMessageKey(), mStore));
				smLogger.debug("queueAsyncEventsProcessing() :: Event : " + event.getKey().getGuid()
						+ " : QNo : " + hashIndex + " : Qsize : " + executor.getQueue().size());
				if (oldEvent != null) {
					eventTypeMap.merge(oldEvent.getEventCategory() + "#" + oldEvent.getEventOperation(),
							initialCount, Integer::sum);
					// ConcurrentHashMap rejects null keys, so a missing key or prefix is not
					// counted.
					if (event.getKey() != null && event.getKey().getPrefix() != null) {
						objectTypeMap.merge(event.getKey().getPrefix(), initialCount, Integer::sum);
					}
				}

				if (canPrint(lastPrinted)) {
					for (int t = 0; t < maxAsynchronousParallelization; t++) {
						ThreadPoolExecutor thExec = mAsynchronousQueueExecutorList.get(t);
						smLogger.info("QueueNo: " + t + " QueueSize: " + thExec.getQueue().size());
					}
					if (smLogger.isDebugEnabled()) {
						for (Map.Entry<String, Integer> etm : eventTypeMap.entrySet()) {
							smLogger.debug("EventType: " + etm.getKey().toString() + " Count: " + etm.getValue());
						}
						for (Map.Entry<String, Integer> otm : objectTypeMap.entrySet()) {
							smLogger.debug("ObjectType: " + otm.getKey().toString() + " Count: " + otm.getValue());
						}
						//remove all the values
						eventTypeMap.clear();
						objectTypeMap.clear();
					}
					lastPrinted = System.currentTimeMillis();
				}
			}
		}
	}

	// Interval to print queue size after a particular time in seconds
	private boolean canPrint(long lastPrintedTime) {
		// Integer division truncates, so printing starts only when more than 300 whole seconds
		// have passed. 301000 ms gives 301 and prints; 300999 ms gives 300 and does not.
		return ((System.currentTimeMillis() - lastPrintedTime) / 1000) > (5 * 60);
	}
	/**
	 * Everything after this point includes private helper methods
	 *
	 */

	/**
	 * Gets a 'copy' of all the listeners matching the event
	 *
	 * @param event
	 *            - Event to be matched
	 * @return - Map of async listeners
	 */
	private Map<AsynchronousEvent2Listener, AsynchronousEvent2ListenerWrap> getAllAsyncEventListenersForEvent(
			Event2 event) {
		// Unwrap the listeners
		Map<AsynchronousEvent2Listener, AsynchronousEvent2ListenerWrap> asyncEvents = new LinkedHashMap<>();
		for (Map.Entry<AsynchronousEvent2Listener, AsynchronousEvent2ListenerWrap> entry : mAsyncEvents
				.entrySet()) {
			AsynchronousEvent2ListenerWrap eventHandler = entry.getValue();
			if (eventHandler.matchesTopic(event.getTopic())
					&& event.matches(eventHandler.getEventFilter())) {
				asyncEvents.put(entry.getKey(), eventHandler);
			}
		}

		return asyncEvents;
	}

	/**
	 * Process Stored single event
	 *
	 * @param storedMessage
	 *            - Stored Message object
	 * @throws MessageDeserializationException
	 */
	private void processStoredSingleEvent(StoredMessageData storedMessage)
			throws MessageDeserializationException {
		Event2 event = (Event2) ObjectSerializer.materialize((byte[]) storedMessage.getContent());

		// If deserialization yields null, the message is neither fired nor deleted.
		if (event != null) {
			Map<AsynchronousEvent2Listener, AsynchronousEvent2ListenerWrap> asyncEventListeners = getAllAsyncEventListenersForEvent(
					event);

			// Fire the event if there are asynchronous event handlers available
			if (asyncEventListeners.size() > 0) {
				// A replayed event takes its key from the wrapped old event, or a new
				// TransactionKey when it has none. The store id is passed along with it.
				fireAsyncCDIEvent(event.getOldEvent() != null ? event.getOldEvent().getKey() : new TransactionKey(),
						event, asyncEventListeners, storedMessage.getId());
			} else {
				smLogger.debug(
						"Event2ServiceImpl::readStoredAsyncEvents() - done processing event, deleting it from the store ("
								+ storedMessage.getId() + ")");
				// No listener matches this event any more, so its stored copy is deleted and will
				// not be replayed again.
				mStore.deleteEvent(storedMessage.getId());
			}
		}
	}
}
