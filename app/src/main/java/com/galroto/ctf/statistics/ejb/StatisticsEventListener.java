package com.galroto.ctf.statistics.ejb;

import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener;
import com.jalvinex.sf.server.services.event2.Event2Filter;

import java.util.List;

/**
 * Listens through both the older event API and the asynchronous Event2 API, so an implementation
 * supplies a filter for each. Requests handed to processRequests share one date and context.
 */
public interface StatisticsEventListener extends AsynchronousEvent2Listener, EventListener {

    /**
     * Method that gets called with a list of ArtifactStatisticRequests. Each
     * ArtifactStatisticRequest should have the same statistics date and
     * context.
     */
    public abstract void processRequests(List requestList);

    /**
     * Returns the EventFilter this listener wants to use.
     */
    public abstract EventFilter getEventFilter();

    /**
     * For implementation of Event2 API
     */
    public abstract Event2Filter getAsyncEventFilter();

}
