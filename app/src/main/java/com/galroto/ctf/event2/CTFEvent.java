package com.galroto.ctf.event2;

import com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.types.SfKey;

import java.util.Map;

/**
 * The CTFEvent class holds all information regarding a queueable CTF
 * event. This includes the event object itself, a map of listeners and
 * filters to receive the asynchronous event as well as the appropriate
 * Event Store key.
 */
public class CTFEvent {

    /**
     * The fields are set only in the constructor and never reassigned.
     */
    private SfKey mKey;
    private Event2 mEvent;
    private Map<AsynchronousEvent2Listener, AsynchronousEvent2ListenerWrap> mAsyncEvents;
    private String mStoredMessageKey;
    /**
     * <p>Create a new CTFEvent.
     * 
     * @param key the SfKey containing the object affected by the event
     * @param event the event to be passed to listeners
     * @param asyncEvents the listeners which will be notified
     * @param storedMessageKey the key is assigned to the message when it is stored
     */
    public CTFEvent(SfKey key, Event2 event,
            Map<AsynchronousEvent2Listener, AsynchronousEvent2ListenerWrap> asyncEvents, String storedMessageKey) {
        // No argument is checked, so any of them may be null.
        mKey = key;
        mEvent = event;
        mAsyncEvents = asyncEvents;
        mStoredMessageKey = storedMessageKey;
    }

    /**
     * <p>Gets the value of key.
     * 
     * @return the key
     */
    public SfKey getKey() {
        return mKey;
    }

    /**
     * <p>Gets the value of event.
     * 
     * @return the event
     */
    public Event2 getEvent() {
        return mEvent;
    }

    /**
     * <p>Gets the value of asyncEvents.
     * 
     * @return the async events
     */
    public Map<AsynchronousEvent2Listener, AsynchronousEvent2ListenerWrap> getAsyncEvents() {
        // Returns the map passed to the constructor, not a copy, so changes made through it affect
        // this event.
        return mAsyncEvents;
    }

    /**
     * <p>Gets the value of storedMessageKey.
     * 
     * @return the stored message key if this event was stored, or null
     */
    public String getStoredMessageKey() {
        return mStoredMessageKey;
    }

}
