package com.jalvinex.sf.server.services.event2;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.types.SfKey;

/**
 * Adapts an EventListener, with an optional EventFilter, to the SynchronousEvent2Listener interface
 * by passing on the old event wrapped in an Event2.
 */
public class SynchronousEventListenerWrap implements SynchronousEvent2Listener {
	private EventListener mEventListener;
	private EventFilter mEventFilter;
	public SynchronousEventListenerWrap(EventListener el, EventFilter ef) {
		mEventListener = el;
		mEventFilter = ef;
	}
	
    /**
     * {@inheritDoc}
     * @throws SfApplicationException if the wrapped listener fails
     */
	public void notifySynchronousEvent(SfKey id, Event2 event2) throws SfApplicationException {
		Event event = event2.getOldEvent();
		// An Event2 with no old event is skipped, and a null filter lets every old event through.
		// Exceptions from the listener propagate to the caller.
		if (event != null && (mEventFilter == null || mEventFilter.filterPass(event)))
            mEventListener.notifyEvent(event);
	}
}
