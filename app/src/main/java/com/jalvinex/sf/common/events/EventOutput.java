package com.jalvinex.sf.common.events;

import com.jalvinex.sf.events.EventFeedback;

/**
 * Keeps the messages of the event handlers run for the request on the current thread, until the
 * page shows them.
 */
public final class EventOutput {

    private static final ThreadLocal<EventFeedback> smFeedback = new ThreadLocal<EventFeedback>();

    private EventOutput() {
    }

    /**
     * @param feedback the messages of the event handlers
     */
    public static void setFeedback(EventFeedback feedback) {
        smFeedback.set(feedback);
    }

    /**
     * @return the messages of the event handlers run on this thread, or null
     */
    public static EventFeedback getFeedback() {
        return smFeedback.get();
    }

    /**
     * Forgets the messages.
     */
    public static void clearFeedback() {
        smFeedback.remove();
    }
}
