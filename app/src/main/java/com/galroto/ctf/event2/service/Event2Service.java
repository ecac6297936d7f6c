package com.galroto.ctf.event2.service;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.event2.CTFEvent;
import com.galroto.ctf.event2.store.EventStore;
import com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.event2.Event2Filter;
import com.jalvinex.sf.server.services.event2.SynchronousEvent2Listener;
import com.jalvinex.sf.server.types.SfKey;

/**
 * The Interface Event2Service. The Event2Service is responsible for proper
 * processing of CTF events. It is responsible for providing a mechanism for
 * listeners to subscribe and unsubscribe for synchronous or asynchronous events
 * and for notifying those listeners according to their filters and rank
 * assigned at subscription time.
 */
public interface Event2Service {

    /**
     * Portable global JNDI name of the bean's local view; the part after '!' must be this
     * interface's fully qualified name, so moving or renaming the interface requires changing this
     * string. No remote name is declared here, unlike EventService.
     */
    public static final String GLOBAL_JNDI_NAME = "java:global/teamforge/events-impl/Event2ServiceImpl!"
            + "com.galroto.ctf.event2.service.Event2Service";

    /**
     * <p>
     * Set the store.
     * 
     * @param store
     */
    public void setStore(EventStore store);

    /**
     * Call this method to register a synchronous event listener.
     * 
     * @param listener
     *            the synchronous event listener
     * @param rank
     * @param filter
     *            the event filter
     * @param topics
     *            the topics to listen to
     */
    public abstract void registerSynchronousEventListener(SynchronousEvent2Listener listener,
            int rank, Event2Filter filter, String... topics);

    /**
     * Removes the event listener.
     * 
     * @param listener
     *            the event listener
     */

    public abstract void unregisterSynchronousEventListener(
            SynchronousEvent2Listener listener);

    /**
     * Call this method to register an asynchronous event listener.
     * 
     * @param asyncListener
     *            the asynchronous event listener
     * @param rank
     * @param filter
     *            the event filter
     * @param topics
     *            the topics to listen to
     */
    public abstract void registerAsynchronousEventListener(
            AsynchronousEvent2Listener asyncListener, int rank, Event2Filter filter,
            String... topics);

    /**
     * Removes the asynchronous event listener.
     * 
     * @param listener
     *            the asynchronous event listener
     */
    public abstract void unregisterAsynchronousEventListener(
            AsynchronousEvent2Listener listener);

    /**
     * <p>
     * Send out the specified CTF event.
     * 
     * @param key
     * @param event
     * @throws SfApplicationException
     */
    public abstract void notifyEvent(SfKey key,
            Event2 event) throws SfApplicationException;

    /**
     * <p>
     * Send out the specified CTF event.
     * 
     * @param key
     * @param event
     * @param excludeApi
     * @throws SfApplicationException
     */
    public abstract void notifyEvent(SfKey key,
            Event2 event, boolean excludeApi) throws SfApplicationException;

    /**
     * @return true if the incoming event should be processed. False if the
     *         incoming events should be queued for processing.
     */
    public abstract boolean isActive();

    /**
     * <p>
     * Decrement the number of event calls to the notify method.
     */
    public abstract void decrementEvent();

    /**
     * <p>Queue a CTF event for asynchronous processing.
     * 
     * @param ctfEvent the CTF event to process
     */
    public abstract void queueAsyncEventsProcessing(CTFEvent ctfEvent);
}
