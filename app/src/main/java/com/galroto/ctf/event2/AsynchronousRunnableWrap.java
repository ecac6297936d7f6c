/*
 * Runs as a task that delivers one event for one key to a map of asynchronous listeners. Unless
 * the wrapped old event belongs to the search queue, delivery happens while holding a monitor
 * shared by all tasks with the same key GUID, so those tasks run one at a time. Listeners whose
 * toString contains "CustomEvent" are held back and run after all the others. Whatever happens,
 * the task then decrements the service's event count and deletes the stored message when a store
 * was given.
 */
package com.galroto.ctf.event2;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.event2.service.Event2Service;
import com.galroto.ctf.event2.store.EventStore;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.types.SfKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AsynchronousRunnableWrap implements Runnable {

    private Event2Service mEvent2Service;
    private SfKey mKey;
    private Event2 mEvent;
    private Map<AsynchronousEvent2Listener, AsynchronousEvent2ListenerWrap> mEventListeners;
    private String mLockObject;
    private String mStoredMessageKey;
    private EventStore mEventStore;
    private static final Logger smLogger = Logger.getLogger(AsynchronousRunnableWrap.class);
    /**
     * Used only by canPrint to throttle the processed-count debug message for this instance.
     */
    private long lastPrinted = System.currentTimeMillis();
    /**
     * Counts the listeners this instance has notified successfully, but only while debug logging
     * is on.
     */
    private long count = 0;
    private static final String searchQueue = "SearchQueue";

    public AsynchronousRunnableWrap(Event2Service event2Service, SfKey key, Event2 event,
            Map<AsynchronousEvent2Listener, AsynchronousEvent2ListenerWrap> eventListeners, String storedMessageKey,
            EventStore eventStore) {
        mEvent2Service = event2Service;
        mKey = key;
        mEvent = event;
        mEventListeners = eventListeners;
        // intern() returns one String instance for equal GUIDs, so synchronizing on it serializes
        // every task for that key across threads.
        mLockObject = key.getGuid().intern();
        mStoredMessageKey = storedMessageKey;
        mEventStore = eventStore;
    }

    @Override
    public void run() {
        // A null old event takes the locked path. The queue name is compared ignoring case.
        Event e = mEvent.getOldEvent();
        // Search queue events run unlocked; all others are serialized per key
        if (e != null && e.getEventQueueName().equalsIgnoreCase(searchQueue)) {
            notifyListeners();
        } else {
            synchronized (mLockObject) {
                notifyListeners();
            }
        }
    }

    private void notifyListeners() {
        long startTime = 0;
        try {
            // Every time logged in this method is a difference of System.nanoTime values, so it is
            // in nanoseconds.
            startTime = System.nanoTime();
            try {
                if (smLogger.isDebugEnabled()) {
                    smLogger.debug("Async Listeners Execution time - " + Thread.currentThread().hashCode()
                            + " - Starting async listeners execution for Event: " + mEvent.getOldEvent() + " for key - " + mKey.getGuid());
                    smLogger.debug("AsynchronousRunnableWrap::run() - Notifying asynchronous event (" + mEvent + ") for key - " + mKey.getGuid());
                }
                // Holds the deferred listeners in the order the map's iterator yields them.
                List<AsynchronousEvent2ListenerWrap> customs = new ArrayList<AsynchronousEvent2ListenerWrap>();
                // Loop through the listeners and notify them of the event
                Iterator<Map.Entry<AsynchronousEvent2Listener, AsynchronousEvent2ListenerWrap>> iter
                        = mEventListeners.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<AsynchronousEvent2Listener, AsynchronousEvent2ListenerWrap> entry = iter.next();
                    AsynchronousEvent2ListenerWrap eventListener = entry.getValue();
                    //Storing the time execution of a listener for the current event
                    long startTimeForListener = System.nanoTime();
                    try {
                        if (smLogger.isDebugEnabled()) {
                            smLogger.debug("Listener:  " + eventListener.getEventListener().toString() +
                                    " notifyAsynchronousEvent called for event: " + mEvent + " Old Event: " + mEvent.getOldEvent());
                        }
                        // A listener whose toString contains "CustomEvent" is deferred until after
                        // all the others. If several match, each is kept and run in the order
                        // encountered.
                        if (!(eventListener.getEventListener().toString().indexOf("CustomEvent") == -1)) {
                            customs.add(eventListener);
                            // The continue still runs the finally block. That block repeats the
                            // toString test so it skips the timing log for listeners deferred
                            // here.
                            continue;
                        }
                        eventListener.getEventListener().notifyAsynchronousEvent(mKey, mEvent);
                        if (smLogger.isDebugEnabled()) {
                            smLogger.debug("Listener:  " + eventListener.getEventListener().toString() +
                                    " notifyAsynchronousEvent done for event: " + mEvent + " Old Event: " + mEvent.getOldEvent());
                            count++;
                            if (smLogger.isDebugEnabled() && canPrint()) {
                                smLogger.debug("Thread: " + Thread.currentThread().getName() + " Events Processed: " + count);
                                lastPrinted = System.currentTimeMillis();
                            }
                        }
                    } catch (Throwable e) {
                        smLogger.error("Error while executing asynchronous listener :  " + eventListener.getEventListener().toString() +
                                " for event: " + mEvent + " Old Event: " + mEvent.getOldEvent(), e);
                    } finally {
                        // Deferred listeners are timed in the loop below instead.
                        if (!(eventListener.getEventListener().toString().indexOf("CustomEvent") == -1)) {
                            //The CustomEvent notification is done manually at the end, after all the other listeners
                        } else{
                            smLogger.info("Async Listeners Execution time - " + Thread.currentThread().hashCode() + " - " + eventListener.getEventListener().getClass().getSimpleName()+
                                    " took " + (System.nanoTime() - startTimeForListener) + " for Event: " + mEvent.getOldEvent() + " for key - " + mKey.getGuid());
                        }
                    }
                }

                // If one custom listener throws, any custom listeners after it in the list are
                // skipped.
                for (AsynchronousEvent2ListenerWrap custom : customs) {
                    smLogger.info("Executing Custom Listener at end for Event: " + mEvent.getOldEvent() + " for key - " + mKey.getGuid());
                    long startTimeForListener = System.nanoTime();
                    // This call has no per-listener catch. An Exception from it falls to the outer
                    // catch and is logged at error level.
                    custom.getEventListener().notifyAsynchronousEvent(mKey, mEvent);
                    smLogger.info("Async Listeners Execution time - " + Thread.currentThread().hashCode() + " - " + custom.getEventListener().getClass().getSimpleName()+
                            " took " + (System.nanoTime() - startTimeForListener) + " for Event: " + mEvent.getOldEvent() + " for key - " + mKey.getGuid());
                }

            } finally {
                // This total covers both loops and is logged even when a listener throws.
                smLogger.info("Async Listeners Execution time - " + Thread.currentThread().hashCode() + " - Total time: "
                    + (System.nanoTime() - startTime) + " for Event: " + mEvent.getOldEvent() + " for key - " + mKey.getGuid());
            }
        } catch (Exception e) {
            smLogger.error(e.getMessage(), e);
        } finally {
            // Runs on success and on failure, so the service's count of events in progress always
            // drops once this task finishes.
            mEvent2Service.decrementEvent();
            
            // Without a store there is no stored copy to delete.
            if (mEventStore != null) {
                smLogger.info("AsynchronousRunnableWrap::run() - done processing event, deleting it from the store ("
                        + mStoredMessageKey + ")");
                mEventStore.deleteEvent(mStoredMessageKey);
            }
        }
    }

    private boolean canPrint() {
        // Integer division truncates the elapsed time to whole seconds. For example, 300.9 s
        // becomes 300 and returns false, while 301 s returns true, so the message appears at most
        // once every five minutes.
        return (System.currentTimeMillis() - lastPrinted) / 1000 > 5 * 60;
    }
}
